package com.garvelin.main.home.conversations;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts, as far as the new-conversation screen reads them: the contacts by name
 * (ContactsContract.Contacts) and each one's phone numbers and emails (ContactsContract.Data rows
 * with their MIME type).
 */
public class PhoneContacts extends ContentProvider {

    private final List<String[]> people = new ArrayList<String[]>();

    /** Puts the provider on the test's device with these contacts: name, phone (or null), email (or null) each. */
    public static void install(String... nameNumberEmail) {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        PhoneContacts contacts = Robolectric.buildContentProvider(PhoneContacts.class).create(info).get();
        for (int i = 0; i + 2 < nameNumberEmail.length; i += 3) {
            contacts.people.add(new String[] {String.valueOf(i / 3 + 1), nameNumberEmail[i], nameNumberEmail[i + 1], nameNumberEmail[i + 2]});
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        boolean data = uri.getPath().startsWith("/data");
        MatrixCursor rows = new MatrixCursor(projection);
        for (String[] person : people) {
            if (data) {
                if (args == null || !person[0].equals(args[0])) continue;
                if (person[2] != null) rows.addRow(new Object[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, person[2]});
                if (person[3] != null) rows.addRow(new Object[] {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, person[3]});
            } else if (args == null || person[1].toLowerCase().contains(args[0].replace("%", "").toLowerCase())) {
                rows.addRow(new Object[] {person[0], person[1]});
            }
        }
        return rows;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
