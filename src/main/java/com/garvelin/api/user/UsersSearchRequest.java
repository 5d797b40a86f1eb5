/*
 * Builds a GET request to the user search URL. The four setters only store criteria, and
 * getRequestParams sends at most one of them. Each criterion starts null and stays unsent until
 * its setter is called.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;
import com.loopj.android.http.RequestParams;

import twitter4j.internal.http.RequestMethod;

/**
 * ユーザ検索のリクエスト
 *
 */
public class UsersSearchRequest extends RequestImpl {
    private String keyword = null;
    private String hashtag = null;
    private String msisdn = null;
    private String username = null;

    /**
     * コンストラクタ
     */
    public UsersSearchRequest() {
        setHttpMethod(RequestMethod.GET);
    }

    /**
     * キーワードを設定
     *
     * @param pKeyword キーワード
     */
    public void setKeyword(String pKeyword) {
        keyword = pKeyword;
    }

    /**
     * ハッシュタグを設定
     *
     * @param pHashTag ハッシュタグ
     */
    public void setHashtag(String pHashTag){
        hashtag = pHashTag;
    }
    /**
     * msisdnを設定
     *
     * @param pMsisdn msisdn
     */
    public void setMsisdn(String pMsisdn) {
        msisdn = pMsisdn;
    }

    /**
     * ユーザ名を設定
     *
     * @param pUserName ユーザ名
     */
    public void setUserName(String pUserName) {
        username = pUserName;
    }


    @Override
    public String getURL() {
        return BubblyApi.getSearchUsers();
    }

    @Override
    public RequestParams getRequestParams() {
        RequestParams params = super.getRequestParams();
        // Only the first non-null criterion is sent, in the order keyword, hashtag, msisdn,
        // username. For example, with both hashtag and username set, only hashtag is sent, and
        // with none set, only the base parameters go out.
        if (keyword != null) {
            params.put("keyword", keyword);
        }else if(hashtag != null){
            params.put("hashtag", hashtag);
        } else if (msisdn != null) {
            params.put("msisdn", msisdn);
        } else if (username != null) {
            params.put("user_name", username);
        }

        return params;
    }
}
