/*
 * Lets the user send a free-text abuse report about the user named in the "targetUserName" extra.
 * The submit button closes the screen when the text is blank; otherwise it sends a ReportRequest
 * built from the trimmed text. A loading dialog stays up until the listener's onFinally dismisses
 * it and finishes the activity, and a success toast appears only from onSuccess.
 */
package com.garvelin.main.home.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garvelin.R;
import com.garvelin.api.user.ReportRequest;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.theme.theme;
import com.garvelin.net.GenericParser;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SimpleParseCompletedListener;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

public class ReportModerationActivity extends BubblyActivity {

	private EditText mCommentText;
	private String mTargetUser;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_moderation);
		
		theme.setTheme(this);
		
		setTitleText(R.string.report_abuse);
		
		mTargetUser = getIntent().getStringExtra("targetUserName");
		
        mCommentText  =  (EditText) findViewById(R.id.report_edittext);
        
        Button mSubmitButton = (Button) findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
		        // Blank input counts as nothing to report: onBackPressed closes the screen without
		        // sending a request.
		        if(Utils.isNullOrEmpty(mCommentText.getText().toString())) {
					ReportModerationActivity.this.onBackPressed();
		        } else {
		        	reportModerationAsync();
		        }
			}
		});
	}
	
    private void reportModerationAsync() {
    	getProcessDialog()
    		.setMessage(R.string.loading, true)
    		.show();
    	
		// mTargetUser comes straight from the intent extra and can be null if the launcher did not
		// set it.
		RequestBuilder.request(new ReportRequest(mTargetUser, 
				Utils.safetrim(mCommentText.getText().toString())))
                  .parsedBy(new GenericParser())
                  .notifying(new ReportModerationListener())
                  .within(this)
                  .go();    	
    }
    
	private class ReportModerationListener extends SimpleParseCompletedListener {

		@Override
		public void onFinally(Context context) {
			// Pairs with the dialog shown in reportModerationAsync; finishing here closes the
			// report screen once the request completes, whatever the outcome.
			dismissProcessDialog();
			ReportModerationActivity.this.finish();
		}

		@Override
		public void onSuccess(Context context) {
			Toaster.toast(R.string.report_moderation_success);
		}
		
	}
}
