/*
 * Turns a list of ContactData into list rows for the invite screen. getCount and getItem read the
 * list directly, and getItemId uses each contact's own id. getView reuses or inflates a row, then
 * fills in the name, the picture, and the address, which is the phone number when isPhone is true
 * and the email otherwise.
 */
package com.garvelin.main.invite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.main.home.ProfileImageView;
import com.garvelin.model.text.ContactData;

import java.util.ArrayList;

/**
 * One row per contact: picture, name, and the phone number or email address the invite goes to,
 * as chosen by isPhone. getItem returns the ContactData of the row.
 */
public class ContactListAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * The caller's list is held as given, and every adapter call reads it by position.
     */
    private final ArrayList<ContactData> mContacts;
    private final boolean mIsPhone;

    public ContactListAdapter(Context context, ArrayList<ContactData> contacts, boolean isPhone) {
        mContext = context;
        mContacts = contacts;
        mIsPhone = isPhone;
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the contacts, so two contacts with equal ids share a row id.
        return mContacts.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is rebound in full below, so no text or picture from its previous contact
        // remains.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_contact, parent, false);
        }
        ContactData contact = mContacts.get(position);
        ((TextView) view.findViewById(R.id.contact_name)).setText(contact.getDisplayName());
        ((TextView) view.findViewById(R.id.contact_address))
                .setText(mIsPhone ? contact.getPhoneNumber() : contact.getEmailId());
        ((ProfileImageView) view.findViewById(R.id.contact_image)).setProfileImages(contact);
        return view;
    }
}
