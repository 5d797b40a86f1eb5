/*
 * Builds a POST request that changes one setting of the current user. Each update method stores
 * its values in fields, records which kind of update it is in type, and returns this so calls can
 * be chained. The most recent update call decides the request, because type is overwritten while
 * older field values stay set. When the request is sent, getURL appends the type's path to the
 * "me" user URL, and getRequestParams adds only the parameters for that type. Image and audio
 * updates are read from disk only at that moment.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.model.user.UploadIntroAudio;
import com.garvelin.net.RequestImpl;
import com.garvelin.utils.Logger;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import twitter4j.internal.http.RequestMethod;

/**
 * 個人設定の変更リクエスト
 *
 */
public class UserUpdateRequest extends RequestImpl {
    
    private String phoneVerificationCode;
    private String msisdn;
    /**
     * Holds the Twitter token or the Facebook token, whichever update ran last, since both updates
     * write here.
     */
    private String token;
    private String secret;
    /**
     * Sent as "true" only when it is exactly 1.
     */
    private int facebookTimelineEnabled;
    private String imagePath;
    /**
     * Selects both the URL suffix and which fields getRequestParams sends.
     */
    private UpdateType type;
    private String operatorCode;
    private String displayName;
    private String description;
    private String json;
    private UploadIntroAudio uploadIntroAudio = null;

    /**
     * コンストラクタ
     */
    public UserUpdateRequest() {
        // Stays NONE until an update method is called, and NONE adds no parameters.
        setHttpMethod(RequestMethod.POST);
        type = UpdateType.NONE;
    }

    /**
     * Each constant's param is the path segment that getURL appends after the user URL, and NONE's
     * param is null.
     */
    enum UpdateType {
        NONE(null),
        DISPLAY_NAME("display_name"),
        DESCRIPTION("description"),
        PROFILE_IMAGE("image"),
        BACKGROUND_IMAGE("background_image"),
        INTRO_AUDIO("intro_audio"),
        MSISDN_VERIFY("settings/msisdn"),
        TWITTER("settings/twitter"),
        FACEBOOK("settings/facebook"),
        FACEBOOK_TIMELINE("settings/facebook_timeline_enabled"),
        DATA("settings/data");

        private String param;

        UpdateType(String pParam) {
            param = pParam;
        }

        @Override
        public String toString() {
            // Returning param rather than the constant name is what puts, for example,
            // "settings/msisdn" into the URL.
            return param;
        }
    }

    /**
     * ユーザのフルネームを更新
     *
     * @param pFullName フルネーム
     * @return UserUpdateRequest
     */
    public UserUpdateRequest updateFullName(String pFullName) {
        displayName = pFullName;
        type = UpdateType.DISPLAY_NAME;
        return this;
    }

    /**
     * ユーザの説明文を更新
     *
     * @param pDescription 説明文
     * @return UserUpdateRequest
     */
    public UserUpdateRequest updateBio(String pDescription) {
        description = pDescription;
        type = UpdateType.DESCRIPTION;
        return this;
    }

    /**
     * 電話番号を更新し、コードを確認
     *
     * @param pMSISDN 電話番号
     * @param pOperatorCode operator_code
     * @param pVerifyCode 確認コード
     * @return UserUpdateRequest
     */
    public UserUpdateRequest updatePhone(String pMSISDN, String pOperatorCode, String pVerifyCode) {
        // All three values are sent together as msisdn, operator_code and code in one
        // MSISDN_VERIFY request.
        msisdn = pMSISDN;
        phoneVerificationCode = pVerifyCode;
        operatorCode = pOperatorCode;
        type = UpdateType.MSISDN_VERIFY;
        return this;
    }

    /**
     * Twitterアカウントを更新
     *
     * @param pTwitterToken Twitterトークン
     * @param pTwitterSecret Twitterシークレット
     * @return UserUpdateRequest
     */
    public UserUpdateRequest updateTwitter(String pTwitterToken, String pTwitterSecret) {
        token = pTwitterToken;
        secret = pTwitterSecret;
        type = UpdateType.TWITTER;
        return this;
    }

    /**
     * Facebookアカウントを更新
     *
     * @param pFacebookToken Facebookトークン
     * @return UserUpdateRequest
     */
    public UserUpdateRequest updateFacebook(String pFacebookToken) {
        token = pFacebookToken;
        type = UpdateType.FACEBOOK;
        return this;
    }

    /**
     * Facebookアカウントのタイムライン共有設定を有効または無効にする.
     *
     * @param pEnable 有効かどうか
     * @return UserUpdateRequest
     */
    public UserUpdateRequest updateFacebookTimeline(int pEnable) {
        facebookTimelineEnabled = pEnable;
        type = UpdateType.FACEBOOK_TIMELINE;
        return this;
    }

