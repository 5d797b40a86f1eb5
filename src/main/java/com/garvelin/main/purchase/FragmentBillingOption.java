/*
 * Lets the user pick how to pay for a product. The static start stores the product and host
 * activity in static fields, then shows the fragment. onCreateView reads the SIM operator code and
 * the product's SMS and IVR fields, and wires four buttons. Google Play leads to
 * PlayPurchaseFragment. Telco leads to OperatorBilling or OperatorPurchaseFragment, chosen by
 * operator code. SMS opens a prefilled message and call opens the dialer. A switch on the
 * product's billing type then shows or hides two rows and the four button containers.
 */
package com.garvelin.main.purchase;

import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.model.shared.Product;
import com.garvelin.utils.ContextUtils;
import com.garvelin.utils.Logger;

import java.util.Arrays;
import java.util.List;

public class FragmentBillingOption extends BubblyFragment {
	private ImageButton mIButton_google_play;
	private ImageButton mIButtonu_Telco;
	private ImageButton mIButtonu_Sms;
	private ImageButton mIButtonu_Call;
	private RelativeLayout mIButton_google_play_ll;
	private RelativeLayout mIButtonu_Telco_ll;
	private RelativeLayout mIButtonu_Sms_ll;
	private RelativeLayout mIButtonu_Call_ll;
	private LinearLayout mFirst_ll;
	private LinearLayout mSecond_ll;

	private String operatorCode;
	private String Sms_Msg, Sms_Number, call_Number;
	/**
	 * Static and shared by every instance; onCreateView dereferences both, so the fragment must be
	 * shown through start(), which sets them first.
	 */
	static BubblyActivity activity;
	static Product mProduct;

	/**
	 * Matched as exact strings against the SIM operator code, so "405750" matches but a reported
	 * "40575" would not; a match routes telco billing to OperatorBilling, anything else to
	 * OperatorPurchaseFragment.
	 */
	public static final List<String> operator_codes = Arrays.asList("40401", "40405", "40411",
			"40413", "40415", "40420", "40427", "40430", "40443", "40446",
			"40460", "40484", "40486", "40488", "40566", "40567", "405750",
			"405751", "405752", "405753", "405754", "405755", "405756");

