/*
 * Conversations are stored through the content provider with Cupboard and filled from server JSON
 * by Gson, and each one owns an in-memory list of Participant objects. Server data goes through
 * postJSON, which turns the parsed user list into participants and folds the last message into a
 * timestamp. Database rows go through postCreate, which reloads participants, builds a display
 * title, loads the newest message and counts unread ones. getConversation runs both the query and
 * postCreate. Users are resolved through ObjectLruCache, so participants added by user id depend
 * on the cache already holding those users.
 */
package com.garvelin.model.conversations;

import android.content.Context;
import android.database.Cursor;

import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.SQLitePOJO;
import com.garvelin.model.user.User;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.provider.BubblyProvider;
import com.garvelin.utils.Utils;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import nl.qbusict.cupboard.CupboardFactory;

@SuppressWarnings("unused")
public class Conversation implements SQLitePOJO
{

    @Override
    public void assumeIdentity(Long pk)
    {
        _id = pk;
    }

    /*****************
     * Create JSON
     *****************/

    @Expose
    private String id;

    /**
     * Filled only by JSON parsing; postJSON turns each entry into a participant and then sets this
     * to null.
     */
    @Expose
    private transient List<User> users;

    /**
     * Never reassigned, so callers of getParticipants share and can modify this same list; both
     * load paths clear and refill it rather than replacing it.
     */
    private final List<Participant> participants = new ArrayList<Participant>();

    /**
     * Local database key given by assumeIdentity; null until the row has been stored.
     */
    private Long _id;

    @Expose
    private String group_icon;

    public String getGroup_name()
    {
        return group_name;
    }

    @Expose
    private String group_name;

    /**
     * Holds the server's latest message only until postJSON clears it; after postCreate it holds
     * the newest stored message instead.
     */
    @Expose
    private transient Message last_message;

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    /**
     * Starts at 1 unless JSON or the database sets another value.
     */
    @Expose
    private int status = 1;

    @Expose
    @SerializedName("updated_ts")
    private String last_updated;

    @Expose
    private transient boolean is_deleted;
    private boolean is_synced = false;
    private transient String description;

    private boolean has_new_message = false;

    private transient String title;

    public String getMessageCounter()
    {
        return MessageCounter;
    }

    /**
     * Unread count as text, set only by postCreate; null before that runs.
     */
    private transient String MessageCounter;

    public Conversation()
    {
        //needed when created from cupboard
    }

    /**
     * The random UUID is assigned before the participant is added, because each Participant copies
     * the conversation id when it is built.
     */
    public Conversation(String email,String number ,String userName)
    {
        this();
        id = UUID.randomUUID().toString();
        addParticipant(email,number,userName);
    }

    public Conversation(ArrayList<String> user)
    {

        this();
        id = UUID.randomUUID().toString();
        for(int i =0;i<user.size();i++)
        {
            // A user missing from the memory cache comes back as null and makes addParticipant
            // throw, so every id in the list must already be cached.
            User user1 =ObjectLruCache.getUserByIdFromMemCache(user.get(i));
            addParticipant(user1);
        }
    }

    public Conversation(User user)
    {
        this();
        id = UUID.randomUUID().toString();
        addParticipant(user);
    }

    /**
     * Keeps a known id instead of generating one.
     */
    public  Conversation(User user,String pId)
    {
        this();
        id = pId;
        addParticipant(user);
    }

    public List<Participant> getParticipants()
    {
        return participants;
    }

    public Participant getFirstParticipant()
    {
        // participants is never null here, so an empty list is the only case that returns null.
        return participants != null && !participants.isEmpty() ? participants.get(0) : null;

    }

    public void addParticipantUser(ArrayList<String> user)
    {

        // Same cache rule as the list constructor; ids are not checked for duplicates, so adding a
        // user already present gives a second participant.
        for(int i =0;i<user.size();i++)
        {
            User user1 =ObjectLruCache.getUserByIdFromMemCache(user.get(i));
            addParticipant(user1);
        }
    }

