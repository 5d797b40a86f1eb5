/*
 * Exposes the conversation, participant and message tables of the local SQLite database through a
 * content provider, and offers static helpers that build its URIs and write model objects through
 * the ContentResolver. Each incoming URI is matched against a table-name path, with or without a
 * trailing numeric row ID. Each operation then maps that match to a Cupboard call on the helper's
 * database. Writes that change rows notify observers, and query cursors are registered on the
 * requested URI so they learn of those changes. Inserting a message also asks the shared
 * Synchronizer to upload messages, so setSynchronizer must run before any message insert.
 */
package com.garvelin.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.garvelin.components.database.TableBinding;
import com.garvelin.model.SQLitePOJO;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.model.conversations.Message;
import com.garvelin.model.conversations.Participant;
import com.garvelin.utils.Logger;

import nl.qbusict.cupboard.CupboardFactory;

public class BubblyProvider extends ContentProvider {

	private static final String TAG = "BubblyProvider";
	public static final String AUTHORITY = "com.garvelin.conversations";

	/**
	 * Table names come from the bindings in BubblySQLiteHelper, so reading them here initialises
	 * that class and its schema first; the names also serve as the URI path segments.
	 */
	private static final String CONVERSATIONS = BubblySQLiteHelper.TABLES.CONVERSATION.getTableName();
	private static final String MESSAGES = BubblySQLiteHelper.TABLES.MESSAGE.getTableName();
	private static final String MESSAGES_STATUS = BubblySQLiteHelper.TABLES.MESSAGE_STATUS.getTableName();
	private static final String PARTICIPANTS = BubblySQLiteHelper.TABLES.PARTICIPANT.getTableName();
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
	/**
	 * Codes returned by uriMatcher: odd codes address a whole table and even codes address a
	 * single row by primary key.
	 */
	private static final int ALL_CONVERSATIONS = 1;
	private static final int CONVERSATION = 2;
	private static final int ALL_MESSAGES = 3;
	private static final int MESSAGE = 4;
	private static final int ALL_PARTICIPANTS = 5;
	private static final int PARTICIPANT = 6;
	private static final int All_MESSAGE_STATUS = 7;
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Shared by every provider instance and set from outside; insert dereferences it on each
	 * message insert.
	 */
	private static Synchronizer synchronizer;

	static {
		uriMatcher.addURI(AUTHORITY, CONVERSATIONS, ALL_CONVERSATIONS);
		uriMatcher.addURI(AUTHORITY, CONVERSATIONS + "/#", CONVERSATION);
		uriMatcher.addURI(AUTHORITY, MESSAGES, ALL_MESSAGES);
		uriMatcher.addURI(AUTHORITY, MESSAGES + "/#", MESSAGE);
		uriMatcher.addURI(AUTHORITY, PARTICIPANTS, ALL_PARTICIPANTS);
		uriMatcher.addURI(AUTHORITY, PARTICIPANTS + "/#", PARTICIPANT);
		// The message-status table has only a collection code and no switch below handles it, so
		// such URIs yield null or 0, and getType throws for them.
		uriMatcher.addURI(AUTHORITY, MESSAGES_STATUS, All_MESSAGE_STATUS);
	}

	private BubblySQLiteHelper helper;

	/** Utility method to obtain a {@link Uri} for a {@link SQLitePOJO} class. */
	public static Uri getUriFor(Class pojo) {
		// The lookup compares classes by identity, so a subclass of a registered model returns
		// null here.
		TableBinding table = BubblySQLiteHelper.TABLES.get(pojo);
		if (table == null) {
			return null;
		}
		else {
			return AUTHORITY_URI.buildUpon().appendPath(table.getTableName()).build();
		}
	}

	/** Utility method to obtain a {@link Uri} for a {@link SQLitePOJO} class and a row ID. */
	public static Uri getUriFor(Class pojo, Long id) {
		return appendId(getUriFor(pojo), id);
	}

	/** Utility method to append a row ID to a {@link Uri}. */
	public static Uri appendId(Uri base, Long id) {
		if (id != null) {
			return base.buildUpon().appendPath(String.valueOf(id)).build();
		}
		else {
			return base;
		}
	}

	/**
	 * Utility method to obtain a {@link Uri} for a {@link SQLitePOJO} class. Note that an {@link SQLitePOJO} must
	 * already have a valid PK set in order to obtain a valid {@link Uri}.
	 */
	public static Uri getUriFor(SQLitePOJO pojo) {
		Uri uri = getUriFor(pojo.getClass());
		if (uri == null) {
			return null;
		}
		else {
			return uri.buildUpon().appendPath(String.valueOf(pojo.getPK())).build();
		}
	}

