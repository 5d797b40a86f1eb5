package com.garvelin.main.purchase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.theme.theme;
import com.garvelin.utils.ContextUtils;

/**
 * The operator (carrier) billing page for a phone number, shown in a web view. The page is served
 * on the web base URL of the network config in use, like every other server address (BubblyApi),
 * and is told the number to bill and the SIM operator.
 */
public class BillingWebView extends BubblyActivity {

    private static final String MSISDN = "msisdn";

    private WebView mWebView;
    private View mProgressLayout;

    /**
     * msisdn is the number to bill, without a leading "+".
     */
    public static void start(Activity activity, String msisdn) {
        Intent intent = new Intent(activity, BillingWebView.class);
        intent.putExtra(MSISDN, msisdn);
        activity.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_webview);
        theme.setTheme(this);
        setTitleText(R.string.tittle_Billing);

        mWebView = (WebView) findViewById(R.id.webview_layout);
        mProgressLayout = findViewById(R.id.progress_loading);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Pages of the billing flow stay in this view; the progress overlay covers each load.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressLayout.setVisibility(View.GONE);
            }
        });
        mWebView.loadUrl(getBillingUrl(getIntent().getStringExtra(MSISDN)));
    }

    /**
     * {web base}/billing/operator?msisdn=..&operator_code=.. (operator_code only when the SIM
     * names one).
     */
    private static String getBillingUrl(String msisdn) {
        String webBase = BubblyApplication.getInstance().getNetClient().getNetworkConfig().getWebBaseUrl();
        Uri.Builder builder = Uri.parse(webBase + "/billing/operator").buildUpon()
                .appendQueryParameter(MSISDN, msisdn);
        String operatorCode = ContextUtils.getSimOperator();
        if (operatorCode != null) {
            builder.appendQueryParameter("operator_code", operatorCode);
        }
        return builder.build().toString();
    }
}
