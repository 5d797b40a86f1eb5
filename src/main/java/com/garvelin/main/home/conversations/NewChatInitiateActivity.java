/*
 * Hosts NewChatInitiateFragment for a chat type chosen by the caller; start launches it for a
 * result, so the calling activity receives it in onActivityResult under the given request code.
 */
package com.garvelin.main.home.conversations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.theme.theme;

public class NewChatInitiateActivity extends BubblyActivity {

  public static void start(Activity act, int requestCode, int what) {
    Intent intent = new Intent(act, NewChatInitiateActivity.class);
    intent.putExtra("chatType", what);
    act.startActivityForResult(intent, requestCode);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home);
    theme.setTheme(this);
    FrameLayout mFragmentLayout = (FrameLayout) findViewById(R.id.fragment_container);
    // The fragment is added only on a fresh start, because after recreation the fragment manager
    // restores the existing one; a missing chatType extra arrives as -1.
    if (mFragmentLayout != null && savedInstanceState == null) {
      final int refVal = getIntent().getIntExtra("chatType", -1);
      NewChatInitiateFragment.start(this, refVal);
    }
  }

}
