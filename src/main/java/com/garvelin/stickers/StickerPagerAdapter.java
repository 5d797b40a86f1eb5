/*
 * Provides the strip of sticker pack tabs, one ImageButton per pack showing the pack image. The
 * selected tab is drawn in colour and marked selected, while the others get a grey zero-saturation
 * filter. Tapping a tab records it, tells the callback to navigate there, and calls
 * notifyDataSetChanged. Because getItemPosition returns POSITION_NONE, that rebuilds every tab so
 * the filters update. getPageWidth splits the width evenly between packs but never goes below a
 * minimum tab fraction.
 */
package com.garvelin.stickers;

import android.app.Activity;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.garvelin.R;
import com.garvelin.model.stickers.StickerPack;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.NuImageDownloadManager;

import java.util.List;

public class StickerPagerAdapter extends PagerAdapter {

    private final LayoutInflater mInflater;
    private final List<StickerPack> mItems;
    private final StickerPagerInterface pagerInterface;
    private final float minPageWidth;
    private int selectedItem = 0;
    /**
     * Saturation 0 turns unselected tab icons greyscale.
     */
    private ColorMatrixColorFilter mFilter;

    public StickerPagerAdapter(Activity activity, List<StickerPack> items, StickerPagerInterface pagerInterface) {
        this.mInflater = LayoutInflater.from(activity);
        this.mItems = items;
        this.pagerInterface = pagerInterface;

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        mFilter = new ColorMatrixColorFilter(matrix);

        if(items.size() > 0) {
            // Navigates to the first pack as soon as the adapter is built, which matches
            // selectedItem starting at 0.
            pagerInterface.navigateToSticker(0);
        }

        // This is a fraction of the page width. For example, a 1080 px screen and a 120 px tab
        // give 1080/120 = 9, minus 1 is 8, so the minimum is 0.125.
        minPageWidth = 1f / (ContextUtils.getScreenWidth() / activity.getResources().getDimension(R.dimen.sticker_pack_tab_width) - 1 );
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View v = mInflater.inflate(R.layout.pager_item_sticker_tab, container, false);
        final ImageButton tab = (ImageButton) v.findViewById(R.id.sticker_pane_tab);

        StickerPack pack = mItems.get(position);
        NuImageDownloadManager.setImage(pack.getImageUrl(), tab, 0, NuImageDownloadManager.Transform.CENTER_INSIDE);

        // A null filter shows the selected tab in full colour.
        tab.setColorFilter(selectedItem == position ? null : mFilter);
        tab.setSelected(selectedItem == position);

        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItem = position;
                pagerInterface.navigateToSticker(position);
                notifyDataSetChanged();
            }
        });

        container.addView(v);
        return v;
    }

    /**
     * Define the width of pager tab adapter
     * @param position Position of tab item
     * @return Width of view
     */
    @Override
    public float getPageWidth(int position) {
        if(mItems.size() == 0) return 1f;

        // For example, 4 packs give 0.25 each, above a 0.125 minimum, so they share the width. 12
        // packs give about 0.083, so 0.125 is used instead and the tabs are wider than the pager
        // in total.
        float pageWidth = 1f / mItems.size();

        if(pageWidth > minPageWidth) return pageWidth;
        return minPageWidth;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        container.removeView((View) obj);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and re-create each tab on notifyDataSetChanged,
        // which re-applies the selection state and filter.
        return POSITION_NONE;
    }

    public interface StickerPagerInterface {
        void navigateToSticker(int position);
    }
}
