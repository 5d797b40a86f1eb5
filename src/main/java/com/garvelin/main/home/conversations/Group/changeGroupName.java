/*
 * Lets the user rename a group conversation. onCreate loads the conversation from the local store
 * by the id in the intent extra and shows its name. A text watcher copies every edit into
 * groupNameString, which the Save menu item sends to the server. When the response parses into a
 * conversation, the nested parser writes it back to the local store, returns RESULT_OK and closes
 * the screen.
 */
package com.garvelin.main.home.conversations.Group;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.home.conversations.CommonQuery;
import com.garvelin.main.theme.theme;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.net.BaseJSONParserImpl;
import com.garvelin.net.RequestBuilder;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

import org.json.JSONException;

public class changeGroupName extends BubblyActivity {
	private EditText groupName;
	private String conversationId, groupNameString;
	private CommonQuery commonQuery;
	private Conversation conversation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_name);
		theme.setTheme(this);
		groupName = (EditText) findViewById(R.id.group_name);
		// The watcher is attached before the setText below, so the loaded name also reaches
		// groupNameString and Save works even if the user edits nothing.
		groupName.addTextChangedListener(textWatcher);
		Intent intent = getIntent();
		conversationId = intent.getStringExtra("conversation.id");
		commonQuery = new CommonQuery(this);
		conversation = commonQuery.getConversation(conversationId);
		groupName.setText(conversation.getGroup_name());
		// Places the cursor after the last character of the loaded name.
		groupName.setSelection(groupName.getText().length());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.group_info, menu);
		// Reuses the group info menu but hides three of its items so they are not offered on this
		// screen.
		menu.findItem(R.id.groupInfoItem).setVisible(false);
		menu.findItem(R.id.exitGroup).setVisible(false);
		menu.findItem(R.id.addMember).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.Save) {
			if (!Utils.isNullOrEmpty(groupNameString)) {
				// The request carries a new conversation that holds only the id and the new name.
				Conversation conversation = new Conversation();
				conversation.setId(conversationId);
				conversation.setGroup_name(groupNameString);
				RequestBuilder.request(new GroupChangeRequest(conversation))
						.parsedBy(new GroupIconChangeParser()).go();
			} else {
				Toaster.toast("Enter group name");
			}
		}

		else if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Every item is reported as handled, including ones that match neither branch.
		return true;
	}

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start,
				final int count, final int after) {
		}

		@Override
		public void afterTextChanged(final Editable s) {
			groupNameString = s.toString();
		}
	};

	class GroupIconChangeParser extends BaseJSONParserImpl {
		@Override
		protected void processJSONInternal(String jsonString)
				throws JSONException {
			Conversation conversation = getGsonbuilder().fromJson(jsonString,
					Conversation.class);
			if (conversation != null) {
				new CommonQuery(changeGroupName.this)
						.UpdateConversation(conversation);
				setResult(RESULT_OK);
				finish();

			}

		}
	}
}
