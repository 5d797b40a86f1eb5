/*
 * Shows the sticker store as a pull-to-refresh list of sticker packs, fetched through
 * RequestBuilder and drawn by an inner ArrayAdapter over the shared mAllPacks list. When the
 * activity is created it requests packs with cache-then-server, and a pull requests them with
 * server-then-cache. The response listener refills mAllPacks in place and passes the list and
 * adapter to the activity's purchase helper. A menu item switches the adapter into delete mode,
 * where rows for non-system local packs show a trash icon that removes the pack through
 * StickerManager. Tapping a row opens StickerDetailsFragment for that pack.
 */
package com.garvelin.main.sticker_store;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.api.stickers.StickersGetParser;
import com.garvelin.api.stickers.StickersGetRequest;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.shared.PullToRefreshListViewWithPop;
import com.garvelin.model.stickers.StickerPack;
import com.garvelin.net.CachePragma;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.stickers.StickerManager;
import com.garvelin.utils.NuImageDownloadManager;
import com.garvelin.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StickerStoreFragment extends BubblyFragment {

    /**
     * Set in onCreate by casting getActivity(), so the host must be a StickerStoreActivity or
     * onCreate throws ClassCastException.
     */
    private StickerStoreActivity mActivity;
    private StickerAdapter mAdapter;

    private PullToRefreshListViewWithPop mPullRefreshListView;
    /**
     * Final and filled in place: every StickerAdapter that switchAdapter creates wraps this same
     * list, so swapping adapters never loses loaded packs.
     */
    private final List<StickerPack> mAllPacks = new ArrayList<StickerPack>();

    public static void start(BubblyActivity act) {
        start(act, new StickerStoreFragment(), null, BubblyFragment.PHONE_FRAGMENT_ID, false);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        mActivity = (StickerStoreActivity) getActivity();
        // Without this, onCreateOptionsMenu is never called and the delete toggle would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sticker_shop, container, false);
        mPullRefreshListView = (PullToRefreshListViewWithPop) v.findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(refreshListener);
        mPullRefreshListView.setOnItemClickListener(clickListener);
        // Must come after mPullRefreshListView is assigned, because switchAdapter calls setAdapter
        // on it.
        switchAdapter();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mBubblyActivity.setTitleText(R.string.sticker_store);
        // Cache first, so stored packs can show before the server answers.
        getStickers(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume installs a new adapter, so showDelete starts false again and delete mode is
        // left whenever the fragment resumes.
        switchAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
        mBubblyActivity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_sticker_store, menu);
        // Forced visible whatever the menu resource declares.
        menu.findItem(R.id.sticker_menu_delete).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.sticker_menu_delete) {
            // Flips delete mode; the notify below rebinds the visible rows so their icons switch
            // between check and trash.
            mAdapter.toggleDelete();
            mAdapter.notifyDataSetChanged();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void switchAdapter() {
        mAdapter = new StickerAdapter(mBubblyActivity, R.layout.list_item_sticker_shop);
        mPullRefreshListView.setAdapter(mAdapter);
    }

    private void getStickers(boolean cache) {
        RequestBuilder.request(new StickersGetRequest())
                .parsedBy(new StickersGetParser())
                .notifying(new GetStickersListener())
                .within(this)
                .cachePragma(cache ? CachePragma.CACHE_THEN_SERVER : CachePragma.SERVER_THEN_CACHE)
                .go();
    }

    private PullToRefreshBase.OnRefreshListener<ListView> refreshListener
            = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> pullView) {
            getStickers(false);
        }
    };

    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The click position is reduced by one before lookup, so a tap reported at position 3
            // opens the pack at adapter index 2.
            StickerDetailsFragment.start(mBubblyActivity, mAdapter.getItem(position-1));
        }
    };

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class StickerViewHolder {
        private ImageView newStickerIcon;
        private ImageView civStickerIcon;
        private TextView tvDescription;
        private TextView tvTitle;
        private ImageView ivCheck;
    }

    private class StickerAdapter extends ArrayAdapter<StickerPack> {
        private final LayoutInflater mLayoutInflater;
        private final int resId;
        /**
         * Belongs to one adapter instance; a new adapter from switchAdapter starts with it false.
         */
        private boolean showDelete = false;

        public StickerAdapter(Context context, int textViewResourceId) {
            // ArrayAdapter is given mAllPacks as its backing list, so getCount and getItem read
            // the fragment's list directly.
            super(context, textViewResourceId, mAllPacks);
            mLayoutInflater = LayoutInflater.from(context);
            resId = textViewResourceId;
        }

        public void toggleDelete() {
            showDelete = !showDelete;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            StickerViewHolder stickerViewHolder;
            // A recycled view with no holder tag is treated like a missing one and inflated again.
            if ( convertView == null || convertView.getTag() == null ) {
                rowView = mLayoutInflater.inflate(resId, parent, false);
                stickerViewHolder = new StickerViewHolder();
                stickerViewHolder.newStickerIcon = (ImageView) rowView.findViewById(R.id.tab_sticker_new);
                stickerViewHolder.civStickerIcon = (ImageView) rowView.findViewById(R.id.sticker_store_item_icon);
                stickerViewHolder.tvDescription = (TextView) rowView.findViewById(R.id.sticker_store_item_descrption);
                stickerViewHolder.tvTitle = (TextView) rowView.findViewById(R.id.sticker_store_item_title);
                stickerViewHolder.ivCheck = (ImageView) rowView.findViewById(R.id.sticker_store_item_check);
                rowView.setTag(stickerViewHolder);
            }
            else {
                stickerViewHolder = (StickerViewHolder) convertView.getTag();
            }
            // Reads the shared list directly; it is the same list the ArrayAdapter holds.
            StickerPack pack = mAllPacks.get(position);

            setContent(stickerViewHolder, pack);
            return rowView;
        }

        private void setContent(StickerViewHolder stickerViewHolder, StickerPack pack) {
            // Shows the placeholder stamp until the pack image is loaded.
            NuImageDownloadManager.setImage(pack.getImageUrl(),stickerViewHolder.civStickerIcon,R.drawable.placeholder_stamp,NuImageDownloadManager.Transform.CENTER_INSIDE);
            stickerViewHolder.tvTitle.setText(pack.getLocalizedName());
            if (pack.isNew()) {
                stickerViewHolder.newStickerIcon.setVisibility(View.VISIBLE);
            } else {
                stickerViewHolder.newStickerIcon.setVisibility(View.GONE);
            }
            // Free or purchased packs show only the sticker count; other packs show price and
            // count, e.g. a price of "0.99" and 12 stickers both go into the price_stickers
            // string.
            if (pack.isFree() || pack.isPurchased()) {
                stickerViewHolder.tvDescription.setText(getResources().getString(R.string.stickers, pack.getStickers().size()));
            }
            else {

                String price = pack.getPrice();
                // Null or empty price falls back to the play_store label, so price_stickers always
                // gets some text.
                if (Utils.isNullOrEmpty(price)) {
                    price = getResources().getString(R.string.play_store);
                }

                String message = getResources().getString(R.string.price_stickers, price, String.valueOf(pack.getStickers().size()));
                stickerViewHolder.tvDescription.setText(message);
            }

            // In delete mode only local, non-system packs get the trash icon; system packs and
            // packs that are not local hide the icon.
            if (showDelete) {
                if (!pack.isSystem() && StickerManager.getInstance().isLocal(pack)) {
                    stickerViewHolder.ivCheck.setVisibility(View.VISIBLE);
                    stickerViewHolder.ivCheck.setImageResource(R.drawable.ico_trash_red);
                    // The pack rides on the icon's tag because one deleteListener serves every
                    // row.
                    stickerViewHolder.ivCheck.setTag(pack);
                    stickerViewHolder.ivCheck.setOnClickListener(deleteListener);
                } else {
                    stickerViewHolder.ivCheck.setVisibility(View.GONE);
                }
            } else {
                if (StickerManager.getInstance().isLocal(pack)) {
                    stickerViewHolder.ivCheck.setVisibility(View.VISIBLE);
                    stickerViewHolder.ivCheck.setImageResource(R.drawable.sticker_shop_ico_check);
                    // Clears any delete listener left from delete mode, since recycled rows keep
                    // their old listener otherwise.
                    stickerViewHolder.ivCheck.setOnClickListener(null);
                } else {
                    stickerViewHolder.ivCheck.setVisibility(View.GONE);
                }
            }

        }

    }

    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the pack tagged onto the icon in setContent.
            StickerPack pack = (StickerPack) v.getTag();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("PACKS", pack.getName());
            logAnalyticEvent("STICKER_STORE_MYSTICKERS_DELETE", params);
            // The pack stays in mAllPacks; only StickerManager's copy is removed, and the notify
            // below rebinds rows so their icons follow its new local state.
            StickerManager.getInstance().removeUserStickerPack(pack);
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Parses the response's "packs" field into a list of StickerPack.
     */
    private class GetStickersListener extends SingleObjectParseCompletedListener<ArrayList<StickerPack>> {

        public GetStickersListener() {
            super("packs");
        }

        @Override
        public void onFinally(Context ctx) {
            // Ends the refresh indicator that a pull started through refreshListener.
            mPullRefreshListView.onRefreshComplete();
        }

        @Override
        public void onReceived(Context ctx, ArrayList<StickerPack> data) {
            // Cleared and refilled instead of replaced, so the adapter keeps pointing at the
            // current data; updatePrices receives the adapter along with the list.
            mAllPacks.clear();
            mAllPacks.addAll(data);
            mActivity.getPurchaseHelper().updatePrices(mAllPacks, mAdapter);
        }
    }

}
