/*
 * Hosts a user profile screen. start() puts a user id and a user name into the launching intent,
 * and onCreate reads them back and hands off to ProfileFragment. It prefers the id and falls back
 * to the name when no id was passed.
 */
package com.garvelin.main.home.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.theme.theme;

public class ProfileActivity extends BubblyActivity {

	public static void start(Context c, String username, String userid) {
		Intent i = new Intent(c, ProfileActivity.class);
		i.putExtra("targetUserId", userid);
		i.putExtra("targetUserName", username);
		c.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);
		
		theme.setTheme(this);

        FrameLayout fragmentLayout = (FrameLayout) findViewById(R.id.fragment_container);

        // A non-null savedInstanceState means the activity is being recreated, so the
        // ProfileFragment start calls run only on first creation.
        if(fragmentLayout != null && savedInstanceState == null) {
            final String userid = getIntent().getStringExtra("targetUserId");
            final String username = getIntent().getStringExtra("targetUserName");
            if(userid != null) {
            	ProfileFragment.startByUserId(this, userid);
            } else {
            	ProfileFragment.startByUserName(this, username);
            }
        }		
	}
}
