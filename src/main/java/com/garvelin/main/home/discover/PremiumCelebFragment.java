/*
 * Shows celebrity users for one country chosen from a country list, with optional category
 * filters. When not two-pane, the countries sit in an action-bar spinner installed on each resume;
 * when the layout includes a list view, that list drives the same selection. Selecting a country
 * fetches its categories cache first and builds a category view when there are more than three. It
 * then fetches bloggers for those categories and shows them as a followable list, and changing
 * categories refetches only the bloggers. Results are kept in fields, so reselecting the same
 * position rebuilds the views without a network call.
 */
package com.garvelin.main.home.discover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.garvelin.R;
import com.garvelin.api.shared.CategoriesGetRequest;
import com.garvelin.api.shared.GetCategoriesParser;
import com.garvelin.api.user.BloggersGetRequest;
import com.garvelin.api.user.FollowUserRequest;
import com.garvelin.api.user.UserGenericParser;
import com.garvelin.api.user.UserGetRequest;
import com.garvelin.api.user.UsersGenericParser;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.home.CelebUserList;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.home.posts.FeedFragment;
import com.garvelin.main.purchase.PremiumPurchaseActivity;
import com.garvelin.main.shared.DataContent;
import com.garvelin.main.shared.GenericEmptyView;
import com.garvelin.model.shared.Category;
import com.garvelin.model.user.User;
import com.garvelin.net.CachePragma;
import com.garvelin.net.RequestBuilder;
import com.garvelin.net.SingleObjectParseCompletedListener;
import com.garvelin.persistent_fields.WorkflowField;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;

import java.util.ArrayList;

public class PremiumCelebFragment extends BubblyFragment implements CelebCategories.OnCategoryChangeListener, IcsAdapterView.OnItemSelectedListener {
    private CountryAdapter mCountryAdapter;
    private LinearLayout llLayout;
    /**
     * Argument keys written by start and read back in onCreate.
     */
    private static final String COUNTRY_CODES = "country.codes";
    private static final String SELECTED_COUNTRY_CODE = "selected.country.code";
    /**
     * Current user list view, kept so the next setupUserList can remove it before adding a new
     * one.
     */
    private CelebUserList mCelebUserList = null;
    /**
     * Last categories and blogger items received; reused when the same country position is
     * selected again.
     */
    private ArrayList<Category> mCategoryList;
    private ArrayList<String> mUserDataItem;
    GenericEmptyView emptyView;
    /**
     * Position of the selected country in mCountryAdapter; it is 0 until a selection happens and
     * is used to restore the spinner or list selection.
     */
    private int currentPosition = 0;
    private String mCountryCode;
    /**
     * False means the next selection must fetch categories; it is cleared whenever a different
     * position is chosen.
     */
    private boolean isRefreshed = false;
    /**
     * Annotated with the "follow" workflow key that DiscoverFragment writes; when non-null it is
     * logged as an analytic event before each new follow.
     */
    @WorkflowField("follow")
    private String fromWhere;

