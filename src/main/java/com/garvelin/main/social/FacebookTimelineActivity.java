/*
 * Lets the user switch Facebook timeline posting on or off with one checkbox, seeded from the
 * boolean extra passed by start. Leaving through the Done item or Back takes one of two paths. If
 * the box was touched outside the signup flow, a user update request is sent and the screen closes
 * once it completes. Otherwise the checkbox state goes back to the caller as a result and the
 * screen closes at once.
 */
package com.garvelin.main.social;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.api.user.UserUpdateRequest;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.net.LoginResponseParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.persistent_fields.PersistentField;

public class FacebookTimelineActivity extends BubblyActivity {
	
	/**
	 * Serves as the extra key both for the incoming enabled flag and for the checkbox state handed
	 * back in the result.
	 */
	public static final String FACEBOOK_NETWORK = "2";
	public static final String IS_SIGNUP_FLOW = "is.signup.flow";
	
	/**
	 * Result code sent with the checkbox state, so callers receive it instead of RESULT_OK.
	 */
	private static final int FACEBOOK_TIMELINE_CHKD = 8390;
	
	
	private CheckBox mCheckBox;
	private boolean isSignUpFlow = false;

	/**
	 * Set by any change, even one toggled back, so the update is sent whenever the box was
	 * touched, not only when its final value differs.
	 */
	@PersistentField private boolean needToUpdate = false;

	public static void start(Context c, boolean facebookEnabled, boolean isSignupFlow) {
		Intent in = new Intent(c, FacebookTimelineActivity.class);
		in.putExtra(FACEBOOK_NETWORK, facebookEnabled);
		in.putExtra(IS_SIGNUP_FLOW, isSignupFlow);
		c.startActivity(in);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated layout
		// uses it.
		theme.setTheme( this );
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_timeline );
		
        final boolean isTimeLineEnabled = getIntent().getBooleanExtra( FACEBOOK_NETWORK, false );
        isSignUpFlow = getIntent().getBooleanExtra( IS_SIGNUP_FLOW, false );
        final RelativeLayout mEnableCheckBoxLayout = (RelativeLayout) findViewById(R.id.enable_timeline_checkbox);
        final RelativeLayout mFacebookTimeLineEnableLayout = (RelativeLayout) findViewById(R.id.facebook_signin_button);

        // The shared layout holds both rows; this screen shows the checkbox row and hides the
        // sign-in button.
        mEnableCheckBoxLayout.setVisibility(View.VISIBLE);
        mFacebookTimeLineEnableLayout.setVisibility(View.GONE);
        
        mCheckBox = (CheckBox) findViewById(R.id.enable_timeline);
		mCheckBox.setChecked( isTimeLineEnabled );
		mCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				needToUpdate = true;
			}
		});
		setTitleText(R.string.facebook);
	}

	@Override
	public boolean onCreateOptionsMenu( final Menu menu ) {
		getSupportMenuInflater().inflate( R.menu.menu_done, menu );
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item ) {
		boolean handled;
		
		if( item.getItemId() == R.id.menu_done ) {
			// Example: started with true, unchecked by the user outside signup, Done sends the
			// update with value 0; in the signup flow the same state is returned as an extra
			// instead.
			if( needToUpdate && !isSignUpFlow ) {
				updateFacebookTimelineAsync(mCheckBox.isChecked());
			}
			else {
				final Intent i = new Intent();
				i.putExtra( FACEBOOK_NETWORK, mCheckBox.isChecked() );
				setResult(FACEBOOK_TIMELINE_CHKD, i);
				finish();
			}
			
			handled = true;
		}
		else { 
			handled = super.onOptionsItemSelected( item );
		}
		
		
		return handled;
	}
	
	/**
	 * Follows the same two paths as the Done item, so Back never drops a toggle.
	 */
	@Override
	public void onBackPressed() {
		if( needToUpdate && !isSignUpFlow ) {
			updateFacebookTimelineAsync(mCheckBox.isChecked());
		}
		else {
			final Intent i = new Intent();
			i.putExtra( FACEBOOK_NETWORK, mCheckBox.isChecked() );
			setResult(FACEBOOK_TIMELINE_CHKD, i);
			finish();
		}
	}
	
	private void updateFacebookTimelineAsync(boolean enabled) {
		getProcessDialog().setMessage( R.string.loading, false ).show();
		RequestBuilder  
		.request( new UserUpdateRequest().updateFacebookTimeline( (enabled ? 1 : 0) ) )
		.parsedBy( new LoginResponseParser() )
		.notifying( new UpdateProfileListener() )
		.within( this )
		.go();
	}
	
	/**
	 * Closes in onFinally after dismissing the progress dialog, without reading the request's
	 * outcome; no result is set on this path.
	 */
	private class UpdateProfileListener extends SimpleParseCompletedListener {
		@Override
		public void onFinally(final Context context) {
			dismissProcessDialog();
			finish();
		}
	}
	
}
