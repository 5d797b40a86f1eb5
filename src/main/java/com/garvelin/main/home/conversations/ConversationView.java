/*
 * Renders one conversation row: a title, a status or description line, a time stamp with an
 * optional unread badge, and either a profile image or a group icon. Both constructors run init,
 * which inflates list_item_conversation into this layout and binds the views through ButterKnife,
 * so the fields are ready before setContent is called. setContent chooses which of the two image
 * views shows and fills the text according to the conversation's status.
 * createBitmapFromLayoutWithText renders the unread count into a bitmap that setContent uses as a
 * drawable.
 */
package com.garvelin.main.home.conversations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.garvelin.R;
import com.garvelin.main.home.BadgeView;
import com.garvelin.main.home.ProfileImageView;
import com.garvelin.main.theme.theme;
import com.garvelin.model.conversations.Conversation;
import com.garvelin.model.conversations.Participant;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.utils.ContextUtils;

public class ConversationView extends LinearLayout {
    @InjectView(R.id.display_name) TextView tvDisplayName;
    @InjectView(R.id.user_name)    TextView tvUserName;
    @InjectView(R.id.time_stamp)   TextView tvTimeStamp;
    @InjectView(R.id.profile_image)   ProfileImageView rivProfileImage;
    @InjectView(R.id.profileImage)   ImageView ProfileImage;
    
    
    BadgeView mBadge;
    /**
     * Kept for createBitmapFromLayoutWithText, which inflates and themes the badge with it.
     */
    Context context;

    public ConversationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }
    
    public ConversationView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {
        int padding = (int) getResources().getDimension(R.dimen.multipane_half_padding);
        // Vertical padding is half the horizontal: a 16px dimension gives 16 left and right and 8
        // top and bottom.
        setPadding(padding, padding / 2, padding, padding / 2);

        // Keeps the inner views from taking focus, so focus and taps land on the list row itself.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        LayoutInflater.from(getContext()).inflate(R.layout.list_item_conversation, this);
        ButterKnife.inject(this);
    }
    
    public void setContent(Conversation conversation) {
        int status = conversation.getStatus();
        
        tvDisplayName.setText(conversation.getTitle());
        // here will be differentiate betwin two cases one is a group chat another is individual chat 
        if(conversation.getGroup_name() != null){
        	rivProfileImage.setVisibility(View.GONE);
        	ProfileImage.setVisibility(View.VISIBLE);
        	//dealing with group icon is there or not
        	if(conversation.getGroup_icon()==null){
        		//if null we will use our Icon 
        		ProfileImage.setVisibility(View.VISIBLE);
                rivProfileImage.setVisibility(View.GONE);
        		ProfileImage.setImageDrawable(this.getResources().getDrawable(R.drawable.group_chat));
        	}else{
        		ProfileImage.setVisibility(View.GONE);
                rivProfileImage.setVisibility(View.VISIBLE);
            	rivProfileImage.setGroupIcon(conversation.getGroup_icon());
        	}
        }else{
        	rivProfileImage.setVisibility(View.VISIBLE);
        	ProfileImage.setVisibility(View.GONE);
            // For a one-to-one chat with no first participant, the current user's images are shown
            // instead.
            Participant user = conversation.getFirstParticipant();
            if(user == null){
            	rivProfileImage.setProfileImages(ApplicationSessionStore.getCurrentUser());
            }else{
            	rivProfileImage.setProfileImages(user);
            }
        }
            
        // Statuses 0 and 2 hide the time stamp, while 1 shows the description, time and counter.
        // Any other value leaves the user-name and time-stamp views as an earlier bind left them.
        switch (status) {
            case 0:
                tvUserName.setText("Status: Pending Approval");
                tvTimeStamp.setVisibility(View.GONE);
                break;
            case 1:
                tvUserName.setText(conversation.getDescription());
                tvTimeStamp.setVisibility(View.VISIBLE);
                tvTimeStamp.setText(ContextUtils.getBetterTime(conversation.getLastUpdated()));
                //TODO convert the TextView(tvTimeStamp) into an ImageView in order to show an image and the unread message
                if (Integer.parseInt(conversation.getMessageCounter())>0){
          			Drawable d = getContext().getResources().getDrawable(R.drawable.ico_msg_clock);
        			Drawable n = new BitmapDrawable(getResources(), createBitmapFromLayoutWithText(conversation.getMessageCounter()));

        			tvTimeStamp.setCompoundDrawablesWithIntrinsicBounds(d, null, n, null);
            			
            	}else{
            		// Resetting the drawables here also clears a badge left by an earlier
            		// conversation bound to this reused view.
            		tvTimeStamp.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_msg_clock, 0, 0, 0);
            	}
                break;
            case 2:
                tvUserName.setText("Status: Rejected");
                tvTimeStamp.setVisibility(View.GONE);
                break;
            default:
                // do nothing
                break;
        }
    }
     public Bitmap createBitmapFromLayoutWithText(String Counter) {
         LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         RelativeLayout view = new RelativeLayout(context);
         mInflater.inflate(R.layout.message_counter, view, true);
    	 TextView tv = (TextView) view.findViewById(R.id.my_text);
    	 theme.setBadgeTextViewColor(tv, context);
    	 tv.setText(Counter);
    	 view.setLayoutParams(new LinearLayout.LayoutParams(
    		       LinearLayout.LayoutParams.WRAP_CONTENT,
    		       LinearLayout.LayoutParams.WRAP_CONTENT));
    	 // UNSPECIFIED lets the badge take its natural size for the text, and layout applies that
    	 // size so draw has valid bounds. The bitmap is created at exactly those dimensions, which
    	 // must be nonzero for createBitmap to succeed.
    	 view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    	 view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

    	 Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
    	 Canvas c = new Canvas(bitmap);
    	 view.draw(c);

    	 return bitmap;
    	}
}
