/*
 * Holds a device contact's id, display name and one address, and exposes them through
 * ProfileImage. The display name serves as both user name and user id.
 */
package com.garvelin.model.text;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.garvelin.interfaces.ProfileImage;

public class ContactData implements ProfileImage {
	// contact id
	private long id;

	private String displayName;
	private String phoneNumber;
	private String emailId;
	
	public ContactData(long pId, String pContactName, String pPhoneNumber, boolean pIsEmail) {
		id = pId;
		displayName = pContactName;
		// The third argument is stored as the email when pIsEmail is set, otherwise as the phone
		// number; the other field stays null.
		if (pIsEmail)
			emailId = pPhoneNumber;
		else
			phoneNumber = pPhoneNumber;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}


	/**
	 * @return the phoneNumber
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}


	/**
	 * @return the emailId
	 */
	public String getEmailId() {
		return emailId;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}


    @Override
    public String getUserName() {
        return displayName;
    }


    @Override
    public String getUserId() {
        return displayName;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public String getProfileImage(ImageType pType) {
        // The contacts provider URI for the display photo is built from the id alone, so pType
        // never changes the result.
        Uri contactUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        return contactUri.toString();
    }

    @Override
    public String getRibbonImage() {
        return null;
    }

}