	/**
	 * Tries an update on the whole table limited by comparisonClause and whereArgs, and inserts
	 * the object only when no row matched. Both calls go through the ContentResolver, so they
	 * reach this provider's update and insert and trigger their change notifications.
	 */
	public static void insertOrUpdate(Context context, Class clazz, SQLitePOJO obj, String comparisonClause, String...  whereArgs) {

		// Cupboard converts the object into column values for the table bound to clazz, and these
		// same values overwrite every matching row.
		ContentValues values = CupboardFactory.cupboard().withEntity(clazz).toContentValues(obj);
		Uri uri = getUriFor(clazz);
		int numRows = context.getContentResolver().update(uri, values, comparisonClause, whereArgs);
		// Zero means no row satisfied the clause, for example a conversation whose id is not
		// stored yet, so the object is put as a new row.
		if (numRows == 0) {
			if (Logger.DETAILED_FRAMEWORK) {
				Logger.d(TAG, "Inserting: " + obj);
			}
			CupboardFactory.cupboard().withContext(context).put(uri, obj); //Put new data in database
		}
		else {
			if (Logger.DETAILED_FRAMEWORK) {
				Logger.d(TAG, "Updated: " + obj);
			}
		}
	}


	/**
	 * Stores a received conversation and its participants, or deletes it if it is marked as deleted
	 */
	public static void addConversationsToProvider(Context context, Conversation conversation) {
		ContentResolver cr = context.getContentResolver();

		// Deleting the conversation row also removes its participants, messages and message
		// statuses, because those tables reference conversation id with ON DELETE CASCADE and
		// foreign keys are enabled on open.
		if (conversation.isDeleted()) {
			cr.delete(getUriFor(Conversation.class), "id = ?", new String[] { conversation.getId() });
		}
		else {
			// The conversation row is written before its participants, whose conversation_id
			// column references an existing conversation id.
			BubblyProvider.insertOrUpdate(context, Conversation.class, conversation, "id = ?", conversation.getId());

			for (Participant participant : conversation.getParticipants()) {
				// A participant is identified by conversation ID and user ID together, so the same
				// user in two conversations gets two rows.
				BubblyProvider.insertOrUpdate(context, Participant.class, participant,
						"conversation_id = ? AND user_id = ?", conversation.getId(), participant.getUserId());
			}
		}
	}

	/**
	 * Deletes all messages of the given conversation
	 */
	public static void deleteAllMessage(Context context, String conversationId) {
		ContentResolver cr = context.getContentResolver();
		// Goes through the message collection URI, so observers of that URI are notified when at
		// least one row is removed.
		cr.delete(getUriFor(Message.class), "conversation_id = ?", new String[] {conversationId});
	}

	public static void setSynchronizer(Synchronizer synchronizer) {
		BubblyProvider.synchronizer = synchronizer;
	}

