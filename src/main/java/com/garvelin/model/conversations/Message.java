/*
 * Chat messages are both parsed from server JSON and stored as database rows through Cupboard.
 * Parsed objects go through postJSON, which flattens the nested sender, image, sticker and error
 * data into plain columns so the row can be stored; locally created messages fill those columns in
 * the constructor. Sender details are then read from the cache or the copied columns, and content
 * is text, sticker, audio, image or file. setMessageStatus derives delivered and read flags by
 * comparing MessageStatus rows with the conversation's participant rows.
 */
package com.garvelin.model.conversations;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvelin.R;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.interfaces.ProfileImage;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.SQLitePOJO;
import com.garvelin.model.shared.ServerImageManager;
import com.garvelin.model.stickers.Sticker;
import com.garvelin.model.user.User;
import com.garvelin.provider.BubblyProvider;
import com.garvelin.provider.BubblySQLiteHelper;
import com.garvelin.stickers.StickerManager;
import com.garvelin.utils.Utils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

public class Message implements SQLitePOJO, ProfileImage
{

    @Override
    public void assumeIdentity(Long pk)
    {
        _id = pk;
    }
    @Override
    public String getUserId()
    {
        // user_id is an int, so this is "0" before any sender is set and "-1" when postJSON found
        // no sender.
        return String.valueOf(user_id);
    }

    /*****************
     * Content
     ****************/

    @Expose
    private String id;

    public String getId()
    {
        return id;
    }

    @Expose
    private String conversation_id;

    public String getConversationId()
    {
        return conversation_id;
    }

    /**
     * Sender object from the "from" JSON key; postJSON copies it into the sender columns and then
     * clears it.
     */
    @Expose
    @SerializedName("from")
    private transient User user;

    public User getUser()
    {
        // Reads the sender from the memory cache by stored id rather than from the parsed user
        // field; returns whatever the cache holds, possibly null.
        return ObjectLruCache.getUserByIdFromMemCache(String.valueOf(user_id));
    }

    @Expose
    private String audio_url;

    @Expose
    private String text;

    /*************************
     * Persistence Content
     ************************/

    public boolean isRead_status() {
        // Stored flag, separate from the transient is_read; the conversation unread count selects
        // rows where it is 0.
        return read_status;
    }

    @Expose
    private boolean read_status;



    public String getFile_url()
    {
        return file_url;
    }

    @Expose
    @SerializedName("stream_url")

    private String file_url;

    public boolean isFromLoggedInUser()
    {
        // Compares the stored sender id as text with the signed-in user's id.
        return Utils.isStringEqual(getUserId(), BubblyApplication.getInstance().getCurrentUserId());
    }

    public void setFile_url(String file_url)
    {
        this.file_url = file_url;
    }

    /**
     * Parsed from the image_url key; postJSON copies its message image URL into the image_url
     * column.
     */
    @Expose
    @SerializedName("image_url")
    private transient
    ServerImageManager.ServerImages server_image;

    public String getImageUrl(ImageType sizeIndex)
    {

        // MESSAGE_LIST maps the stored URL through ServerImageManager's list sizing; any other
        // type, MESSAGE included, returns the stored URL unchanged, and a null URL gives null.
        return image_url == null ? null: sizeIndex == ImageType.MESSAGE_LIST ?
                ServerImageManager.getMessageImageSizes(image_url) : sizeIndex == ImageType.MESSAGE ?
                image_url : image_url;
    }


    @Expose
    private transient Sticker sticker;

    public Sticker getSticker()
    {
        // Looks the sticker up by stored name, not from the parsed sticker field.
        return StickerManager.getInstance().getSticker(sticker_name);
    }

    @Expose
    private transient boolean is_deleted;

    /**
     * Stored text form of the errors object; getErrors parses it back on demand.
     */
    private String errors;

    @Expose
    @SerializedName("errors")
    private transient JsonObject errorsJson;

    /*****************
     * Persistence
     *****************/

    private Long _id;

    /**
     * Sender columns copied from a User so a stored message can show its sender without holding
     * the User object.
     */
    private int user_id;
    private String user_name;
    private String friend_name;
    private String profile_url;
    private String ribbon_url;

    @Expose
    private float duration;

    /**
     * Set by setStickerName or from the parsed sticker in postJSON.
     */
    private String sticker_name;

    private String image_url;

    @Expose
    @SerializedName("created_ts")
    private String created;

    @Expose
    @SerializedName("updated_ts")
    private String updated;

    /***********************
     * Delivery and Read Status
     ***********************/

    private boolean is_synced = false;

    /**
     * Set by setMessageStatus or the setters below.
     */
    @Expose
    private transient boolean is_delivered = false;

