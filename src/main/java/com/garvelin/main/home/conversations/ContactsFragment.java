/*
 * Shows the device's contacts in a ListView below a non-clickable header row, and turns a tapped
 * contact into a new conversation. onCreate builds the ContactsAdapter once and onCreateView
 * attaches it, while newQueryText forwards search text to that same adapter. A tap reads the
 * contact's id and name from the adapter's cursor and queries the contacts Data table for its
 * emails and phone numbers. The list overload of createConversation then picks one number or
 * email, asking the user through a dialog when there are several. The single-value overload hands
 * the result to the hosting NewConversationActivity.
 */
package com.garvelin.main.home.conversations;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garvelin.R;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

import java.util.ArrayList;

public class ContactsFragment extends BubblyFragment {

    private ContactsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so a recreated view reattaches the same adapter and
        // newQueryText can reach it.
        mAdapter = new ContactsAdapter(mBubblyActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView lv = (ListView) inflater.inflate(R.layout.fragment_contacts, container, false);
        lv.setOnItemClickListener(itemClickListener);

        View header = inflater.inflate(R.layout.list_item_header, null);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing - mark separator unclickable
            }
        });
        // Because the header sits at position 0, every contact row appears one position later than
        // its cursor row, and itemClickListener relies on this offset.
        lv.addHeaderView(header);
        lv.setAdapter(mAdapter);

        return lv;
    }

    /////////////////////////////////////////////////////////////////////////////////////////

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ContentResolver cr = getActivity().getContentResolver();
            final ArrayList<String> emails = new ArrayList<>();
            final ArrayList<String> numbers = new ArrayList<>();
            final String friendName;

            try {
                // The adapter's cursor is read in place and not closed here; only the Data query
                // cursor below is closed.
                Cursor c = mAdapter.getCursor();
                // Example: tapping the first contact gives position 1, so the cursor moves to row
                // 0. A failed move throws and lands in the catch below, which shows the error
                // toast.
                if (!c.moveToPosition(position - 1)) // position -1 pointed to header
                    throw new IllegalStateException("couldn't move cursor to position " + position);

                long contactId = c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID));
                friendName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // Only MIMETYPE and DATA1 are fetched, and the loop reads them by index 0 and 1,
                // so the projection order must match those indexes.
                String[] projection = new String[] {
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1
                };
                String selection = ContactsContract.Data.CONTACT_ID + " = ?";
                // The contact id is passed as a bound argument rather than concatenated into the
                // selection.
                String[] selectionArgs = new String[] { String.valueOf(contactId) };

                // an individual can have many data entries resembling one contact
                c = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
                // The finally closes the Data cursor even when reading a row throws.
                try {
                    while (c.moveToNext()) {
                        String type = c.getString(0);
                        String data = c.getString(1);
                        // save all data entries of same type into an array
                        if (type.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                            if (!Utils.isNullOrEmpty(data))
                                emails.add(data);
                        }
                        else if (type.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                            // Phone numbers are sanitized before the empty check, so one that
                            // sanitizes to empty is dropped; emails are kept as stored. Rows of
                            // any other MIME type are ignored.
                            data = Utils.sanitizePhoneNumber(data);
                            if (!Utils.isNullOrEmpty(data))
                                numbers.add(data);
                        }
                    }
                }
                finally {
                    c.close();
                }
            }
            catch (RuntimeException e) {
                // Any runtime failure while reading the contact ends the tap with the generic
                // contact error toast and creates no conversation.
                Toaster.toastLong(R.string.contact_error);
                return;
            }

            // Guarantees the list overload below receives at least one number or email, which its
            // final else branch depends on.
            if (emails.size() == 0 && numbers.size() == 0) {
                Toaster.toastLong(R.string.contact_error);
                return;
            }

            // prefer conversation with mobile number to email, ask to choose if more than one
            createConversation(emails, numbers, friendName);
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////

    private void createConversation(final ArrayList<String> emails, final ArrayList<String> numbers, final String friendName) {
        // Numbers take priority over emails. Example: two numbers and one email open a picker of
        // the two numbers, and the choice is paired with that email; a single number skips the
        // dialog; no numbers but three emails open an email picker; exactly one email is used
        // directly. At least one list must be non-empty, or emails.get(0) throws.
        if (numbers.size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The cancel button has no listener, so cancelling only dismisses the dialog and
            // creates nothing.
            builder.setNegativeButton(R.string.cancel, null)
                    .setItems(numbers.toArray(new CharSequence[numbers.size()]),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ContactsFragment.this.createConversation(
                                            (emails == null || emails.size() == 0) ? null : emails.get(0),
                                            numbers.get(which), friendName);
                                }
                            }
                    )
                    .create().show();
        }
        else if (numbers.size() > 0) {
            this.createConversation(
                    (emails == null || emails.size() == 0) ? null : emails.get(0),
                    numbers.get(0), friendName);
        }
        else if (emails.size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setNegativeButton(R.string.cancel, null)
                    .setItems(emails.toArray(new CharSequence[emails.size()]),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ContactsFragment.this.createConversation(
                                            emails.get(which), null, friendName);
                                }
                            }
                    )
                    .create().show();
        }
        else {
            this.createConversation(emails.get(0), null, friendName);
        }
    }

    private void createConversation(String email, String number, String friendName) {
        // Casts the host activity, so this fragment must be attached to a NewConversationActivity
        // or the cast throws ClassCastException.
        NewConversationActivity act = (NewConversationActivity) getActivity();
        act.createConversation(new Conversation(email, number, friendName));
    }

    public void newQueryText(String newText) {
        // The fragment keeps no query state of its own; filtering lives entirely in the adapter.
        mAdapter.newQueryText(newText);
    }
}
