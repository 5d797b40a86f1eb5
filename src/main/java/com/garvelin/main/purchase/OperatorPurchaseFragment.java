/*
 * Shows a paywall for one Product passed in the fragment arguments and sends the user down one of
 * three purchase paths. start stores the product, onCreate reads it back, and onCreateView binds
 * the views, prepares the list adapter and spinner dialog, wires the click handlers, then calls
 * updateStatus. For the "app_sub" product, updateStatus reports how many days remain before the
 * stored subscription expires. For an IVR_SC of "MO", it requests a pack list for the SIM operator
 * and country, and SubscriberParser fills that into parallel lists behind the list view. Otherwise
 * it shows the product description and the mobile number entry.
 */
package com.garvelin.main.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.garvelin.R;
import com.garvelin.api.purchase.SendSMSActivity;
import com.garvelin.api.purchase.SubscriberRequest;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.operator.MobileNumberEntry;
import com.garvelin.main.operator.MobileNumberValidationFragment;
import com.garvelin.main.operator.OperatorUtils;
import com.garvelin.model.shared.Product;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.net.BaseJSONParserImpl;
import com.garvelin.net.RequestBuilder;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Logger;
import com.garvelin.utils.NuImageDownloadManager;
import com.garvelin.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperatorPurchaseFragment extends BubblyFragment {

	@InjectView(R.id.payWallHeader)
	ImageView mImageView;
	@InjectView(R.id.paywall_subscription)
	TextView mPaySubscription;
	@InjectView(R.id.mobile_number_paywall)
	MobileNumberEntry mMobileNumber;
	@InjectView(R.id.statusTextView)
	TextView mSubStatusView;

	@InjectView(R.id.subscribe)
	Button subscribe;
	@InjectView(R.id.lv)
	ListView lv;
	ProgressDialog progressBar;
	/**
	 * These four lists are parallel, so index i in each belongs to the same pack. list1 holds the
	 * labels that itemsAdapter displays, and the click handler uses one list position to read the
	 * matching confirmation text, short code and subscription message.
	 */
	ArrayList<String> list1 = new ArrayList<String>();
	ArrayList<String> msg = new ArrayList<String>();
	ArrayList<String> shortcodeis = new ArrayList<String>();
	ArrayList<String> subscribemsgis = new ArrayList<String>();
	ArrayAdapter<String> itemsAdapter;
	String msgstring;
	String shtcode;
	String subscribemsg;
	String packz;
	String opcode;
	String countrycode;
	String ivr_sc;
	private Product product;
	/**
	 * The product is stored under the "product" key, and onCreate reads it back under that same
	 * key, so the two must stay in step.
	 */
	public static void start(BubblyActivity act, Product product) {
		Bundle args = new Bundle();
		args.putSerializable("product", product);
		start(act, new OperatorPurchaseFragment(), args, PHONE_FRAGMENT_ID,
				false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This relies on the arguments set by start, because every later step in view creation and
		// updateStatus dereferences product.
		product = (Product) getArguments().getSerializable("product");
		Logger.d(this, "Paywall for " + product);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The inherited dismissProcessDialog is posted to the activity's UI thread each time the
		// fragment attaches.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProcessDialog();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View layout = inflater.inflate(R.layout.operator_paywall, container,
				false);
		// Injection has to come before any of the bound fields below are touched.
		ButterKnife.inject(this, layout);
		String imageUrl = product.getImageUrl();
		Logger.d(this, "Url for image:" + imageUrl);

		// With a null or empty URL, the header image keeps whatever visibility the layout gives
		// it.
		if (!Utils.isNullOrEmpty(imageUrl)) {
			NuImageDownloadManager.setImage(imageUrl, mImageView, 0, NuImageDownloadManager.Transform.NONE);
			mImageView.setVisibility(View.VISIBLE);
		}
		
		// Shown only in the "MO" branch of updateStatus; SubscriberParser dismisses it once the
		// pack list arrives.
		progressBar = new ProgressDialog(getActivity());
        progressBar.setCancelable(true);
        progressBar.setMessage("Please wait...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        
        // ivr_sc picks the branch in updateStatus, and opcode and countrycode are read here
        // because the "MO" branch sends them in its SubscriberRequest.
        ivr_sc = product.getIVR_SC();
        
		 opcode = ContextUtils.getSimOperator();
		 countrycode = ContextUtils.getCountryCode();
		 
		 // The adapter wraps list1 itself, so labels that SubscriberParser appends appear once the
		 // adapter is set on lv.
		 itemsAdapter = new ArrayAdapter<String>(getActivity(),
	        			android.R.layout.simple_list_item_1, list1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				 // position is final so the dialog callbacks read the same pack's entries from
				 // msg, subscribemsgis and shortcodeis that were tapped.
				 AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
				 alertDialog.setTitle("Confirm..");
				 alertDialog.setMessage(msg.get(position));
				 alertDialog.setIcon(R.drawable.send_sticker_pressed);
				 
				 // Setting Positive "Yes" Button
				 alertDialog.setPositiveButton("YA", new DialogInterface.OnClickListener() {
				     public void onClick(DialogInterface dialog,int which) {
				    	 // Confirming hands the pack's subscription text and short code to
				    	 // SendSMSActivity under the keys "message" and "shortcodeis". It then
				    	 // finishes the host activity, so going back from there does not land on
				    	 // this paywall.
				    	 Intent myIntent = new Intent(getActivity(), SendSMSActivity.class);
				         myIntent.putExtra("message",subscribemsgis.get(position));
				         myIntent.putExtra("shortcodeis",shortcodeis.get(position));
				         startActivity(myIntent);
				         getActivity().finish();
				         
				     }
				 });
				 // Setting Negative "NO" Button
				 alertDialog.setNegativeButton("TIDAK", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            dialog.cancel();
				            }
				 });
				 // Showing Alert Message
				 alertDialog.show();
            }
		});
		
		mBubblyActivity.setTitleText(product.getTitle());
		mMobileNumber.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A verified number buys straight away. Otherwise the validation screen opens,
				// pre-filled with the number currently entered.
				if (mMobileNumber.isVerifiedNumber()) {
					OperatorUtils.purchase(OperatorPurchaseFragment.this, product);
				} else {
					MobileNumberValidationFragment.start(mBubblyActivity, product,
							mMobileNumber.getNumber());
				}				
			}
		});
		updateStatus();
		return layout;
	}

	protected void updateStatus() {
		
        // expires stays 0 when the stored date is null, empty or "EXPIRED", and 0 falls into the
        // expired branch. For example, 10 days gives red plural text with the number entry hidden,
        // 14 or more gives green text, and 0 or a negative count shows the expired text with the
        // number entry visible.
        if ("app_sub".equals(product.getProductId())) {
                String pExpireDate = ApplicationSessionStore.getSubscriptionExpireDate();
                int expires = 0;                 
                if ((pExpireDate != null) && (!pExpireDate.equals("")) && (!pExpireDate.equals("EXPIRED"))) {
                        expires = Utils.numberOfDaysFromToday(pExpireDate);
                }                                        
                if ((expires < 14) && (expires > 0)) {
                        mSubStatusView.setTextAppearance(getActivity(), R.style.SubscriptionRedAlert);
                        mSubStatusView.setText(getResources().getQuantityString(R.plurals.purchase_status_expires, expires, expires));
                        mMobileNumber.setVisibility(View.GONE);                  
                } else if(expires <= 0) {
                        mSubStatusView.setTextAppearance(getActivity(), R.style.SubscriptionRedAlert);
                        mSubStatusView.setText(R.string.purchase_status_expired);
                        mMobileNumber.setVisibility(View.VISIBLE);                 
                } else {
                        mSubStatusView.setTextAppearance(getActivity(), R.style.SubscriptionGreenAlert);
                        mSubStatusView.setText(getResources().getQuantityString(R.plurals.purchase_status_expires, expires, expires));
                        mMobileNumber.setVisibility(View.GONE);                
                }
        } else if(ivr_sc.equalsIgnoreCase("MO"))	{
        	// This spinner is dismissed by SubscriberParser after the pack list has been parsed.
        	progressBar.show();
        	mPaySubscription.setText("Select Your Pack:");
        	mMobileNumber.setVisibility(View.GONE);
        	mSubStatusView.setVisibility(View.GONE);        	
        	lv.setVisibility(View.VISIBLE);
        	SubscriberRequest sr = new SubscriberRequest(opcode, countrycode);
			RequestBuilder.request(sr).parsedBy(new SubscriberParser()).go();
        } else {
                mPaySubscription.setText(product.getDescription());
                mSubStatusView.setVisibility(View.GONE);
                mMobileNumber.setVisibility(View.VISIBLE);
        }
}
	/**
	 * Expects a "pack_list" array whose entries each carry string fields "pack", "message",
	 * "shortcode" and "subscription". A missing field makes getString throw JSONException before
	 * progressBar.dismiss is reached, and packs appended before that point stay in the lists.
	 */
	private class SubscriberParser extends BaseJSONParserImpl {

			@Override
			protected void processJSONInternal(String jsonString) throws JSONException {
			JSONObject baseObject = new JSONObject(jsonString);
			JSONArray shoutsJSONArray = baseObject.getJSONArray("pack_list");
			for (int i = 0; i < shoutsJSONArray.length(); i++) {
					JSONObject curr = shoutsJSONArray.getJSONObject(i);
					
					packz = curr.getString("pack");
					msgstring = curr.getString("message");
					shtcode = curr.getString("shortcode");
					subscribemsg = curr.getString("subscription");
				
				// All four lists are appended together so that their indexes stay aligned for the
				// item click handler.
				list1.add(packz);
				msg.add(msgstring);
				shortcodeis.add(shtcode);
				subscribemsgis.add(subscribemsg);
				lv.setAdapter(itemsAdapter);
			}
			// With an empty pack_list, the loop adds nothing and lv stays without entries, so the
			// spinner simply closes.
			progressBar.dismiss();
		}
  	}

}
