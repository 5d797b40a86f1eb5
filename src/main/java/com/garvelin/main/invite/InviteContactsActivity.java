/*
 * Lists device contacts that have either a phone number or an email address, chosen by the
 * "invite.by.preference" extra, and on tap opens an SMS or mail composer with invite text. An
 * AsyncTask reads the contacts provider in the background. The loader methods append to the shared
 * mContactList and return it, and onPostExecute builds the list adapter from that field. An empty
 * result shows an empty-screen message whose text depends on theme.getCloseGroup().
 */
package com.garvelin.main.invite;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.FooterRefreshListView;
import com.garvelin.main.theme.theme;
import com.garvelin.model.text.ContactData;

import java.util.ArrayList;

public class InviteContactsActivity extends BubblyActivity {

    private ContentResolver mContentResolver;
    private FooterRefreshListView mListView;
    /**
     * Single list shared by both loaders and the adapter; the loaders append to it and return this
     * same object.
     */
    private final ArrayList<ContactData> mContactList = new ArrayList<ContactData>();
    /**
     * Defaults to true, so a missing extra means phone/SMS mode.
     */
    private boolean isPhoneContactSelected = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_contacts);
        theme.setTheme(this);
        mContentResolver = getContentResolver();

        mListView = (FooterRefreshListView) findViewById(R.id.featuredItems);
        Intent intent = getIntent();
        // The current field value is the fallback, so an intent without the extra stays in phone
        // mode.
        isPhoneContactSelected = intent.getBooleanExtra("invite.by.preference", isPhoneContactSelected);

        if (isPhoneContactSelected) {
            setTitleText(R.string.invite_by_message);
        } else
            setTitleText(R.string.invite_by_email);

        initializeNotification();
        // The mode is fixed when the task is built; doInBackground uses it to pick
        // getAllPhoneNumber or getAllEmail.
        new ContactsAsyncTask(isPhoneContactSelected).execute();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (isPhoneContactSelected) {
                    sendMessage((ContactData) parent.getAdapter().getItem(
                            position));
                } else {
                    sendMail((ContactData) parent.getAdapter().getItem(
                            position));
                }


            }
        });

    }

    /**
     * Does nothing when the contact or its email is null. Only spaces are escaped before parsing,
     * so a subject such as "Join me" goes into the mailto URI as "Join%20me".
     */
    private void sendMail(ContactData contactData) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        if (contactData != null && contactData.getEmailId() != null) {
            String composeMessage = "mailto:" + contactData.getEmailId() + "?subject=" + getResources().getString(R.string.invite_email_subject) + "&body=" + getResources().getString(R.string.invite_email_body);
            Uri uri = Uri.parse(composeMessage.replace(" ", "%20"));
            emailIntent.setData(uri);
            startActivity(emailIntent);
        }

    }

    /**
     * Opens the messaging app with the invite text in "sms_body" and the contact's number in
     * "address".
     */
    private void sendMessage(ContactData contactData) {

        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("sms://"));

        sendIntent.putExtra("sms_body", getResources().getString(R.string.invite_message_sms));
        sendIntent.putExtra("address", contactData.getPhoneNumber());
        sendIntent.setType("vnd.android-dir/mms-sms");
        startActivity(sendIntent);
    }

    private class ContactsAsyncTask extends AsyncTask<Void, Void, ArrayList<ContactData>> {

        private boolean isPhone = false;

        protected ContactsAsyncTask(boolean isPhone) {
            this.isPhone = isPhone;
        }

        @Override
        protected ArrayList<ContactData> doInBackground(Void... params) {
            return isPhone ? getAllPhoneNumber() : getAllEmail();
        }

        @Override
        protected void onPostExecute(final ArrayList<ContactData> contactList) {

            // Runs on the UI thread after loading; zero contacts show the empty-screen message,
            // otherwise the notification is hidden.
            if (contactList.size() == 0) {
                if (theme.getCloseGroup()) {
                    mMessageNotificationLayout.setEmptyScreenMessage(R.string.empty, R.string.no_friends_at_bubbly_engage);
                } else {
                    mMessageNotificationLayout.setEmptyScreenMessage(R.string.empty, R.string.no_friends_at_bubbly);
                }
            } else {
                mMessageNotificationLayout.hideNotification();
            }
            // Built from the mContactList field, the same list the loader filled and returned as
            // contactList.
            ContactListAdapter mContactListAdapter = new ContactListAdapter(InviteContactsActivity.this, mContactList, isPhoneContactSelected);
            mListView.setAdapter(mContactListAdapter);
            mContactListAdapter.notifyDataSetChanged();
            // Clears the loading indicator only after the adapter is set, so the footer stays
            // visible while contacts load.
            mListView.removeLoadingFooter();
            mListView.onLoadingEnd();
        }

    }

    /**
     * Queries every contact sorted by display name with localized collation, then runs a second
     * query per contact for its phone rows. Contacts with no phone number are skipped.
     */
    private ArrayList<ContactData> getAllPhoneNumber() {
        ContentResolver cr = getContentResolver();
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, sortOrder);

        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));
                String number = null;
                // HAS_PHONE_NUMBER is read as a string and parsed; any value above zero triggers
                // the per-contact phone query.
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    // Each row overwrites number, so a contact with numbers A then B is stored
                    // with B.
                    while (pCur.moveToNext()) {
                        number = pCur.getString(pCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    pCur.close();
                }
                if (number != null)
                    mContactList.add(new ContactData(Long.parseLong(id), name, number, false));
            }
        }
        cur.close();
        return mContactList;
    }

    /**
     * Same pattern as getAllPhoneNumber, but the per-contact query reads email rows and passes
     * true as the last ContactData argument instead of false.
     */
    private ArrayList<ContactData> getAllEmail() {
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        Cursor cursor = getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, null, null,
                null, sortOrder);
        while (cursor.moveToNext()) {
            long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            String id = String.valueOf(contactId);
            String email = null;
            String displayName = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            Cursor emailCur = mContentResolver.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{id},
                    null);
            while (emailCur.moveToNext()) {
                // Only the last email address of the contact is kept
                email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

            }
            emailCur.close();
            // Contacts whose email is missing or empty are left out of the list.
            if (email != null && !email.equals("")) {
                mContactList.add(new ContactData(contactId, displayName, email, true));
            }
        }
        cursor.close();

        return mContactList;
    }
}
