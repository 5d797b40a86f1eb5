/*
 * Pages a sticker pack into a ViewPager with six stickers per page in a 3x2 table. instantiateItem
 * inflates one page and fills its six cells through setImage, using pack indices position*6
 * through position*6+5. Cells that fall past the end of the pack are hidden. Filled cells load the
 * sticker icon and report taps to the preview callback with that sticker's index in the whole
 * pack. getCount rounds up, so a partly filled last page still appears.
 */
package com.garvelin.stickers;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.garvelin.R;
import com.garvelin.model.stickers.Sticker;
import com.garvelin.model.stickers.StickerPack;
import com.garvelin.utils.NuImageDownloadManager;

/**
 * Adapter for the stickers grid: each one page has 3x2 layout which shows 6 stickers
 */
public class AnimationPagerAdapter extends PagerAdapter {

    private LayoutInflater mlLayoutInflater;
    private StickerPack mlStickerPack = null;

    /**
     * Receives the index of a tapped sticker within the whole pack, not its position on the page.
     */
    private AnimationPagerInterface mlPagerInterface = null;

    public interface AnimationPagerInterface {
        void previewAnimation(int index);
    }

    public AnimationPagerAdapter(Context pContext,
                                 AnimationPagerInterface pPagerInterface,
                                 StickerPack pOneSet) {
        mlPagerInterface = pPagerInterface;
        mlStickerPack = pOneSet;
        mlLayoutInflater = LayoutInflater.from(pContext);
    }

    public String getCurrentPack(){
        return mlStickerPack.getName();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The page is inflated without attaching (false) because it is added to the container
        // explicitly once its cells are filled.
        final TableLayout viewLayout = (TableLayout) mlLayoutInflater.inflate(
                R.layout.pager_item_animation, container, false);
        ImageView imageView11 =
                (ImageView) viewLayout.findViewById(R.id.animationOneOne);
        // Cells are numbered row by row. For example, page 2 covers stickers 12 to 17: 12, 13 and
        // 14 in the top row and 15, 16 and 17 in the bottom row.
        setImage(imageView11, position * 6);
        ImageView imageView12 =
                (ImageView) viewLayout.findViewById(R.id.animationOneTwo);
        setImage(imageView12, position * 6 + 1);
        ImageView imageView13 =
                (ImageView) viewLayout.findViewById(R.id.animationOneThree);
        setImage(imageView13, position * 6 + 2);
        ImageView imageView21 =
                (ImageView) viewLayout.findViewById(R.id.animationTwoOne);
        setImage(imageView21, position * 6 + 3);
        ImageView imageView22 =
                (ImageView) viewLayout.findViewById(R.id.animationTwoTwo);
        setImage(imageView22, position * 6 + 4);
        ImageView imageView23 =
                (ImageView) viewLayout.findViewById(R.id.animationTwoThree);
        setImage(imageView23, position * 6 + 5);

        container.addView(viewLayout);
        // The tag is set on the shared container rather than on the page, so it holds whichever
        // position was instantiated last.
        container.setTag(position);

        return viewLayout;
    }

    private void setImage(final ImageView pView, final int thumbIdx){
        // A cell whose index is past the last sticker becomes INVISIBLE, which keeps its space so
        // the grid keeps its shape. With 14 stickers, page 2 shows cells 12 and 13 and hides cells
        // 14 to 17.
        if (thumbIdx < mlStickerPack.getStickers().size()) {
            pView.setVisibility(View.VISIBLE);
            NuImageDownloadManager.setImage(mlStickerPack.getStickers().get(thumbIdx).getIconPath(), pView, 0,
                    NuImageDownloadManager.Transform.CENTER_INSIDE);

            pView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // thumbIdx is captured per call, so each listener reports its own cell's
                    // index.
                    mlPagerInterface.previewAnimation(thumbIdx);
                }
            });
        } else {
            pView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getCount() {
        // Ceiling division by six: 14 stickers give (14+5)/6 = 3 pages, 12 give 17/6 = 2, and an
        // empty pack gives 0.
        return ((mlStickerPack.getStickers().size() + 5) / 6);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by the inflated view itself, which instantiateItem returns as its key
        // object.
        return (view == object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
