package com.garvelin.main.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.main.theme.theme;
import com.garvelin.utils.BitmapUtils;

/**
 * Holds one inflated view that every setEmtpyView call rewrites and returns. Anything a case does
 * not set keeps its value from the previous call. PROFILE changes only the button theme.
 */
public class GenericEmptyView {
	
	private View mEmptyView;
	
	public GenericEmptyView(Context context){	
		if(mEmptyView == null){
			// With a null parent, the root layout params of the inflated layout are ignored.
			mEmptyView = LayoutInflater.from(context).inflate(R.layout.list_item_empty_view,null);
		}		
	}
	
	public View setEmtpyView(Context context, DataContent currentDataContent, int resId, String notice, View.OnClickListener listener){
		ImageView emtpyImg = (ImageView) mEmptyView.findViewById(R.id.emptyImg);
		TextView emptyText = (TextView) mEmptyView.findViewById(R.id.emptyText);
		Button actionBtn = (Button) mEmptyView.findViewById(R.id.actionBtn);	
		theme.setEmptyViewButton(actionBtn,context);
		Bitmap bitmap;
		switch(currentDataContent){
		
		case LOADING: // if data is loading
		{
			// show progress text and hide image and button
			emtpyImg.setVisibility(View.GONE);
			emptyText.setText(R.string.loading);			
			actionBtn.setVisibility(View.GONE);		
					
		}	
			
			break;
		
		case FEED: 	// if feed is empty
		{
				// Empty view in News feed screen
				// Show empty image ( enabled ), text and button 
				
				emtpyImg.setVisibility(View.VISIBLE);					
				bitmap = BitmapUtils.decodeSampledBitmapFromResource(context,	R.drawable.empty_sad);					
				emtpyImg.setImageBitmap(bitmap);
				emptyText.setText(R.string.empty_message_feed_message1);
						
				if(listener != null)
				{
					actionBtn.setOnClickListener(listener);
					actionBtn.setVisibility(View.VISIBLE);
					actionBtn.setText(R.string.find_top_users);
				}
				else
				{
					actionBtn.setVisibility(View.GONE);
				}		
			}
	
				break;
			
		case SEARCH: //used for search and list users
		{
			// Empty view in Search Screen or list user screen
			// Show the given text, the empty image and a Search again button when a listener is given
					
			if(resId != 0)
				emptyText.setText(resId);
			// notice must not be null here. A non-empty notice replaces the text set from resId.
			if(notice.length() > 0)
				emptyText.setText(notice);
						
			// Without a listener the button is hidden, so a click handler from an earlier call is
			// never reachable.
			if(listener != null)
			{
				actionBtn.setOnClickListener(listener);
				actionBtn.setVisibility(View.VISIBLE);
				actionBtn.setText(R.string.search_again);
			}
			else
			{
				actionBtn.setVisibility(View.GONE);
			}
			
			emtpyImg.setVisibility(View.VISIBLE);
					
			bitmap = BitmapUtils.decodeSampledBitmapFromResource(context,R.drawable.empty_sad);						
			emtpyImg.setImageBitmap(bitmap);
		}
			break;
			
		case FINDFRIENDS:
		{
			// Show the given text, the empty image and a Connect button when a listener is given
					
			if(resId != 0)
				emptyText.setText(resId);
			if(notice.length() > 0)
				emptyText.setText(notice);
						
			if(listener != null)
			{
				actionBtn.setOnClickListener(listener);
				actionBtn.setVisibility(View.VISIBLE);
				actionBtn.setText(R.string.connect);
			}
			else
			{
				actionBtn.setVisibility(View.GONE);
			}
			
			emtpyImg.setVisibility(View.VISIBLE);
					
			bitmap = BitmapUtils.decodeSampledBitmapFromResource(context,R.drawable.empty_sad);						
			emtpyImg.setImageBitmap(bitmap);
		}
			break;
		
		case ACTIVITY://present in activity screen
		{
			// show empty image and record button
			emtpyImg.setVisibility(View.VISIBLE);	
			bitmap = BitmapUtils.decodeSampledBitmapFromResource(context,	R.drawable.empty_sad);			
			emtpyImg.setImageBitmap(bitmap);
			emptyText.setText(R.string.empty_message_activity_message);
			if(listener != null)
			{
				actionBtn.setOnClickListener(listener);
				actionBtn.setVisibility(View.VISIBLE);
				actionBtn.setText(R.string.record_post);
			}
			else
			{
				actionBtn.setVisibility(View.GONE);
			}		
		}
		break;
		
		case PROFILE: //present in profile screen
			
		break;
		
		case NETWORKFAIL:
		{
			emtpyImg.setVisibility(View.VISIBLE);	
			// Uses a different image from the other cases. The bitmap is decoded again on every
			// call.
			bitmap = BitmapUtils.decodeSampledBitmapFromResource(context,	R.drawable.empty_fish);			
			emtpyImg.setImageBitmap(bitmap);
			emptyText.setText(R.string.network_error);
			if(listener != null)
			{
				actionBtn.setOnClickListener(listener);
				actionBtn.setVisibility(View.VISIBLE);
				actionBtn.setText(R.string.refresh);
			}
			else
			{
				actionBtn.setVisibility(View.GONE);
			}		
		}
		break;
		
		default:
			break;		
		}		
		
		return mEmptyView;
	}
}
