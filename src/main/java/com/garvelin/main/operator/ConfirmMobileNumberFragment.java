/*
 * Screen for confirming the user's mobile number, alone or as the step before buying a product.
 * start puts the product in a static field and in the arguments, onCreate reads it back, and
 * onCreateView picks one of two layouts by whether a product is present. A click on the entry
 * widget runs verify, which either acts on a verified number or passes an unverified one to a
 * validation screen.
 */
package com.garvelin.main.operator;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garvelin.R;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.purchase.BillingWebView;
import com.garvelin.model.shared.Product;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.utils.Toaster;

public class ConfirmMobileNumberFragment extends BubblyFragment{
    /**
     * Shared by all instances. Null means confirm-only mode; non-null means confirm and purchase.
     */
    static Product mproduct;
    View layout;
    int layoutId;
	MobileNumberEntry mMobileNumber;
	
	/**
	 * Start this fragment
	 */
	public static void start(FragmentActivity act, Product product) {
	    mproduct=product;
        Bundle args = new Bundle();
        if(product!=null){
          args.putSerializable("product", product);
        }
        
    	start(act, new ConfirmMobileNumberFragment(), args, PHONE_FRAGMENT_ID, false);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reading from the arguments restores the product when the system recreates the fragment
		// rather than start creating it.
		mproduct= (Product) getArguments().getSerializable("product");
		setHasOptionsMenu(false);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Layout and entry view id go together, because each layout holds the entry widget under
		// its own id.
		layoutId= mproduct==null? R.layout.confirm_mobile_number:R.layout.confirm_mobile_number_and_purchase;
		View layout = inflater.inflate(layoutId, container, false);
		
		if(layoutId==R.layout.confirm_mobile_number){
		    mMobileNumber = (MobileNumberEntry) layout.findViewById(R.id.mobile_number_confirm);
		}
		else if(layoutId==R.layout.confirm_mobile_number_and_purchase){
		    mMobileNumber = (MobileNumberEntry) layout.findViewById(R.id.mobile_number_confirm_purchase);
		}
	
		mMobileNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Handle the clicks when user wants to verify the number
				verify();
			}
		});
		return layout;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mBubblyActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mBubblyActivity.setTitleText(R.string.phone_number);
	}
	
	/**
	 * Validate the mobile number, then purchase with a verified number or start its verification.
	 */
	private void verify() {
		if (mMobileNumber.validateMobileNumber(getActivity())) {
			// A verified number skips validation. Without a product the activity closes. An "app"
			// product described as "bubbly app" opens billing with the stored telco number. Any
			// other product goes to operator purchase.
			if (mMobileNumber.isVerifiedNumber()) {
				String mob=ApplicationSessionStore.getTelcoNumber();
				if(mproduct==null){
				    Toast.makeText(getActivity(), "product "+mproduct, Toast.LENGTH_LONG).show();
				    Toaster.toast(R.string.phone_number_unchanged);
                    getActivity().finish();
				}
				else if(mproduct.getTitle().equals("app")&&mproduct.getDescription().equals("bubbly app")){
				    BillingWebView.start(getActivity(), mob);
				}
				else{
				    Toaster.toast("operator purchase");
				    OperatorUtils.purchase(this, mproduct);
				}
				
			} else {
				// An unverified number goes to validation, together with the product and the
				// number as shown, prefix included.
				MobileNumberValidationFragment.start(mBubblyActivity, mproduct, mMobileNumber.getNumber());
			}
		}
	}
}
