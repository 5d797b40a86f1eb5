/*
 * Host activity with one fragment container that opens the mobile number confirmation, with an
 * optional product carried as a serializable intent extra under "product".
 */
package com.garvelin.main.operator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.model.shared.Product;

public class GetTelcoDetailsActivity extends BubblyActivity {

    public static void start(Context c) {
        Intent intent = new Intent(c, GetTelcoDetailsActivity.class);
        c.startActivity(intent);
    }
    
    public static void startForPurchase(Context c, Product product) {
        Intent intent = new Intent(c, GetTelcoDetailsActivity.class);
        intent.putExtra("product", product);
        c.startActivity(intent);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup our container
        setContentView(R.layout.fragment_container);
        FrameLayout fragmentLayout = (FrameLayout) findViewById(R.id.fragment_container);

        // Single pane only, activity purely utility
        if (fragmentLayout != null) {
            // Runs only on first creation. After recreation the fragment manager restores the
            // existing fragment, so starting it again would add a second one.
            if (savedInstanceState == null) {
                // Start the new fragment
                Product product= (Product) getIntent().getSerializableExtra("product");
                ConfirmMobileNumberFragment.start(this,product);
            }
        }
      
    }
}