    @Expose
    private transient boolean is_read = false;

    /*******************************
     * Constructors
     *******************************/

    public Message()
    {
        //needed when created from cupboard
    }

    public Message(String conversation_id, User user)
    {
        id = UUID.randomUUID().toString();
        this.conversation_id = conversation_id;

        // Throws NumberFormatException if the user id is not a whole number, since the sender id
        // is stored as an int.
        user_id = Integer.parseInt(user.getId());
        user_name = user.getUserName();
        friend_name = user.getFriendName();
        profile_url = user.getProfileImage(ImageType.COMMENT_IMAGE_SIZE);
        ribbon_url = user.getRibbonImage();

        // Both timestamps are UTC text in "yyyy-MM-dd HH:mm:ss" form, each from its own Date.
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
        created = iso8601Format.format(new Date());
        updated = iso8601Format.format(new Date());
    }

    public boolean isIs_delivered()
    {
        return is_delivered;
    }

    public void setIs_delivered(boolean is_delivered)
    {
        this.is_delivered = is_delivered;
    }

    public boolean isIs_read()
    {
        return is_read;
    }

    public void setIs_read(boolean is_read)
    {
        this.is_read = is_read;
    }

    @Override
    public Long getPK()
    {
        return _id;
    }

    public String getUserName()
    {
        // A non-empty friend name takes priority over the sender's own user name.
        return !Utils.isNullOrEmpty(friend_name) ? friend_name : user_name;
    }

    public String getProfileImage(ImageType sizeIndex)
    {
        // The size argument is ignored; the stored URL was taken at COMMENT_IMAGE_SIZE.
        return profile_url;
    }

    @Override
    public String getRibbonImage()
    {
        return ribbon_url;
    }

    public void setAudioContent(String audioUrl, float duration)
    {
        this.audio_url = audioUrl;
        this.duration = duration;

    }

    public String getAudioUrl()
    {
        return audio_url;
    }

    public float getDuration()
    {
        return duration;
    }

    public String getCreated()
    {
        return created;
    }

    public String getUpdated()
    {
        return updated;
    }

    public void setImage(String imageUrl)
    {
        this.image_url = imageUrl;
    }

    public void setText(String text)
    {
        this.text = text;

    }

    public String getText()
    {
        return text;
    }

    public String getStickerName()
    {
        return sticker_name;
    }

    public void setStickerName(String name)
    {
        sticker_name = name;
    }

    public boolean isDeleted()
    {
        return is_deleted;
    }

    public boolean isSynced()
    {
        return is_synced;
    }

    public void setSynced()
    {
        is_synced = true;
    }

    public boolean isValid()
    {
        // A message with text or a sticker name is valid at once; otherwise at least one of the
        // audio, image or file paths must name an existing local file.
        boolean result = true;

        String tmp = getText();

        if (Utils.isNullOrEmpty(tmp) && Utils.isNullOrEmpty(getStickerName()))
        {
            tmp = getAudioUrl();

            // For example, no text, no sticker, an audio path to a missing file and null image and
            // file URLs fail every branch, so the result is false.
            if (Utils.isNullOrEmpty(tmp) || !new File(tmp).isFile())
            {
                tmp = getImageUrl(ImageType.MESSAGE);

                if (Utils.isNullOrEmpty(tmp) || !new File(tmp).isFile())
                {
                    tmp = getFile_url();

                    if (Utils.isNullOrEmpty(tmp) || !new File(tmp).isFile())
                    {
                        result = false;
                    }
                }
            }
        }

        return result;
    }


    @Override
    public String toString()
    {
        // Shows the first non-null of text, audio URL and image URL; a sticker-only message prints
        // "No content".
        String content
                = text != null ? text
                : audio_url != null ? audio_url
                : image_url != null ? image_url.toString()

                : "No content";
        return "Message #" + id + " from " + user_id + ": " + content;
    }


    public void postJSON()
    {
        // Called after Gson has filled this object; the message counts as synced from then on.
        setSynced();

        if (errorsJson != null)
        {
            // Keeps the error object as a string column and clears the parsed object; getErrors
            // rebuilds it when asked.
            errors = errorsJson.toString();
            errorsJson = null;
        }

        if (user == null)
        {
            // -1 marks a message parsed without a sender.
            user_id = -1;
        }
        else
        {
            user_id = Integer.parseInt(user.getId());
            user_name = user.getUserName();
            friend_name = user.getFriendName();
            profile_url = user.getProfileImage(ImageType.COMMENT_IMAGE_SIZE);
            ribbon_url = user.getRibbonImage();

            // Cached so getUser can still find the sender after the parsed object is dropped.
            ObjectLruCache.addUserToMemoryCache(user);

            user = null;
        }

        // Only the message-sized server URL is kept.
        if (server_image != null)
        {
            image_url = server_image.getMessageImageUrl();
        }

        if (sticker != null)
        {
            sticker_name = sticker.getName();
        }
    }

