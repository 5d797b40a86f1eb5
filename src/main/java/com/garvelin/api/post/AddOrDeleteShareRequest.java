/*
 * Builds a share or unshare request for a post. The constructor picks DELETE when the post is
 * already shared and POST otherwise, setters adjust optional targets, and getRequestParams turns
 * the accumulated state into form fields. The fields are read only in getRequestParams, so setters
 * must be called before the parameters are built. The Facebook page token is read from the
 * "bubblyPreference" store at build time rather than passed in.
 */
package com.garvelin.api.post;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.PreferencesHelper;
import com.garvelin.utils.Utils;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

public class AddOrDeleteShareRequest extends RequestImpl
{
    private String mPostId;
    private String mUUID;
    private String mMsgText = null;
    private String mSubGroupId = null;
    private boolean mPostTwitter = false;
    private boolean mPostFacebook = false;
    /**
     * Defaults to true. setPostBubbly is the only writer and sets it to false, so that setter opts
     * out rather than in.
     */
    private boolean mPostBubbly = true;
    /**
     * Defaults to 1 and is always sent as a decimal string.
     */
    private int comment_status = 1;
    private PreferencesHelper helper = new PreferencesHelper("bubblyPreference");

    public AddOrDeleteShareRequest(String pUUID, String pPostId, boolean pIsShared)
    {
        mPostId = pPostId;
        mUUID = pUUID;

        if (pIsShared)
        {
            setHttpMethod(RequestMethod.DELETE);
        }
        else
        {
            setHttpMethod(RequestMethod.POST);
        }
    }

    public void setMsgText(String pMsgText)
    {
        mMsgText = pMsgText;
    }

    public void setPostTwitter()
    {
        mPostTwitter = true;
    }

    public void setPostFacebook()
    {
        mPostFacebook = true;
    }

    public void setPostBubbly()
    {
        mPostBubbly = false;
    }

    public void setSubGroupId(String pGrpId)
    {
        mSubGroupId = pGrpId;
    }


    public int getComment_status()
    {
        return comment_status;
    }

    public void setComment_status(int comment_status)
    {
        this.comment_status = comment_status;
    }

    @Override
    public RequestParams getRequestParams()
    {
        RequestParams postsHttpParams = super.getRequestParams();
        postsHttpParams.put("id", mUUID);
        if (mMsgText != null) {
            postsHttpParams.put("text", mMsgText);
        }
        // This flag is sent on every request as "true" or "false". The Facebook and Twitter flags
        // below are instead left out entirely when unset.
        postsHttpParams.put("post_bubbly", Boolean.toString(mPostBubbly));

        if (mPostFacebook)
        {
            postsHttpParams.put("post_facebook", "true");
        }
        if (mPostTwitter)
        {
            postsHttpParams.put("post_twitter", "true");
        }
        if (!Utils.isNullOrEmpty(mSubGroupId))
        {
            postsHttpParams.put("post_subgroup", mSubGroupId);
        }

        postsHttpParams.put("comment_status", Integer.toString(comment_status));

        long selectedPageId = helper.getLong("facebook.fan.page.selected.id");
        // A page token is attached only when the stored page id is neither 0 nor the fixed value
        // 1101. For example, id 1101 sends no token even if one is stored. The check does not
        // depend on mPostFacebook.
        if (selectedPageId != 0l && selectedPageId != 1101l)
        {
            String selectedPageAccessToken = helper.getString("facebook.fan.page.selected.access.token");
            if (selectedPageAccessToken != null)
            {
                postsHttpParams.put("page_access_token", selectedPageAccessToken);
            }
        }

        return postsHttpParams;
    }
    @Override
    public String getURL() {
        return BubblyApi.getShare(mPostId);
    }
}