    public String getParticipantsJson()
    {
        // Only the static modifier is excluded, which turns off Gson's default skipping of
        // transient fields; only @Expose fields of each Participant are written: the user id as
        // "id", user name, msisdn, email and friend name.
        return new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).excludeFieldsWithoutExposeAnnotation().create().toJson(participants);
    }

    @Override
    public Long getPK()
    {
        return _id;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    @Override
    public String toString()
    {
        return "Conversation #" + id;

    }



    /**********************************
     * Participants
     **********************************/

    public void addParticipant(User user)
    {
        // Fails fast on a null user or a user with no id, because the participant is later looked
        // up and matched by that id.
        if (user == null)
        {
            throw new NullPointerException("No user specified");
        }

        String userId = user.getId();

        if (Utils.isNullOrEmpty(userId))
        {
            throw new NullPointerException("No userId in User object: " + user);
        }

        // The participant takes the id this conversation has now; calling setId afterwards does
        // not update participants already added.
        Participant p = new Participant(this);
        p.setUser(user);
        participants.add(p);
    }

    public void addParticipant(String email, String number,String userName)
    {

        // Contact-only participant with no user id or user name, so its getUser returns null and
        // it matches no user.
        Participant p = new Participant(this);
        p.setEmail(email);
        p.setMsisdn(number);
        p.setFriendName(userName);

        participants.add(p);
    }

    public void removeAllParticipant()
    {
        participants.clear();
    }

    public boolean removeParticipant(User user)
    {
        if (user == null)
        {
            throw new NullPointerException("No user specified");
        }

        boolean found = false;

        // Iterator removal drops every matching participant in one pass without a
        // ConcurrentModificationException; found is true if at least one was removed.
        Iterator<Participant> p = participants.iterator();
        while (p.hasNext())
        {
            Participant participant = p.next();
            if (participant.matches(user))
            {
                p.remove();
                found = true;
            }
        }

        return found;
    }

    public boolean isParticipant(User user)
    {
        if (user == null)
        {
            throw new NullPointerException("No user specified");
        }

        for (Participant participant : participants)
        {
            // matches compares ids through the cache, so a participant whose user is not cached
            // never counts.
            if (participant.matches(user))
            {
                return true;
            }
        }

        return false;
    }

    /*********************************
     * JSON
     *********************************/

    public void postJSON()
    {
        // Called after Gson has filled this object from server JSON.
        setSynced();

        // Participants are rebuilt from the parsed users; JSON with no users leaves the list
        // empty.
        participants.clear();

        if (users != null)
        {
            for (User user : users)
            {
                // Each user is cached first so later getUser and matches calls on the new
                // participants can resolve it.
                ObjectLruCache.addUserToMemoryCache(user);
                addParticipant(user);
            }
            users = null;
        }

        if (last_message != null)
        {
            // Only the last message's created time is kept, replacing the value read from
            // updated_ts.
            last_updated = last_message.getCreated();

            last_message = null;
        }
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

    /*********************************
     * DB Persistence
     *********************************/

    public  Conversation postCreate(Context context)
    {
        // Called after Cupboard has built this object from a row; it rebuilds the transient state
        // from other tables, so it needs a live context and a signed-in user.
        participants.clear();

        title = "";

        // Participant rows are matched by this conversation's server id, not by the local _id.
        Iterable<Participant> dbparticipants =
                CupboardFactory.cupboard().withContext(context).query(BubblyProvider.getUriFor(Participant.class), Participant.class).withSelection("conversation_id = ?", getId()).query();

        for (Participant participant : dbparticipants)
        {

            // Prefers the cached user's display name and falls back to the participant's friend
            // name or user name.
            if(participant.getUser() !=null)
            {
                if(!Utils.isNullOrEmpty(participant.getUser().getDisplayName()))
                {
                    title+= participant.getUser().getDisplayName() + ", ";
                }
                else
                {
                    title+= participant.getUserName() + ", ";
                }
            }
            else
            {
                title+= participant.getUserName() + ", ";
            }

            participants.add(participant);
        }

        if (participants.size() > 0)
        {
            // Drops the trailing separator; for example "Ann, Bob, " becomes "Ann, Bob".
            title = title.substring(0, title.length()-2);
        }
        else
        {
            // With no participant rows the title is the current user's own name.
            title = ApplicationSessionStore.getCurrentUser().getUserName();
        }

        // Newest message by created timestamp; get returns the first row or null.
        last_message = CupboardFactory.cupboard().withContext(context).query(BubblyProvider.getUriFor(Message.class),Message.class).withSelection("conversation_id = ?", id).orderBy("created DESC").get();

        if (last_message != null)
        {
            description = last_message.getDescription(context);

        }

        //unread bubbles
        Cursor unreadCursor = CupboardFactory.cupboard().withContext(context).query(BubblyProvider.getUriFor(Message.class), Message.class)
                .withSelection("Message.conversation_id  = ? and Message.read_status = ? and user_id!=?", id, "0", BubblyApplication.getInstance().getCurrentUserId()).getCursor();
        // Counts messages in this conversation still marked unread and not sent by the current
        // user; three such rows make the counter "3".
        MessageCounter = Integer.toString(unreadCursor.getCount());
        unreadCursor.close();

        return this;
    }

    public String getLastUpdated()
    {
        return last_updated;
    }

    public Message getLastMessage()
    {
        return last_message;
    }

    public boolean isLastMessage(Message message)
    {
        return message != null && last_message != null ? Utils.isStringEqual(message.getId(), last_message.getId()) : false;
    }

    public void setLastUpdated(String lastUpdated)
    {
        this.last_updated = lastUpdated;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean hasNewMessage()
    {
        return has_new_message;
    }

    public void setNewMessageAvailable(boolean available)
    {
        has_new_message = available;
    }

    public String getTitle()
    {
        // A non-null group name always wins over the built title, even when it is empty.
        return getGroup_name() !=null?getGroup_name():title;
    }

    public static Conversation getConversation(String id, Context context)
    {
        // A missing row gives null and postCreate is skipped.
        Conversation result = CupboardFactory.cupboard().withContext(context).query(BubblyProvider.getUriFor(Conversation.class),Conversation.class).withSelection("id  = ? ", id).get();
        if (result != null)
        {
            result =  result.postCreate(context);
        }
        return result;
    }

    public String getGroup_icon() {
        return group_icon;
    }

    public void setGroup_icon(String group_icon) {
        this.group_icon = group_icon;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    /**
     * Wrapper for a JSON page of conversations: the items plus the start_ts and end_ts bounds of
     * the page.
     */
    public class ConversationList
    {
        public List<Conversation> getConversations()
        {
            return conversations;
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
        private List<Conversation> conversations = new ArrayList<Conversation>();
    }

}