    public String getDescription(Context context)
    {
        // Picks the first kind present: sticker, then audio, then image, each with a sent or
        // received string depending on whether the sender is the current user; otherwise the plain
        // text, which may be null.
        return (sticker_name != null) ?
                BubblyApplication.getInstance().getCurrentUserId().equals(getUserId()) ?
                        context.getResources().getString(R.string.sticker_sent) : context.getResources().getString(R.string.sticker_received) :
                (((audio_url != null) ?
                        BubblyApplication.getInstance().getCurrentUserId().equals(getUserId()) ?
                                context.getResources().getString(R.string.audio_sent) : context.getResources().getString(R.string.audio_received) :
                        ((image_url != null) ?
                                BubblyApplication.getInstance().getCurrentUserId().equals(getUserId()) ?
                                        context.getResources().getString(R.string.image_sent) : context.getResources().getString(R.string.image_received) : text)));
    }

    public JsonObject getErrors()
    {
        if (errors != null && errorsJson == null)
        {
            // Parsed once and kept in errorsJson, so later calls return the same object.
            errorsJson = (JsonObject) new JsonParser().parse(errors);
        }
        return errorsJson;
    }

    /**
     * Removes local files once uploaded: the audio file, and the file at the server image's
     * message URL when that path exists locally.
     */
    public void postUpload()
    {
        if (!Utils.isNullOrEmpty(audio_url))
        {
            File f = new File(audio_url);
            if (f.exists())
            {
                f.delete();
            }
        }

        if (server_image != null && !Utils.isNullOrEmpty(server_image.getMessageImageUrl()))
        {
            File f = new File(server_image.getMessageImageUrl());
            if (f.exists())
            {
                f.delete();
            }
        }
    }

    public void setMessageStatus(Context context)
    {
        // Opens its own database handle for the MessageStatus queries and closes it in the finally
        // block; participant rows are read through the content provider instead.
        BubblySQLiteHelper databaseHelper = new BubblySQLiteHelper(context);
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        DatabaseCompartment dbc = CupboardFactory.cupboard().withDatabase(database);
        Cursor conversationCursor = null;
        Cursor ReadStatusCursor = null;
        Cursor DeliveredStatusCursor = null;

        try
        {
                     // Status rows with a read time count readers; all status rows for the message
                     // count deliveries.
                     ReadStatusCursor = dbc.query(MessageStatus.class).withSelection("conversation_id = ? and message_id = ? and read_time is not null", conversation_id, id).getCursor();
                     conversationCursor = CupboardFactory.cupboard().withContext(context).query(BubblyProvider.getUriFor(Participant.class), Participant.class).withSelection("conversation_id = ?", conversation_id).getCursor();
                     DeliveredStatusCursor = dbc.query(MessageStatus.class).withSelection("conversation_id = ? and message_id = ? ", conversation_id, id).getCursor();



            // For example, 3 participant rows, 3 status rows and 2 with a read time fail the read
            // check and pass the delivery check, so the message is delivered but not read.
            int DeliveredStatusCount = DeliveredStatusCursor.getCount();
            int readReceiverCount = ReadStatusCursor.getCount();
            int participantCount = conversationCursor.getCount();

            // With no participant rows, neither flag is changed.
            if(participantCount > 0 && readReceiverCount ==participantCount)
            {
                is_read = true;
                is_delivered = true;
            }
            else if(participantCount > 0 && participantCount == DeliveredStatusCount)
            {
                is_read = false;
                is_delivered = true;
            }
        }
        catch(Exception e)
        {
            // Any query failure leaves both flags as they were; the finally block still closes
            // everything.
            return;
        }
        finally
        {
            if(ReadStatusCursor!=null)
                ReadStatusCursor.close();

            if(conversationCursor!=null)
                conversationCursor.close();

            if(DeliveredStatusCursor!=null)
                DeliveredStatusCursor.close();

            database.close();
        }

    }

    /**
     * Wrapper for a JSON page of messages with its start_ts and end_ts bounds.
     */
    public class MessageList
    {
        public List<Message> getMessages()
        {
            return messages;
        }

        public String getStartTimestamp()
        {
            return startTimestamp;
        }

        public String getEndTimestamp()
        {
            return endTimestamp;
        }

        @Expose
        @SerializedName("start_ts")
        private String startTimestamp;

        @Expose
        @SerializedName("end_ts")
        private String endTimestamp;

        @Expose
        @SerializedName("items")
        private List<Message> messages = new ArrayList<Message>();
    }
}
