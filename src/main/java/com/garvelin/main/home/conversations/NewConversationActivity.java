package com.garvelin.main.home.conversations;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.garvelin.R;
import com.garvelin.api.conversations.ConversationAddRequest;
import com.garvelin.api.conversations.ConversationParser;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.framework.BubblyPagerAdapter;
import com.garvelin.interfaces.Request;
import com.garvelin.main.home.conversations.Group.AddMemberRequest;
import com.garvelin.main.home.discover.UserListFragment;
import com.garvelin.main.theme.theme;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.provider.BubblyProvider;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;
import com.garvelin.utils.Utils;

/**
 * Picks the people for a conversation. The ACTIVITY_TYPE extra decides what the pick is for:
 * NEW_CONVERSATION shows the users page (UserListFragment) and the phone contacts page
 * (ContactsFragment) as tabs, and the new conversation's id comes back as
 * MessageFragment.getIntent(id). Add_MEMBER shows only the users page and adds the picked users to
 * the conversation named by the CONVERSATION_ID extra, then returns RESULT_OK.
 */
public class NewConversationActivity extends BubblyActivity implements ActionBar.TabListener {

    /**
     * Values of the ACTIVITY_TYPE extra. NEW_CONVERSATION is also used as a request code, so it
     * stays within 16 bits.
     */
    public static final int NEW_CONVERSATION = 1;
    public static final int Add_MEMBER = 2;
    public static final int CREATE_GROUP = 3;

    public static final String ACTIVITY_TYPE = "activity.type";
    public static final String CONVERSATION_ID = "conversation.id";

    private int mActivityType;
    private String mConversationId;
    private ViewPager mViewPager;
    private Fragment mUsersFragment;
    private Fragment mContactsFragment;

    /**
     * Picks people for a new conversation. The result reaches fragment.onActivityResult under
     * requestCode.
     */
    public static void start(BubblyFragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), NewConversationActivity.class);
        intent.putExtra(ACTIVITY_TYPE, NEW_CONVERSATION);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Picks people to add to the conversation with the given id. RESULT_OK comes back under
     * requestCode once they are added.
     */
    public static void start(Activity activity, int requestCode, String conversationId) {
        Intent intent = new Intent(activity, NewConversationActivity.class);
        intent.putExtra(ACTIVITY_TYPE, Add_MEMBER);
        intent.putExtra(CONVERSATION_ID, conversationId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_conversation);
        theme.setTheme(this);

        mActivityType = getIntent().getIntExtra(ACTIVITY_TYPE, NEW_CONVERSATION);
        mConversationId = getIntent().getStringExtra(CONVERSATION_ID);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new PeoplePagerAdapter(getSupportFragmentManager()));

        if (mActivityType == NEW_CONVERSATION) {
            setTitleText(R.string.new_conversation);
            // Users and phone contacts: a tab for each page, kept in step with the pager.
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.addTab(actionBar.newTab().setText(R.string.new_conversation_users).setTabListener(this));
            actionBar.addTab(actionBar.newTab().setText(R.string.new_conversation_contacts).setTabListener(this));
            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    getSupportActionBar().setSelectedNavigationItem(position);
                }
            });
        } else {
            setTitleText(R.string.add_member);
        }

        // The typed text filters every page that has its list on screen.
        EditText searchText = (EditText) findViewById(R.id.search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                if (mUsersFragment != null && mUsersFragment.getView() != null) {
                    ((UserListFragment) mUsersFragment).newQueryText(query);
                }
                if (mContactsFragment != null && mContactsFragment.getView() != null) {
                    ((ContactsFragment) mContactsFragment).newQueryText(query);
                }
            }
        });
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof UserListFragment) {
            mUsersFragment = fragment;
        } else if (fragment instanceof ContactsFragment) {
            mContactsFragment = fragment;
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Page 0 is the users list for this activity's type. Page 1, the phone contacts, exists only
     * for a new conversation.
     */
    private class PeoplePagerAdapter extends BubblyPagerAdapter {

        PeoplePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, null);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                if (mUsersFragment == null) {
                    mUsersFragment = new UserListFragment();
                }
                mUsersFragment.setArguments(UserListFragment.newConversationUsersBundle(mActivityType, mConversationId));
                return mUsersFragment;
            }
            if (mContactsFragment == null) {
                mContactsFragment = new ContactsFragment();
            }
            return mContactsFragment;
        }

        @Override
        public int getCount() {
            return mActivityType == NEW_CONVERSATION ? 2 : 1;
        }
    }

    /**
     * Creates the conversation on the server and stores the server's copy. With status 1 the
     * caller gets RESULT_OK and the conversation id, as MessageFragment.getIntent gives it.
     */
    public void createConversation(final Conversation conversation) {
        send(new ConversationAddRequest(conversation), true);
    }

    /**
     * Adds the participants of the given conversation to the conversation this activity was
     * started for, stores the server's copy and returns RESULT_OK.
     */
    public void AddMember(Conversation conversation) {
        conversation.setId(mConversationId);
        send(new AddMemberRequest(conversation), false);
    }

    /**
     * Sends the request, stores the server's copy of the conversation and finishes. A created
     * conversation with status 1 gives the caller its id, as MessageFragment.getIntent does.
     */
    private void send(Request request, final boolean created) {
        getProcessDialog().setMessage(R.string.loading, true).show();
        RequestBuilder.request(request)
                .parsedBy(new ConversationParser())
                .within(this)
                .notifying(new SingleObjectParseCompletedListener<Conversation>("item") {
                    @Override
                    public void onReceived(Context context, Conversation conversation) {
                        Logger.d(this, "Conversation stored: " + conversation);
                        conversation.setLastUpdated(Utils.getCurrentTimestamp());
                        BubblyProvider.addConversationsToProvider(context, conversation);

                        ContentResolver resolver = context.getContentResolver();
                        resolver.notifyChange(BubblyProvider.getUriFor(Conversation.class), null);
                        if (!created) {
                            setResult(RESULT_OK);
                        } else if (conversation.getStatus() == 1) {
                            setResult(RESULT_OK, MessageFragment.getIntent(conversation.getId()));
                        }
                        finish();
                    }

                    @Override
                    public void onError(Context context, int errorCode) {
                        if (errorCode == 577) {
                            Toaster.toast(R.string.create_conversation_error);
                        } else if (errorCode == 534) {
                            Toaster.toast(R.string.requires_subscription);
                        } else {
                            super.onError(context, errorCode);
                        }
                    }

                    @Override
                    public void onFinally(Context context) {
                        super.onFinally(context);
                        dismissProcessDialog();
                    }
                }).go();
    }
}
