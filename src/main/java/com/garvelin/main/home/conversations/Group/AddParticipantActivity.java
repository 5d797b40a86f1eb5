/*
 * Shows the shared fragment_container layout and applies the app theme; the activity adds no other
 * behaviour of its own.
 */
package com.garvelin.main.home.conversations.Group;

import android.os.Bundle;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.theme.theme;

public class AddParticipantActivity extends BubblyActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        theme.setTheme(this);

    }

}