    /**
     * ユーザの背景画像を更新
     *
     * @param pFilePath 画像ファイルのパス
     * @return UserUpdateRequest
     */
    public UserUpdateRequest updateBackgroundImage(String pFilePath) {
        // Only the path is stored here, and the file is opened later in getRequestParams.
        imagePath = pFilePath;
        type = UpdateType.BACKGROUND_IMAGE;
        return this;
    }

    /**
     * ユーザのプロフィール画像を更新
     *
     * @param pFilePath 画像ファイルのパス
     * @return UserUpdateRequest
     */
    public UserUpdateRequest updateProfileImage(String pFilePath) {
        imagePath = pFilePath;
        type = UpdateType.PROFILE_IMAGE;
        return this;
    }

    /**
     * ユーザの音声を更新
     *
     * @param pIntroAudio アップロードする音声イントロ
     * @return UserUpdateRequest
     */
    public UserUpdateRequest updateIntroAudio(UploadIntroAudio pIntroAudio) {
        // The output path is read from this object only when the parameters are built.
        uploadIntroAudio = pIntroAudio;
        type = UpdateType.INTRO_AUDIO;
        return this;
    }

    /**
     * Dataを更新
     *
     * @param pJson Dataの配列
     * @return UserUpdateRequest
     */
    public UserUpdateRequest updateData(String pJson) {
        json = pJson;
        type = UpdateType.DATA;
        return this;
    }

    @Override
    public RequestParams getRequestParams() {
        // Starts from the parameters the base request supplies and adds the fields for the current
        // type.
        RequestParams params = super.getRequestParams();
        
        switch (type) {
            case DISPLAY_NAME: {
                params.put("display_name", displayName);
                break;
            }
            case DESCRIPTION: {
                params.put("description", description);
                break;
            }
            case MSISDN_VERIFY: {
                params.put("msisdn", msisdn);
                params.put("operator_code", operatorCode);
                params.put("code", phoneVerificationCode);
                break;
            }
            case TWITTER: {
                params.put("twitter_token", token);
                params.put("twitter_secret", secret);
                break;
            }
            case FACEBOOK: {
                params.put("facebook_token", token);
                break;
            }
            case FACEBOOK_TIMELINE: {
                // For example, 1 sends "true", while 0 or 2 sends "false".
                params.put("facebook_timeline_enabled",
                           facebookTimelineEnabled == 1 ? "true" : "false");
                break;
            }
            case DATA: {
                params.put("data", json);
                break;
            }
            case BACKGROUND_IMAGE: {
                // With a null path no image part is added, and a missing file is only logged, so
                // the request still goes out without the image.
                if (imagePath != null) {
                    File bgFile = new File(imagePath);
                    try {
                        FileInputStream in = new FileInputStream(bgFile);
                        // The part is always labelled image/jpeg whatever the file's extension,
                        // and its file name is the last segment of the path.
                        params.put("background_image", in, bgFile.getName(), "image/jpeg");
                    } catch (FileNotFoundException e) {
                        Logger.logException(e);
                    }
                }
                break;
            }
            case PROFILE_IMAGE: {
                if (imagePath != null) {
                    File bgFile = new File(imagePath);
                    try {
                        FileInputStream in = new FileInputStream(bgFile);
                        params.put("image", in, bgFile.getName(), "image/jpeg");
                    } catch (FileNotFoundException e) {
                        Logger.logException(e);
                    }
                }
                break;
            }
            case INTRO_AUDIO: {
            
                // With no audio object or no output path, nothing is added for this type.
                if (uploadIntroAudio!=null){
                
                    String pAudioIntroPath = uploadIntroAudio.getAudioOutputPath();
                    if (pAudioIntroPath != null) {
                        File audioFile = new File(pAudioIntroPath);
                        try {
                            // The extension picks the MIME type, so "/x/intro.m4a" is sent as
                            // audio/m4a and "/x/intro.aac" as audio/aac.
                            if (pAudioIntroPath.endsWith(".m4a")) {
                                params.put("intro_audio", audioFile, "audio/m4a");
                            } else if (pAudioIntroPath.endsWith(".aac")) {
                                params.put("intro_audio", audioFile, "audio/aac");
                            } else {
                                // Any other extension throws out of getRequestParams, because only
                                // FileNotFoundException is caught below.
                                throw new IllegalArgumentException(
                                        "The intro_audio file is in an unknown format (I only understand .m4a and .aac): "
                                                + pAudioIntroPath);

                            }
                        } catch (FileNotFoundException e) {
                            // A missing audio file is logged and the request continues without
                            // intro_audio.
                            Logger.logException(e);
                        }


                    }

                }
                break;
            }
        }
        return params;
    }

    @Override
    public String getURL() {
        // For example, after updateTwitter the URL is the "me" user URL followed by
        // "/settings/twitter".
        return BubblyApi.getUser("me") + "/" + type.toString();
    }
}
