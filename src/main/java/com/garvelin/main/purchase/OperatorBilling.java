/*
 * Hosts the operator billing step and forwards to the right screen on first creation. With a
 * stored telco number, it opens BillingWebView with every "+" removed, e.g. "+123" becomes "123".
 * Without one, it passes "0" to BillingWebView when isNetworkConnect is true. Otherwise it falls
 * back to ConfirmMobileNumberFragment when isWifiConnect is true, and opens nothing if neither
 * check passes.
 */
package com.garvelin.main.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.main.operator.ConfirmMobileNumberFragment;
import com.garvelin.model.shared.Product;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.utils.ContextUtils;

public class OperatorBilling extends BubblyActivity {
	private static String MobileNumber = "mobile.number";
	private String ThanksPage = "Thanks.axps";

	private String MobileNumberValue;
	static Product mproduct;

	public static void start(BubblyActivity c) {
		Intent intent = new Intent(c, OperatorBilling.class);
		c.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);
		FrameLayout fragmentLayout = (FrameLayout) findViewById(R.id.fragment_container);
		if (fragmentLayout != null) {
			// On recreation from saved state the earlier launch already happened, so returning
			// here keeps the web view or confirm screen from opening a second time.
			if (savedInstanceState != null) {
				return;
			}
			MobileNumberValue = ApplicationSessionStore.getTelcoNumber();

			if (MobileNumberValue == null) {
				MobileNumberValue = "0";

				if (ContextUtils.isNetworkConnect()) {
					BillingWebView.start(this, MobileNumberValue);
				} else if (ContextUtils.isWifiConnect()) {
					// ConfirmMobileNumberFragment receives a fixed Product built here, not a
					// product passed in by the caller.
					Product newproduct = new Product("app", "bubbly app");
					ConfirmMobileNumberFragment.start(this, newproduct);
				}
			}

			else {

				BillingWebView.start(this, MobileNumberValue.replace("+", ""));
			}
		}
	}

}