	public static Synchronizer getSynchronizer() {
		return synchronizer;
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened, and created or upgraded if needed,
		// on the first getReadableDatabase or getWritableDatabase call.
		helper = new BubblySQLiteHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		int match = uriMatcher.match(uri);

		// getTable throws IllegalArgumentException for unmatched URIs, so getType never returns
		// null.
		TableBinding table = getTable(uri, match);
		boolean isByPK = isByPK(match);

		StringBuffer sb = new StringBuffer();
		sb.append("vnd.android.cursor.");
		sb.append(isByPK ? "item" : "dir");
		sb.append("/vnd.");
		sb.append(AUTHORITY);
		// The table name follows the authority directly. For a conversation item this gives
		// "vnd.android.cursor.item/vnd.com.garvelin.conversationsconversation".
		sb.append(table.getTableName());
		return sb.toString();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = uriMatcher.match(uri);

		// A readable database is enough because every branch only selects.
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor result = null;
		switch (match) {
			case ALL_CONVERSATIONS:
				result = CupboardFactory.cupboard().withDatabase(db).query(Conversation.class)
				        .withProjection(projection)
				        .withSelection(selection, selectionArgs)
				        .orderBy(sortOrder).getCursor();
				break;
			case CONVERSATION:
				// By-ID lookups take the row ID from the last path segment and ignore projection,
				// selection and sort order.
				result = CupboardFactory.cupboard().withDatabase(db).query(Conversation.class)
				        .byId(ContentUris.parseId(uri))
				        .getCursor();
				break;
			case ALL_MESSAGES:
				result = CupboardFactory.cupboard().withDatabase(db).query(Message.class)
				        .withProjection(projection)
				        .withSelection(selection, selectionArgs)
				        .orderBy(sortOrder).getCursor();
				break;
			case MESSAGE:
				result = CupboardFactory.cupboard().withDatabase(db).query(Message.class)
				        .byId(ContentUris.parseId(uri))
				        .getCursor();
				break;
			case ALL_PARTICIPANTS:
				result = CupboardFactory.cupboard().withDatabase(db).query(Participant.class)
				        .withProjection(projection)
				        .withSelection(selection, selectionArgs)
				        .orderBy(sortOrder).getCursor();
				break;
			case PARTICIPANT:
				result = CupboardFactory.cupboard().withDatabase(db).query(Participant.class)
				        .byId(ContentUris.parseId(uri))
				        .getCursor();
				break;
			// Any other match leaves result null, and null is returned without registering a
			// notification URI.
			default:
				break;
		}
		if (result != null) {
			// The cursor registers for the URI and its descendants, so a notifyChange on an
			// inserted row's item URI also reaches a cursor opened on the collection.
			result.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = uriMatcher.match(uri);

		SQLiteDatabase db = helper.getWritableDatabase();
		Long id = null;
		// Only collection URIs accept inserts; an item URI leaves id null and the method returns
		// null.
		switch (match) {
			case ALL_CONVERSATIONS:
				// Cupboard's put returns the new row ID, which becomes the last segment of the
				// returned URI.
				id = CupboardFactory.cupboard().withDatabase(db).put(Conversation.class, values);
				break;
			case ALL_MESSAGES:
				id = CupboardFactory.cupboard().withDatabase(db).put(Message.class, values);
				// Triggers an upload right after the row is stored; this dereferences the static
				// synchronizer set through setSynchronizer.
				synchronizer.uploadMessages(getContext(), null);
				break;
			case ALL_PARTICIPANTS:
				id = CupboardFactory.cupboard().withDatabase(db).put(Participant.class, values);
				break;
			default:
				break;
		}

		if (id == null) {
			return null;
		}
		else {
			final Uri result = BubblyProvider.appendId(uri, id);
			// Notifies the new item URI, such as .../conversation/12; cursors registered on the
			// collection are told as well because it is an ancestor.
			getContext().getContentResolver().notifyChange(result, null);
			return result;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = uriMatcher.match(uri);

		SQLiteDatabase db = helper.getWritableDatabase();

		int count = 0;
		// Only collection URIs are updated, by selection; an item URI returns 0 and changes
		// nothing.
		switch (match) {
			case ALL_CONVERSATIONS:
				count = CupboardFactory.cupboard().withDatabase(db).update(Conversation.class, values, selection,
				        selectionArgs);
				break;
			case ALL_MESSAGES:
				count = CupboardFactory.cupboard().withDatabase(db).update(Message.class, values, selection,
				        selectionArgs);
				break;
			case ALL_PARTICIPANTS:
				count = CupboardFactory.cupboard().withDatabase(db).update(Participant.class, values, selection,
				        selectionArgs);
				break;
			default:
				break;
		}

		// Observers are notified only when rows actually changed, so the zero-row update in
		// insertOrUpdate produces no notification.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = uriMatcher.match(uri);

		SQLiteDatabase db = helper.getWritableDatabase();

		int count = 0;
		switch (match) {
			case ALL_CONVERSATIONS:
				count = CupboardFactory.cupboard().withDatabase(db).delete(Conversation.class, selection, selectionArgs);
				break;
			case CONVERSATION:
				// Item deletes parse the last path segment as the row ID; Cupboard reports a
				// boolean, which is turned into a count of 1 or 0.
				boolean deleted = CupboardFactory.cupboard().withDatabase(db).delete(Conversation.class,
				        Long.valueOf(uri.getLastPathSegment()).longValue());
				count = deleted ? 1 : 0;
				break;
			case ALL_MESSAGES:
				count = CupboardFactory.cupboard().withDatabase(db).delete(Message.class, selection, selectionArgs);
				break;
			case MESSAGE:
				boolean del = CupboardFactory.cupboard().withDatabase(db).delete(Message.class,
				        Long.valueOf(uri.getLastPathSegment()).longValue());
				count = del ? 1 : 0;
				break;
			case ALL_PARTICIPANTS:
				count = CupboardFactory.cupboard().withDatabase(db).delete(Participant.class, selection, selectionArgs);
				break;
			case PARTICIPANT:
				boolean partDel = CupboardFactory.cupboard().withDatabase(db).delete(Participant.class,
				        Long.valueOf(uri.getLastPathSegment()).longValue());
				count = partDel ? 1 : 0;
				break;
			default:
				break;
		}

		// The notification goes to the URI that was used; deleting by item URI still reaches
		// cursors registered on the collection, since they watch descendants.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	/**
	 * True for the three single-row codes; getType uses it to choose item rather than dir.
	 */
	private boolean isByPK(int match) {
		return match == CONVERSATION || match == MESSAGE || match == PARTICIPANT;
	}

	/**
	 * The collection code and the single-row code of a model both map to the same binding; any
	 * other match, including NO_MATCH, throws.
	 */
	private TableBinding getTable(Uri uri, int match) {
		TableBinding table;
		switch (match) {
			case CONVERSATION:
			case ALL_CONVERSATIONS:
				table = BubblySQLiteHelper.TABLES.CONVERSATION;
				break;
			case MESSAGE:
			case ALL_MESSAGES:
				table = BubblySQLiteHelper.TABLES.MESSAGE;
				break;
			case PARTICIPANT:
			case ALL_PARTICIPANTS:
				table = BubblySQLiteHelper.TABLES.PARTICIPANT;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return table;
	}
}
