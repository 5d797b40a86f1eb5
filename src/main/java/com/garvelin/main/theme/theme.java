/*
 * Applies per-group branding to the app's screens. When the current user belongs to a closed
 * group, action bars, badges, buttons, switches and backgrounds are recolored with values from the
 * session's current university, falling back to the user's own values and then to fixed defaults.
 * Otherwise most helpers leave views alone or use the app's stock orange resources. Most helpers
 * branch on getCloseGroup, which reads the current user from ApplicationSessionStore on each call,
 * so results follow whatever the session holds at that moment. Remote icons and record-button
 * images pass through drawableFromUrl, which reads a file from the image cache directory or first
 * downloads it there through AsyncDownload and DownloadImage.
 */
package com.garvelin.main.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.garvelin.R;
import com.garvelin.components.playbutton.MyTwoSidedSwitch;
import com.garvelin.components.playbutton.PlayButtonView;
import com.garvelin.components.playbutton.PlayButtonView2;
import com.garvelin.components.playbutton.ProgressType;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyPreferenceActivity;
import com.garvelin.main.home.BadgeView;
import com.garvelin.main.home.discover.university.UniversityActivity;
import com.garvelin.main.record.RecordVoiceActivity;
import com.garvelin.model.cug.University;
import com.garvelin.model.user.User;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.FileUtils;
import com.garvelin.utils.NuImageDownloadManager;
import com.garvelin.utils.Utils;
import com.garvelin.utils.bubblebutton.BubbleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class theme {
	static Context activeContext;
	/**
	 * Colors the preference screen's action bar and stacked tab bar and sets the university logo
	 * as its icon. For users outside a closed group it does nothing beyond storing the context.
	 */
	public static void setTheme(BubblyPreferenceActivity activity){
		// Kept so later theme work can reach the application context. Only this overload sets it.
		activeContext = activity.getApplicationContext();
		ActionBar actionBar = activity.getSupportActionBar();
		if(getCloseGroup()==true){
			// The stacked bar takes the tab color and the main bar takes the action bar color.
			// Both getters end in a default, so neither is null, but Color.parseColor throws
			// IllegalArgumentException on a malformed stored color string.
			actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor(theme.getTabColor()))); 
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(getActionBarColor())));
			// Any failure fetching or decoding the logo is swallowed here, so the bar keeps its
			// new colors even when the icon can't be loaded.
			try{University university=ApplicationSessionStore.getCurrentUniversity();
			if(university!=null){
				 Drawable drawable=theme.drawableFromUrl(university.getActionBarLogo_size());
				 actionBar.setIcon(drawable);  
			 }
			}catch(Exception e){}
		
		}
		
		
	}
	public static void setTextViewTextColorActionBarColor(TextView textView){
		if(getCloseGroup()==true){
			textView.setTextColor(Color.parseColor(theme.getActionBarColor()));
		
		}
	}
	public static void setInviteButton(TextView inviteButton){
		if(getCloseGroup()==true){
			inviteButton.setBackgroundColor(Color.parseColor(theme.getActionBarColor()));
		
		}
		
	}
	/**
	 * Returns the current university's short name if set, otherwise the user's, otherwise an empty
	 * string, so the result is never null.
	 */
	public static String getShotUniversityName(){
		University university=ApplicationSessionStore.getCurrentUniversity();
		/*
		 * Get Name from user if current university name not present
		 */
		String shot_name_uni = "";
		if(university != null && university.getShot_name_uni()!=null){
			shot_name_uni=university.getShot_name_uni();
		}
		else{
			
				User user = ApplicationSessionStore.getCurrentUser();
				if(user!=null && user.getShot_name_uni()!= null )
					shot_name_uni = user.getShot_name_uni();
		}
		
		return shot_name_uni;
	}
	
	/**
	 * Only page 0 gets a title here: a fixed English string in a closed group, else the localized
	 * near_me resource. Any other page number leaves the title unchanged.
	 */
	public static void setTitle(BubblyActivity mBubblyActivity,int page){
		switch(page){
		case 0:
			 if (theme.getCloseGroup() == true) {
				 mBubblyActivity.setTitleText("Members near me");
			 }
			 else{
				 mBubblyActivity.setTitleText(R.string.near_me);
			 }
		}
	
		
	}
	/**
	 * In a closed group the switch buttons are drawn in the action bar color on white, and
	 * playback progress is tinted with the tab color.
	 */
	public static void TwoSidedSwitch(MyTwoSidedSwitch mSlider){
		if (theme.getCloseGroup() == true) {
			mSlider.setButtonColor(Color.parseColor(theme.getActionBarColor()),Color.WHITE);
			mSlider.setProgressType(ProgressType.PLAYBACK,Color.parseColor(theme.getTabColor()));
		}
	}
	
	/**
	 * This isn't gated by getCloseGroup: it always overwrites the message and blanks the country
	 * label. The view must contain both ids, or the cast result is null and setText throws.
	 */
	public static void setConversationMsg(View view){
		TextView textView = (TextView)view.findViewById(R.id.conversation_msg);
		textView.setText("Click on the + sign to start a private or group chat with your friends.");
		TextView textView1 = (TextView)view.findViewById(R.id.conversation_country);
		textView1.setText("");
	}
	
	static String getUniversityName(){
		University university=ApplicationSessionStore.getCurrentUniversity();
		/*
		 * Get Name from user if current university name not present
		 */
		String university_name = "";
		if(university != null && university.getUniversity_name()!=null){
			university_name=university.getUniversity_name();
		}
		else{
			
				User user = ApplicationSessionStore.getCurrentUser();
				if(user!=null && user.getUniversity_name()!= null )
					university_name = user.getUniversity_name();
		}
		
		return university_name;
	}
	/**
	 * Uses the same university-then-user fallback as getUniversityName, but ends in a fixed color
	 * string. Callers can therefore pass the result straight to Color.parseColor without a null
	 * check.
	 */
	static String getActionBarColor(){
		University university=ApplicationSessionStore.getCurrentUniversity();
		/*
		 * Get color from user if current university color not present
		 */
		String actionBarColor = "#d3560c";
		if(university != null && university.getActionBarColor()!=null)
		{
			actionBarColor=university.getActionBarColor();
		}
		else{
			
				User user = ApplicationSessionStore.getCurrentUser();
				if(user!=null && user.getActionBarColor()!= null )
				actionBarColor = user.getActionBarColor();
		}
		
		
		return actionBarColor;
		
	}
	/**
	 * Unlike the color getters this has no default, so it returns null when neither the university
	 * nor the user has a splash.
	 */
	static String getSplash(){
		University university=ApplicationSessionStore.getCurrentUniversity();
		/*
		 * Get splash from user if current university splash not present
		 */
		String splash = null;
		if(university != null && university.getSplash()!=null)
		{
			splash=university.getSplash();
		}
		else{
			
				User user = ApplicationSessionStore.getCurrentUser();
				if(user!=null && user.getSplash()!= null )
					splash = user.getSplash();
		}
		
		
		return splash;
		
	}
	/**
	 * Never returns null. A university without a tab color falls through to the user, and a
	 * missing user value yields "#000000", so the one default covers both cases.
	 */
	static String getTabColor(){
		University university=ApplicationSessionStore.getCurrentUniversity();		
		String tabColor = null;
		if(university != null && university.getTabColor()!=null)
			tabColor=university.getTabColor();
		else{
			User user = ApplicationSessionStore.getCurrentUser();	
			if(user != null && user.getTabColor()!= null )
				tabColor = user.getTabColor();
			else
				tabColor ="#000000";
		}
		return tabColor;
		
	}
	
	 /**
	  * Closed-group badges take the action bar color; all others take R.color.orange.
	  */
	 public static void setBadgeColor(BadgeView badgeView,Context context){
		 if(theme.getCloseGroup()==true ){			
			 badgeView.setBadgeBackgroundColor(Color.parseColor(theme.getActionBarColor()));			
			}
		 else{
			 badgeView.setBadgeBackgroundColor(context.getResources().getColor(R.color.orange));	
		 }
	 }
	 /**
	  * View.setBackground exists only from API 16 (JELLY_BEAN), so older devices go through the
	  * deprecated setBackgroundDrawable. A fresh oval is built on each call, so views never share
	  * one GradientDrawable.
	  */
	 public static void setBadgeTextViewColor(TextView convMessagesCount,Context activity){
		 int sdk = android.os.Build.VERSION.SDK_INT;
		 if(theme.getCloseGroup()==true ){
			 GradientDrawable shape = new GradientDrawable();
			 shape.setColor(Color.parseColor(theme.getActionBarColor()));
			 shape.setShape(GradientDrawable.OVAL);
			
			 if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				    convMessagesCount.setBackgroundDrawable( shape );
				} else {
				    convMessagesCount.setBackground( shape );
				}
			} 
		 else{
			 if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				    convMessagesCount.setBackgroundDrawable( activity.getResources().getDrawable(R.drawable.circle) );
				} else {
				    convMessagesCount.setBackground( activity.getResources().getDrawable(R.drawable.circle) );
				}
			
		 }
	 }
	 
	 
	 /**
	  * Shows one university info page in the view's WebView, chosen by i: 1 about, 2 management, 3
	  * event, 4 contact. Any other i still configures the WebView but loads nothing.
	  */
	 public static void setUniversityText(View view ,int i){
		 final University  currentUniversity=ApplicationSessionStore.getCurrentUniversity();
		 final WebView webView = (WebView)view.findViewById(R.id.webview);
	
			 webView.setWebViewClient(new MyWebViewClient());

			 webView.getSettings().setLoadsImagesAutomatically(true);
			 webView.getSettings().setJavaScriptEnabled(true);
			 webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			 webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			 // The back key walks the WebView's history first. Returning false when there is no
			 // history lets the activity handle back as usual.
			 webView.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
							webView.goBack();
							return true;
						}
						return false;
	        	
					}
				});
			 // The single | evaluates all four checks, and the negated OR means a page loads only
			 // when about, management, event and contact are all non-empty. For example, a
			 // university with an empty event field loads nothing even for i = 1.
			 if(currentUniversity!=null && !( Utils.isNullOrEmpty(currentUniversity.getAbout())
					 |  Utils.isNullOrEmpty(currentUniversity.getManagement()) 
					 | Utils.isNullOrEmpty(currentUniversity.getEvent()) 
					 |  Utils.isNullOrEmpty(currentUniversity.getContact()) ) 
				 && theme.getCloseGroup()==true){
				 switch(i){
				 case 1:
					 // Each field may hold a URL or inline HTML. A valid URL is loaded as a page;
					 // anything else is rendered as an HTML string, with about:blank as its
					 // history entry.
					 if(URLUtil.isValidUrl(currentUniversity.getAbout())){
						 webView.loadUrl(currentUniversity.getAbout());
					
					 }
					 else{
						webView.loadDataWithBaseURL(null, currentUniversity.getAbout(), "text/html",
						 "UTF-8","about:blank");
						
					 }
				
					 break;
				 case 2:
					 if(URLUtil.isValidUrl(currentUniversity.getManagement())){
						 webView.loadUrl(currentUniversity.getManagement());
					
					 }
					 else{
						webView.loadDataWithBaseURL(null, currentUniversity.getManagement(), "text/html",
						 "UTF-8","about:blank");
						
					 }
				
					 break;
				 case 3:
					 if(URLUtil.isValidUrl(currentUniversity.getEvent())){
						 webView.loadUrl(currentUniversity.getEvent());
					
					 }
					 else{
						webView.loadDataWithBaseURL(null, currentUniversity.getEvent(), "text/html",
						 "UTF-8","about:blank");
						
					 }
				
					 break;
				 case 4:
					 if(URLUtil.isValidUrl(currentUniversity.getContact())){
						 webView.loadUrl(currentUniversity.getContact());
						 
					 }
					 else{
						webView.loadDataWithBaseURL(null, currentUniversity.getContact(), "text/html",
						 "UTF-8","about:blank");
						
					 }
				
					 break;
				 }
				
			 
			 }
		
	 }
	 
	 /**
	  * Keeps navigation inside the WebView: each clicked URL is loaded into the same view, and
	  * returning true stops the system from opening another app for it.
	  */
	 static class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    view.loadUrl(url);
		 	return true;
		 }

	     @Override
		 public void onPageFinished(WebView view, String url) {
		}
	
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		@Override
	        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
	            // Keeps the default WebViewClient behavior, which cancels the load when an SSL
	            // error occurs.
	            super.onReceivedSslError(view, handler, error);
	        }
		}
	//set theme for all bubbly activity
	 public static void setTheme(BubblyActivity activity){
		 
		// The action bar is fetched only inside the closed-group branch, so for other users
		// getSupportActionBar is never called.
		if(theme.getCloseGroup()==true ){ 
			 final ActionBar actionBar = activity.getSupportActionBar();
			 actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor(theme.getTabColor()))); 
			 actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(theme.getActionBarColor())));
			 try{University university=ApplicationSessionStore.getCurrentUniversity();
			 if(university!=null){
				 Drawable drawable=theme.drawableFromUrl(university.getActionBarLogo_size());
				 actionBar.setIcon(drawable);  
			 }
			 }catch(Exception e){}
				
		}
		 if(activity instanceof RecordVoiceActivity){
		 }
			  
		
	 }
	
	 /**
	  * Hides the voice item, the voice post view and both toggle buttons in a closed group. The
	  * switch on getCloseGroupId has only a default branch, so every id takes it. setBottom(10)
	  * moves the view's bottom edge to 10 px before it is invalidated and hidden.
	  */
	 public static void setVoicePost(final View item_voice,final ToggleButton yourButton,final ToggleButton wallButton,final View voicepost){
		 if(theme.getCloseGroup()==true){
			 switch(theme.getCloseGroupId()){
			
			default:
				 item_voice.setBottom(10);
				 item_voice.invalidate();
				 item_voice.setVisibility(View.GONE);
		    	 voicepost.setVisibility(View.GONE);
		    	 yourButton.setVisibility(View.GONE);
		    	 wallButton.setVisibility(View.GONE); 
			}
		}
	 }
	 /**
	  * This single-view overload only hides the given view, and only in a closed group.
	  */
	 public static void setVoicePost(final View att){
		 if(theme.getCloseGroup()==true){			 
		    	 att.setVisibility(View.GONE);
		    	
		}
	 }
	 /**
	  * Builds an oval in the action bar color with an intrinsic size of 115 by 115 pixels. As a
	  * background it is still stretched to the view's bounds.
	  */
	 public static void setFeedBackRingColor(View view,Context context){
		 if(theme.getCloseGroup()==true){
			 GradientDrawable shape = new GradientDrawable();
			 shape.setColor(Color.parseColor(theme.getActionBarColor()));
			 shape.setShape(GradientDrawable.OVAL);
			 shape.setSize(115, 115);
			 if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				    view.setBackgroundDrawable( shape );
				} else {
				    view.setBackground( shape );
				}
		 }
	 }
	
	 /**
	  * Reads closed-group membership from the user's close_group string. A missing user, a null
	  * value or "0" gives false; any other integer, such as "3", gives true. Non-numeric text
	  * makes Integer.parseInt throw NumberFormatException out to every caller.
	  */
	 public static boolean getCloseGroup(){
		 User user =ApplicationSessionStore.getCurrentUser();
		 if(user!=null && user.getClose_group()!= null ){
			int value = Integer.parseInt(user.getClose_group());
			if(value!=0){
				return true;
			}
		 }
		return false;
	}
	/**
	 * Parses the same value as getCloseGroup but returns the number itself, so "7" gives 7. It
	 * returns -1 when there is no user, no value or a value of 0.
	 */
	public static int getCloseGroupId(){
		 User user =ApplicationSessionStore.getCurrentUser();
		 if(user!=null && user.getClose_group()!= null ){
			int value = Integer.parseInt(user.getClose_group());
			if(value!=0){
				return value;
			}
		 }
		return -1;
	}
	 /**
	  * Replaces the record buttons' images with the university's mike-up, mike-down and pencil
	  * images only when all three URLs are present. The single & evaluates every check.
	  */
	 public static void setRecordButton(BubbleButton yourbutton,BubbleButton wallbutton){
		 if(getCloseGroup()==true){
			 University university = ApplicationSessionStore.getCurrentUniversity();
			 if(university!=null){
			
				 String imgString_mike_up =university.getMike_up_size();
				 String imgTextPost_mike_up=university.getPencil_size();
				 String imgString_mike_down=university.getMike_down_size();
				 if(imgString_mike_up!=null & imgTextPost_mike_up !=null & imgString_mike_down !=null){
					 try {
						 Drawable mikeUp = drawableFromUrl(imgString_mike_up);
						 Drawable mikeDown = drawableFromUrl(imgString_mike_down);
						 // Mike-down is fetched a second time so each button gets its own Drawable
						 // object. A Drawable holds one callback, so one object shared between two
						 // views is redrawn only for the last owner. This second call usually
						 // reads the file the first call cached.
						 Drawable wallMikeDown = drawableFromUrl(imgString_mike_down);
						 Drawable pencil = drawableFromUrl(imgTextPost_mike_up);
						 // An image that can't be had or decoded keeps both buttons' defaults too.
						 if (mikeUp != null && mikeDown != null && wallMikeDown != null && pencil != null) {
							 yourbutton.setSlideThumb(mikeUp);
							 yourbutton.setSlideTrack(mikeDown);
							 wallbutton.setSlideTrack(wallMikeDown);
							 wallbutton.setSlideThumb(pencil);
						 }
					} catch (IOException e) {
						e.printStackTrace();
					}
				
				 }
			 }
			
		 }
	 }
	 public static void setupDiscoverPage(View v) {
		 if(getCloseGroup()==true){
		 }
	 }
	 /**
	  * In a closed group, the splash from getSplash goes into cug_logo, the engage badge is given
	  * its drawable, and the background takes the action bar color. Otherwise a fixed background
	  * color and the stock splash drawable are used, and the engage view is hidden.
	  */
	 public static void setSplashScreen(View activity){
		 if(getCloseGroup()==true){
			 NuImageDownloadManager.setImage(getSplash(), (ImageView) activity.findViewById(R.id.cug_logo), 0,
	                    NuImageDownloadManager.Transform.NONE);
			 activity.findViewById(R.id.bubbly_engage).setBackgroundResource(R.drawable.bubblyengage);
			 if(getActionBarColor()!=null){
				 activity.setBackgroundColor(Color.parseColor(getActionBarColor()));
			 }
		 }
		 else{
			 activity.setBackgroundColor(Color.parseColor("#f16d20"));
			 activity.findViewById(R.id.cug_logo).setBackgroundResource(R.drawable.bubbly_splash);
			 activity.findViewById(R.id.bubbly_engage).setVisibility(View.GONE);
		 }
		 activity.invalidate();
	 }
	 /**
	  * A closed group shows the university name. Others format top_user_country with the localized
	  * name of the country code from ContextUtils.
	  */
	 public static void setTopUserText(final TextView v,final Context context){
		 if(getCloseGroup()==true){			
			 v.setText(getUniversityName());
		 }
		 else{
			 String countryCode = ContextUtils.getCountryCode();
			 v.setText(context.getResources().getString(R.string.top_user_country, Utils.getLocalizedCountry(countryCode)));
		 }
		 
	 }
	 /**
	  * In a closed group the header is retitled, and the second view becomes an "About <university
	  * name>" link that starts UniversityActivity. Outside one, both views are left unchanged.
	  */
	 public static void setDiscoverCeleb(final TextView nmHeader,final TextView v,final Context context){
		 if(getCloseGroup()==true){	
			 nmHeader.setText("Members near me");
			 v.setText("About "+getUniversityName());
		   	 v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					UniversityActivity.start(context);
				}
			});
		 }
	 }
	 
	 
	 public static void setPlayButton(PlayButtonView2 v){
		 if(getCloseGroup()==true){	
			 v.setProgressType(ProgressType.PLAYBACK, Color.parseColor(getActionBarColor()));
		 }
		else{
			v.setProgressType(ProgressType.PLAYBACK, v.getContext().getResources().getColor(R.color.orange));
		}
	 }
	 /**
	  * In a closed group this overload tints progress with semi-transparent black ("#90000000",
	  * alpha 0x90) rather than the action bar color.
	  */
	 public static void setPlayButton(PlayButtonView v){
		 if(getCloseGroup()==true){	
			 v.setProgressType(ProgressType.PLAYBACK, Color.parseColor("#90000000"));
		 }
		else{
			v.setProgressType(ProgressType.PLAYBACK, v.getContext().getResources().getColor(R.color.orange));
		}
	 }
	 public static void setPlayButton(final PlayButtonView ivPlayPauseButton,final Context context){
		 if(getCloseGroup()==true){	 
			 ivPlayPauseButton.setButtonColor(Color.parseColor(theme.getActionBarColor()),Color.WHITE);
		}
		else{
			ivPlayPauseButton.setButtonColor(context.getResources().getColor(R.color.orange),Color.WHITE);
			
		}
	 }
	 /**
	  * Returns the error color: the university's value, then the user's, then "#000000", so it is
	  * never null.
	  */
	 static String getErrorCode(){
		 University university=ApplicationSessionStore.getCurrentUniversity();
		 String error_color = "#000000";
		 if(university != null && university.getError_color()!=null ){
			 error_color=university.getError_color();
			 }
		 else{
				User user = ApplicationSessionStore.getCurrentUser();	
				if(user!= null && user.getError_color()!= null )
					error_color = user.getError_color();
			}
			return error_color;
	 }
	 /**
	  * While pressed the button shows the error color, otherwise semi-transparent black.
	  * StateListDrawable picks the first state set that matches, and these two sets exclude each
	  * other, so their order doesn't change the result.
	  */
	 public static void setEmptyViewButton(final Button view,final Context context){
		 if(getCloseGroup()==true){	 
			 StateListDrawable states = new StateListDrawable();
			 int yourBackgroundColor = Color.parseColor(getErrorCode());
			 int blackBackgroundColor = Color.parseColor("#90000000");
			 states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(yourBackgroundColor));
			 states.addState(new int[] { -android.R.attr.state_pressed }, new ColorDrawable(blackBackgroundColor));
			 if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				    view.setBackgroundDrawable( states );
				} else {
				    view.setBackground( states);
				}
		}
	 }
	 /**
	  * Colors category tiles: i true uses the tab color and i false uses the action bar color, and
	  * both turn semi-transparent black while pressed. Outside a closed group the orange and
	  * light-orange resource drawables are used instead. Always returns 0.
	  */
	 public static int setCategoryBackground(final boolean i,final View v,final Context context){
		 int sdk = android.os.Build.VERSION.SDK_INT;
		 StateListDrawable states = null;
		 StateListDrawable state = null;
		 // Both state lists are built only in a closed group and stay null otherwise. The branches
		 // below read them only under the same getCloseGroup check.
		 if(theme.getCloseGroup()==true){
			 states = new StateListDrawable();
			int actionBarColor = Color.parseColor(getActionBarColor());
			int pressedOverlayColor = Color.parseColor("#90000000");
			
			states.addState(new int[] { -android.R.attr.state_pressed }, new ColorDrawable(actionBarColor));
			states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressedOverlayColor));
			 state = new StateListDrawable();
			int tabColor = Color.parseColor(getTabColor());
			state.addState(new int[] { -android.R.attr.state_pressed }, new ColorDrawable(tabColor));
			state.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressedOverlayColor));
			
		}
		 if(i){
			
			 if(theme.getCloseGroup()==true){
				
				 if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					    v.setBackgroundDrawable( state );
					} else {
					    v.setBackground( state );
					}
			 }
			 else{
				
				
				 if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					    v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.discover_item_background_orange));
					} else {
					    v.setBackground(context.getResources().getDrawable(R.drawable.discover_item_background_orange));
					}
				
			 }
				
		 }		 
		 else{
			
			 if(theme.getCloseGroup()==true){		
				
				 if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					    v.setBackgroundDrawable( states );
					} else {
					    v.setBackground( states );
					}
			 }
			 else{
				
				
				 if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					    v.setBackgroundDrawable( context.getResources().getDrawable(R.drawable.discover_item_background_lt_orange));
					} else {
					    v.setBackground(context.getResources().getDrawable(R.drawable.discover_item_background_lt_orange));
					}
				
			 }
		 }
		
		 return 0;
	 }

	/**
	 * Runs DownloadImage on AsyncTask's background thread. drawableFromUrl waits for its Boolean
	 * through get().
	 */
	public static class AsyncDownload extends AsyncTask<Void,Void,Boolean>{

         String url;
         
         public AsyncDownload(String url)
         {
               this.url = url;
         }
         @Override
         protected Boolean doInBackground(Void... params) {
               return DownloadImage(url);
         }

         @Override
         protected void onPostExecute(Boolean result) {
               super.onPostExecute(result);
         }
         
   }
	/**
	 * Downloads remoteURL, decodes it to a Bitmap and saves it as PNG in the image cache
	 * directory, at the same path drawableFromUrl looks up. Any failure opening, reading or
	 * decoding returns false; decodeStream gives null for undecodable data, and setDensity then
	 * throws. A failed file write is only logged and still returns true, so drawableFromUrl also
	 * checks file.exists().
	 */
	public static boolean DownloadImage(String remoteURL){
         String push = FileUtils.getImageCacheDir()+"/"+FileUtils.getFileName(remoteURL);
         HttpURLConnection connection = null;
         InputStream inputStream = null;
         try {
				// Open a connection to that URL.
				URL url=new URL(remoteURL);
				connection = (HttpURLConnection) url.openConnection();
			    connection.connect();
			    inputStream = connection.getInputStream();
			    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			    // DENSITY_NONE marks the bitmap as having no density, so it is drawn without
			    // density scaling.
			    bitmap.setDensity(Bitmap.DENSITY_NONE);
			    FileOutputStream out = null;
			    try {
			    	  out = new FileOutputStream(push);
			         // PNG is a lossless format, the compression factor (100) is ignored
			         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			    } catch (Exception e) {
			        e.printStackTrace();
			    } finally {
			           try{
			               if (out != null){
			                   out.close();
			               }
			           } catch(IOException e){
			               e.printStackTrace();
			           }
			    }
			    Log.d("theme", "Download->"+push);
				return true;
			} catch (Exception e) {
				return false;
			} finally {
				// These closes run on success and on failure alike, so the stream and connection
				// are released either way.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
}
	/**
	 * Returns the image for a URL, using a copy in the image cache directory when one exists. The
	 * cache file name comes from FileUtils.getFileName(url), so two URLs that map to the same name
	 * share one file. Returns null when the download fails, the cached file can't be decoded, or
	 * any step throws.
	 */
	public static Drawable drawableFromUrl(String url) throws IOException {
		String push = FileUtils.getImageCacheDir()+"/"+FileUtils.getFileName(url);
		File file = new File(push);
		Bitmap bitmap = null;
		BitmapDrawable bitmapDrawable=null;
		// A cached file that can't be decoded returns null without a new download, and the file is
		// left in place.
		if (file.exists()) {
			BitmapFactory.Options bmOptions;
			bmOptions = new BitmapFactory.Options();
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),bmOptions);
			if (bitmap == null) {
				return bitmapDrawable;
			}
			bitmap.setDensity(Bitmap.DENSITY_NONE);
			Log.d("theme", "Fetch->"+push);
			return new BitmapDrawable(bitmap);
		} else {
			try{
			// get() blocks the calling thread until the background download finishes. An exception
			// from it, or from decoding, is swallowed, and null is returned.
			boolean status = new AsyncDownload(url).execute().get();
			if(status && file.exists()){
				BitmapFactory.Options bmOptions;
				bmOptions = new BitmapFactory.Options();
				// If the saved file can't be decoded, decodeFile gives null, setDensity throws,
				// and the catch below turns that into a null result.
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),bmOptions);
				bitmap.setDensity(Bitmap.DENSITY_NONE);
				Log.d("theme", "Fetch->"+push);
				return new BitmapDrawable(bitmap);
			}
			}catch(Exception e){}
			return bitmapDrawable;
		}
	}


	
}
