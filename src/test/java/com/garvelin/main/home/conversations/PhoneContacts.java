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
 * The phone's contacts, as far as the app reads them: the contacts, by name where asked
 * (ContactsContract.Contacts), each one's phone numbers and emails as ContactsContract.Data rows
 * with their MIME type, and the phones and emails on their own (CommonDataKinds), all or by contact.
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
        String path = uri.getPath();
        String[] columns = projection != null ? projection
                : new String[] {"_id", "display_name", "has_phone_number", "contact_id", "data1"};
        MatrixCursor rows = new MatrixCursor(columns);
        boolean contacts = path.equals("/contacts");
        for (String[] person : people) {
            // The contacts are asked for by a name pattern ("%nor%"), the data rows by contact id.
            if (args != null && !(contacts ? person[1].toLowerCase().contains(args[0].replace("%", "").toLowerCase())
                    : person[0].equals(args[0]))) continue;
            if (path.equals("/data")) {
                addRow(rows, person, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, person[2]);
                addRow(rows, person, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, person[3]);
            } else {
                addRow(rows, person, null, path.endsWith("/phones") ? person[2] : path.endsWith("/emails") ? person[3] : person[1]);
            }
        }
        return rows;
    }

    /** A row of the person's with this data (none when it is null), its columns filled by name. */
    private static void addRow(MatrixCursor rows, String[] person, String mimeType, String data) {
        if (data == null) return;
        String[] columns = rows.getColumnNames();
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String c = columns[i];
            row[i] = c.equals("_id") || c.equals("contact_id") ? person[0] : c.equals("display_name") ? person[1]
                    : c.equals("has_phone_number") ? (person[2] == null ? "0" : "1") : c.equals("mimetype") ? mimeType : data;
        }
        rows.addRow(row);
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