    public static void start(FragmentActivity act, String countryCode, ArrayList<String> countries) {
        Bundle b = new Bundle();
        b.putString(SELECTED_COUNTRY_CODE, countryCode);
        b.putStringArrayList(COUNTRY_CODES, countries);
        start(act, new PremiumCelebFragment(), b, PHONE_FRAGMENT_ID, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCountryCode = getArguments().getString(SELECTED_COUNTRY_CODE);
        final ArrayList<String> mCountries = getArguments().getStringArrayList(COUNTRY_CODES);
        // Built once with the full country list and the selected code, and shared by both the
        // spinner and the list.
        mCountryAdapter = new CountryAdapter(mBubblyActivity, R.layout.spinner_item_simple, mCountries, mCountryCode);
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_premium_celeb, container, false);
        ListView mListView = (ListView) v.findViewById(R.id.listview);
        // A layout that contains the listview marks the adapter as two-pane.
        mCountryAdapter.setTwoPane(mListView != null);
        llLayout = (LinearLayout) v.findViewById(R.id.premium_layout);
        if (mListView != null) {
            mListView.setAdapter(mCountryAdapter);
            mListView.setOnItemClickListener(listClickListener);
            // Simulates a tap on the current position so the list layout loads a country at once;
            // the listener acts only when isTwoPane() is true, and the null view is never read.
            listClickListener.onItemClick(mListView, null, currentPosition, 0);
        }
        emptyView = new GenericEmptyView(getBubblyActivity());

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Outside two-pane the spinner replaced the action bar content, so the activity's standard
        // bar is set up again on stop.
        if (!isTwoPane()) {
            mBubblyActivity.setupActionBar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = mBubblyActivity.getSupportActionBar();
        if (isTwoPane()) {
            mBubblyActivity.setTitleText(R.string.celebs);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        } else {
            // Outside two-pane the title is cleared, and each resume installs a new spinner on the
            // same adapter as the custom action bar view.
            if (mBubblyActivity instanceof HomeActivity) {
                ((HomeActivity) mBubblyActivity).setNonTopNaviActionBar();
            }
            mBubblyActivity.setTitleText("");
            View customNav = LayoutInflater.from(mBubblyActivity).inflate(R.layout.actionbar_spinner_layout, null);
            IcsSpinner mTopMenuSpinner = (IcsSpinner) customNav.findViewById(R.id.spinner_topMenu);
            mTopMenuSpinner.setAdapter(mCountryAdapter);
            mTopMenuSpinner.setOnItemSelectedListener(this);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(customNav);
            // When this selection reaches onItemSelected for an unchanged position with
            // isRefreshed set, the views are rebuilt from stored data instead of being fetched
            // again.
            mTopMenuSpinner.setSelection(currentPosition, true);
        }
    }

    private void changeViewGravity(boolean showEmptyView) {
        // Both dimensions fill the parent; the layout is centred vertically only while the
        // network-failure view is shown.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        lp.gravity = showEmptyView ? Gravity.CENTER_VERTICAL : Gravity.NO_GRAVITY;
        llLayout.setLayoutParams(lp);
    }

    private void setupCategoryList() {
        // Three or fewer categories add no category selector, though bloggers are still fetched
        // for them.
        if (mCategoryList != null && mCategoryList.size() > 3) {
            CelebCategories c = new CelebCategories(mBubblyActivity);
            c.setCategories(mCategoryList, this);
            c.updateView();
            llLayout.addView(c);
        }
    }

    private void getBloggersAsync(ArrayList<Category> categories) {
        RequestBuilder.request(new BloggersGetRequest(mCountryCode, categories))
                .parsedBy(new UsersGenericParser())
                .notifying(new GetBloggerListener())
                .within(this)
                .go();
    }

    private void setupUserList() {
        // Nothing is built until blogger items have arrived. A fresh CelebUserList replaces the
        // old one each time, so the previous view is removed first to keep them from stacking.
        if (mUserDataItem != null) {
            if (mCelebUserList != null)
                llLayout.removeView(mCelebUserList);
            mCelebUserList = new CelebUserList(mBubblyActivity);
            mCelebUserList.setOnFollowUserListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBubblyActivity != null) {
                        User user = (User) v.getTag();

                        // Analytics are logged only when the user is not yet followed; the request
                        // below is sent either way.
                        if (!user.isFollowed()) {
                            if (fromWhere != null)
                                mBubblyActivity.logAnalyticEvent(fromWhere);
                            mBubblyActivity.logAnalyticEvent("FOLLOW");
                        }

                        RequestBuilder.request(new FollowUserRequest(user))
                                .parsedBy(new UserGenericParser())
                                .notifying(new FollowUserListener())
                                .within(PremiumCelebFragment.this)
                                .go();
                    }
                }

            });
            mCelebUserList.setUsers(mUserDataItem);
            llLayout.addView(mCelebUserList);
        }
    }

    private class GetBloggerListener extends SingleObjectParseCompletedListener<ArrayList<String>> {
        GetBloggerListener() {
            super("items");
        }

        @Override
        public void onFinally(Context context) {
            dismissProcessDialog();
        }

        @Override
        public void onReceived(Context context, ArrayList<String> userDataItem) {
            mUserDataItem = userDataItem;
            setupUserList();
        }
    }

    @Override
    public void onCategoryChange(ArrayList<Category> mCategoryList) {
        getProcessDialog().setMessage(R.string.loading, true).show();
        getBloggersAsync(mCategoryList);
    }

    @Override
    public void onItemSelected(IcsAdapterView<?> parent, View view,
                               int position, long id) {
        // Example: with currentPosition 0, selecting position 2 clears the flag, so categories for
        // the new country are fetched; selecting 0 again with the flag set rebuilds from
        // mCategoryList and mUserDataItem.
        if (currentPosition != position)
            isRefreshed = false;
        currentPosition = position;
        // From here on the country code comes from the adapter position rather than the start
        // arguments.
        mCountryCode = mCountryAdapter.getItem(position);
        if (!isRefreshed) {
            isRefreshed = true;
            requestCategoryList();
        } else {
            llLayout.removeAllViews();
            changeViewGravity(false);
            setupCategoryList();
            setupUserList();
        }


    }

    private void requestCategoryList() {
        getProcessDialog().setMessage(R.string.loading, true).show();
        // Clears earlier content and resets the gravity before requesting, so a failure view from
        // an earlier attempt disappears.
        llLayout.removeAllViews();
        changeViewGravity(false);
        RequestBuilder.request(new CategoriesGetRequest(mCountryCode))
                .parsedBy(new GetCategoriesParser())
                .notifying(new CelebCategoriesListener())
                .cachePragma(CachePragma.CACHE_THEN_SERVER)
                .within(this)
                .go();

    }

    private ListView.OnItemClickListener listClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long itemId) {
            if (isTwoPane()) {
                // The list reuses the spinner's selection logic and then notifies the adapter so
                // its rows are redrawn.
                onItemSelected(null, null, position, itemId);
                ((ArrayAdapter<String>) parent.getAdapter()).notifyDataSetChanged();
            }
        }
    };

    private class CelebCategoriesListener extends SingleObjectParseCompletedListener<ArrayList<Category>> {

        CelebCategoriesListener() {
            super("items");
        }

        @Override
        public void onReceived(Context context, ArrayList<Category> categoryList) {
            mCategoryList = categoryList;
            // The category view is added first, and then bloggers for all received categories are
            // requested.
            setupCategoryList();
            getBloggersAsync(categoryList);

        }

        @Override
        public void onFinally(Context context) {
            dismissProcessDialog();
        }

        @Override
        public void onError(Context context, int httpResponse) {
            // Status 503 is only logged. Any other status replaces the content with a centred
            // network-failure view whose button calls requestCategoryList again.
            if (httpResponse == 503) {
                Logger.e(this, "Request failed: Session expired. ");
            } else {
                Logger.e(this, "Request failed with HTTP response " + httpResponse + ": reporting network error");
                OnClickListener buttonClick = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        requestCategoryList();
                    }

                };

                llLayout.removeAllViews();
                changeViewGravity(true);
                View networkFailView = emptyView.setEmtpyView(mBubblyActivity, DataContent.NETWORKFAIL, 0, "", buttonClick);
                llLayout.addView(networkFailView);
            }
        }
    }

    private class FollowUserListener extends SingleObjectParseCompletedListener<String> {

        FollowUserListener() {
            super("user");
        }

        @Override
        public void onError(Context context, int error) {
            // 556 opens the premium purchase screen and 577 shows a blocked toast, while other
            // codes reach the superclass handling.
            switch (error) {
                case 556:
                    PremiumPurchaseActivity.start(mBubblyActivity);
                    break;
                case 577:
                    Toaster.toast(R.string.action_blocked_message);
                    break;
                case 583:
                    Toaster.toastLong(R.string.purchase_without_msisdn);
                default:
                    super.onError(context, error);
                    break;
            }
        }

        @Override
        public void onReceived(Context context, String userId) {
            // Fetches the current user again with no listener. It then marks the user with the
            // returned id in the list and notifies the feed's shared action listener when one is
            // set; both steps are skipped when context is null.
            RequestBuilder.request(new UserGetRequest().setMe())
                    .parsedBy(new UserGenericParser())
                    .go();
            if (context != null) {
                if (mCelebUserList != null) {
                    mCelebUserList.update(userId);
                    if (FeedFragment.mFeedCardActionListener != null) {
                        FeedFragment.mFeedCardActionListener.onCompleteActionSuccess();
                    }
                }
            }
        }
    }

    @Override
    public void onNothingSelected(IcsAdapterView<?> parent) {
        //Do nothing
    }
}
