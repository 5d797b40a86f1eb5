/*
 * Hosts the sticker store. It shows the store list fragment, opens one pack's details when a name
 * is passed in, and owns the StickerPurchaserHelper that other code reaches through
 * getPurchaseHelper. Activity results go to that helper first, and the helper is disposed along
 * with the activity.
 */
package com.garvelin.main.sticker_store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.utils.Utils;

public class StickerStoreActivity extends BubblyActivity{
    public static final String PACK_NAME = "pack_name";

    public static void start(Context c) {
        start(c, null);
    }

    /**
     * A null or empty pack name adds no extra, so the store opens on its list alone.
     */
    public static void start(Context c, String packName) {
        Intent intent = new Intent(c, StickerStoreActivity.class);
        if(!Utils.isNullOrEmpty(packName)) {
            intent.putExtra(PACK_NAME, packName);
        }
        c.startActivity(intent);
    }

    private StickerPurchaserHelper mPurchaseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        theme.setTheme(this);
        FrameLayout fragmentLayout = (FrameLayout)findViewById(R.id.fragment_container);
        if(fragmentLayout != null) {
            if(savedInstanceState != null) {
                // On recreation onCreate returns here, before the purchase helper is created, so
                // getPurchaseHelper gives null in that case.
                return;
            }
            StickerStoreFragment.start(this);
            Intent intent = getIntent();
            if(intent != null) {
                String packName = intent.getStringExtra(PACK_NAME);
                if(!Utils.isNullOrEmpty(packName)) {
                    StickerDetailsFragment.start(this, packName);
                }
            }
        }
        // Billing setup starts here, asynchronously, behind a loading dialog.
        mPurchaseHelper = new StickerPurchaserHelper(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests the helper does not claim, or all requests when no helper exists, go to the
        // default handling.
        if (mPurchaseHelper == null || !mPurchaseHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public StickerPurchaserHelper getPurchaseHelper() {
        return mPurchaseHelper;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPurchaseHelper != null) {
            mPurchaseHelper.dispose();
        }
    }
}