	public static void start(BubblyActivity act, Product product) {
		mProduct = product;
		activity = act;
		start(act, new FragmentBillingOption(), null, PHONE_FRAGMENT_ID, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	 {
			View layout = inflater.inflate(R.layout.activity_billing_option, container, false);
			Logger.d("getSimOperator", ContextUtils.getSimOperator());
			// Read once per view creation and captured by the telco click listener, so a later SIM
			// change is seen only after the view is recreated.
			operatorCode = ContextUtils.getSimOperator();
			ContextUtils.getCountryCode();

			activity.setTitleText(R.string.tittle_Billing);

			mIButton_google_play = (ImageButton) layout.findViewById(R.id.billing_type_google_play);
			mIButtonu_Telco = (ImageButton) layout.findViewById(R.id.billing_type_telco);
			mIButtonu_Sms = (ImageButton) layout.findViewById(R.id.billing_type_sms);
			mIButtonu_Call = (ImageButton) layout.findViewById(R.id.billing_type_call);
			mIButton_google_play_ll = (RelativeLayout) layout.findViewById(R.id.billing_type_google_play_ll);
			mIButtonu_Telco_ll = (RelativeLayout) layout.findViewById(R.id.billing_type_telco_ll);
			mIButtonu_Sms_ll = (RelativeLayout) layout.findViewById(R.id.billing_type_sms_ll);
			mIButtonu_Call_ll = (RelativeLayout) layout.findViewById(R.id.billing_type_call_ll);
			mFirst_ll = (LinearLayout) layout.findViewById(R.id.First_ll);
			mSecond_ll = (LinearLayout) layout.findViewById(R.id.Second_ll);

			new ShapeDrawable(new OvalShape());
			Sms_Msg = mProduct.getSMS_MSG();
			Sms_Number = mProduct.getSMS_SC();
			call_Number = mProduct.getIVR_SC();

			// When the IVR number is "MO" in any letter case, the telco flow is launched
			// immediately, without a tap, by the same operator-code rule as the telco button; the
			// layout is still built and returned afterwards.
			if (call_Number.equalsIgnoreCase("MO")) {
				if (operator_codes.contains(operatorCode)) {
					OperatorBilling.start(activity);
				} else {
					OperatorPurchaseFragment.start(activity, mProduct);
				}
			}

			mIButtonu_Telco.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (operator_codes.contains(operatorCode)) {
						OperatorBilling.start(activity);
					} else {
						OperatorPurchaseFragment.start(activity, mProduct);
					}

				}
			});
			mIButtonu_Sms.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// An "sms" URI carries the short code as recipient, and the "sms_body" extra
					// prefills the product's message for the messaging app.
					final Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.fromParts("sms", Sms_Number, null));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("sms_body", Sms_Msg);

					startActivity(i);

				}
			});
			mIButtonu_Call.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// has to place the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + call_Number));
					startActivity(intent);
				}
			});

			mIButton_google_play.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PlayPurchaseFragment.start(activity, mProduct);
				}
			});
			System.out.println("Billing Type: " + mProduct.getBilling_type());
			// The first row holds the Google Play and telco containers, and the second holds SMS
			// and call. Cases 5, 7, 8, 9 and 10 and the default set only one row's containers and
			// hide the other row. Each case from 11 to 19 sets all four containers. The default
			// covers every value not listed, such as 6, and shows Google Play alone.
			switch (mProduct.getBilling_type()) {
			case 5: // telco
				mFirst_ll.setVisibility(View.VISIBLE);
				mSecond_ll.setVisibility(View.GONE);
				mIButton_google_play_ll.setVisibility(View.GONE);
				mIButtonu_Telco_ll.setVisibility(View.VISIBLE);
				break;
			case 7: // telco ,google
				mFirst_ll.setVisibility(View.VISIBLE);
				mSecond_ll.setVisibility(View.GONE);
				mIButton_google_play_ll.setVisibility(View.VISIBLE);
				mIButtonu_Telco_ll.setVisibility(View.VISIBLE);
				break;
			case 8:// sms
				mFirst_ll.setVisibility(View.GONE);
				mSecond_ll.setVisibility(View.VISIBLE);
				mIButtonu_Sms_ll.setVisibility(View.VISIBLE);
				mIButtonu_Call_ll.setVisibility(View.GONE);
				break;
			case 9:// ivr
				mFirst_ll.setVisibility(View.GONE);
				mSecond_ll.setVisibility(View.VISIBLE);
				mIButtonu_Sms_ll.setVisibility(View.GONE);
				mIButtonu_Call_ll.setVisibility(View.VISIBLE);
				break;
			case 10:// sms,ivr
				mFirst_ll.setVisibility(View.GONE);
				mSecond_ll.setVisibility(View.VISIBLE);
				mIButtonu_Sms_ll.setVisibility(View.VISIBLE);
				mIButtonu_Call_ll.setVisibility(View.VISIBLE);
				break;
			case 11:// telco,sms
				mFirst_ll.setVisibility(View.VISIBLE);
				mSecond_ll.setVisibility(View.VISIBLE);
				mIButton_google_play_ll.setVisibility(View.GONE);
				mIButtonu_Telco_ll.setVisibility(View.VISIBLE);
				mIButtonu_Sms_ll.setVisibility(View.VISIBLE);
				mIButtonu_Call_ll.setVisibility(View.GONE);
				break;
			// Type 12 shows telco and call; type 13 adds SMS, so all three non-Play options
			// appear.
			case 12:
				mFirst_ll.setVisibility(View.VISIBLE);
				mSecond_ll.setVisibility(View.VISIBLE);
				mIButton_google_play_ll.setVisibility(View.GONE);
				mIButtonu_Telco_ll.setVisibility(View.VISIBLE);
				mIButtonu_Sms_ll.setVisibility(View.GONE);
				mIButtonu_Call_ll.setVisibility(View.VISIBLE);
				break;
			case 13:
				mFirst_ll.setVisibility(View.VISIBLE);
				mSecond_ll.setVisibility(View.VISIBLE);
				mIButton_google_play_ll.setVisibility(View.GONE);
				mIButtonu_Telco_ll.setVisibility(View.VISIBLE);
				mIButtonu_Sms_ll.setVisibility(View.VISIBLE);
				mIButtonu_Call_ll.setVisibility(View.VISIBLE);
				break;
			// Types 14 to 16 show Google Play without telco, adding SMS (14), call (15) or both
			// (16).
			case 14:
				mFirst_ll.setVisibility(View.VISIBLE);
				mSecond_ll.setVisibility(View.VISIBLE);
				mIButton_google_play_ll.setVisibility(View.VISIBLE);
				mIButtonu_Telco_ll.setVisibility(View.GONE);
				mIButtonu_Sms_ll.setVisibility(View.VISIBLE);
				mIButtonu_Call_ll.setVisibility(View.GONE);
				break;
			case 15:
				mFirst_ll.setVisibility(View.VISIBLE);
				mSecond_ll.setVisibility(View.VISIBLE);
				mIButton_google_play_ll.setVisibility(View.VISIBLE);
				mIButtonu_Telco_ll.setVisibility(View.GONE);
				mIButtonu_Sms_ll.setVisibility(View.GONE);
				mIButtonu_Call_ll.setVisibility(View.VISIBLE);
				break;
			case 16:
				mFirst_ll.setVisibility(View.VISIBLE);
				mSecond_ll.setVisibility(View.VISIBLE);
				mIButton_google_play_ll.setVisibility(View.VISIBLE);
				mIButtonu_Telco_ll.setVisibility(View.GONE);
				mIButtonu_Sms_ll.setVisibility(View.VISIBLE);
				mIButtonu_Call_ll.setVisibility(View.VISIBLE);
				break;
			// Types 17 to 19 show Google Play and telco, adding SMS (17), call (18) or both (19),
			// so type 19 shows every option.
			case 17:
				mFirst_ll.setVisibility(View.VISIBLE);
				mSecond_ll.setVisibility(View.VISIBLE);
				mIButton_google_play_ll.setVisibility(View.VISIBLE);
				mIButtonu_Telco_ll.setVisibility(View.VISIBLE);
				mIButtonu_Sms_ll.setVisibility(View.VISIBLE);
				mIButtonu_Call_ll.setVisibility(View.GONE);
				break;
			case 18:
				mFirst_ll.setVisibility(View.VISIBLE);
				mSecond_ll.setVisibility(View.VISIBLE);
				mIButton_google_play_ll.setVisibility(View.VISIBLE);
				mIButtonu_Telco_ll.setVisibility(View.VISIBLE);
				mIButtonu_Sms_ll.setVisibility(View.GONE);
				mIButtonu_Call_ll.setVisibility(View.VISIBLE);
				break;
			case 19:
				mFirst_ll.setVisibility(View.VISIBLE);
				mSecond_ll.setVisibility(View.VISIBLE);
				mIButton_google_play_ll.setVisibility(View.VISIBLE);
				mIButtonu_Telco_ll.setVisibility(View.VISIBLE);
				mIButtonu_Sms_ll.setVisibility(View.VISIBLE);
				mIButtonu_Call_ll.setVisibility(View.VISIBLE);
				break;
			default:
				mFirst_ll.setVisibility(View.VISIBLE);
				mSecond_ll.setVisibility(View.GONE);
				mIButton_google_play_ll.setVisibility(View.VISIBLE);
				mIButtonu_Telco_ll.setVisibility(View.GONE);
			}

			return layout;
		}
	}

}
