/*
 * Links one user to one conversation by the conversation's id and keeps a copy of that user's
 * name, contact and image fields taken when setUser runs. The live User is not stored; getUser and
 * matches look it up in the memory cache by id, falling back to the user name.
 */
package com.garvelin.model.conversations;

import com.garvelin.interfaces.ProfileImage;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.SQLitePOJO;
import com.garvelin.model.user.User;
import com.garvelin.utils.Utils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Participant implements SQLitePOJO, ProfileImage
{
    /*******************
     * Content
     ******************/

    @Override
    public void assumeIdentity(Long pk)
    {
        _id = pk;
    }



    public String getUserId()
    {
        return user_id;
    }

    /**
     * Server user id, written and read as "id" in JSON.
     */
    @Expose
    @SerializedName("id")
    private String user_id;


    private String conversation_id;


    public User getUser()
    {
        // Looks up by id when present, otherwise by user name, and returns null when both are null
        // or the cache has no entry.
        return user_id != null ? ObjectLruCache.getUserByIdFromMemCache(user_id) : user_name !=null?ObjectLruCache.getUserByNameFromMemCache(user_name) :null;
    }

    public boolean matches(User user)
    {
        boolean result = false;

        if (user != null)
        {
            String userIdStr = user.getId();

            if (!Utils.isNullOrEmpty(userIdStr))
            {
                // Equality is judged on the cached user's id, so a participant whose user is
                // absent from the cache matches nobody, even when user_id equals the given id.
                User me = this.getUser();
                if(me!=null)
                {
                    result = userIdStr.equals(me.getId());
                }

            }
        }

        return result;

    }

    public void setUser(User user)
    {
        // Snapshot copy: later changes to the User are not reflected here, and a null user throws
        // NullPointerException.
        user_id = user.getId();
        user_name = user.getUserName();
        image_url = user.getProfileImage(ImageType.COMMENT_IMAGE_SIZE);
        ribbon_url = user.getRibbonImage();
        friend_name = user.getFriendName();
        msisdn = user.getMsisdn();
        email = user.getEmail();
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setMsisdn(String msisdn)
    {
        this.msisdn = msisdn;
    }

    public void setFriendName(String friendName)
    {
        friend_name = friendName;
    }

    @Expose
    private  String user_name;

    @Expose
    private String msisdn;

    @Expose
    private String email;

    @Expose
    private String friend_name;

    public String getUserName()
    {
        // A non-empty friend name wins over the user name, as in Message.getUserName.
        return !Utils.isNullOrEmpty(friend_name) ? friend_name : user_name;
    }

    public String getMsisdn()
    {
        return msisdn;
    }

    public String getEmail()
    {
        return email;
    }



    private String image_url;

    private String ribbon_url;

    /******************
     * Persistence
     *****************/

    private Long _id;


    /*******************
     * Constructors
     *******************/

    public Participant()
    {
        //needed when created from cupboard
    }



    /**
     * Takes the conversation id at construction, so the conversation must already have its id.
     */
    Participant(Conversation conversation)
    {
        conversation_id = conversation.getId();
    }

    @Override
    public Long getPK()
    {
        return _id;
    }

    public String getConversation()
    {
        return conversation_id;
    }

    public String getProfileImage(ProfileImage.ImageType sizeIndex)
    {
        // The size argument is ignored; the stored URL was taken at COMMENT_IMAGE_SIZE in setUser.
        return image_url;
    }

    @Override
    public String getRibbonImage()
    {
        return ribbon_url;
    }
}
