/*
 * Holds three string resource ids for a tutorial's main title, title and detail. The getters
 * resolve them through Resources, treating any id of zero or below as absent and returning null
 * instead of calling getString.
 */
package com.garvelin.components.tutorials;

import android.content.res.Resources;

public class TutorialScreen {

    private int mainTitleId;

    private int titleId;

    private int detailTextId;

    public TutorialScreen(int mainTitleId, int titleId, int detailTextId) {
        this.mainTitleId = mainTitleId;
        this.titleId = titleId;
        this.detailTextId = detailTextId;
    }

    public int getMainTitleResourceId() {
        return mainTitleId;
    }

    public int getTitleResourceId() {
        return titleId;
    }

    public int getDetailTextResourceId() {
        return detailTextId;
    }

    /**
     * When mainTitleId is 0, this returns null without touching res, so res is not dereferenced
     * for that call.
     */
    public String getMainTitle(Resources res) {
        return mainTitleId <= 0 ? null : res.getString(mainTitleId);
    }

    public String getTitle(Resources res) {
        return titleId <= 0 ? null : res.getString(titleId);
    }

    public String getDetail(Resources res) {
        return detailTextId <= 0 ? null : res.getString(detailTextId);
    }

    @Override
    public String toString() {
        return "TutorialScreen [mainTitleId=" + mainTitleId + ", titleId=" + titleId + ", detailId=" + detailTextId + "]";
    }

}
