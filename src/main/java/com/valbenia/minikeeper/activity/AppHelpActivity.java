/*
 * Shows the online support page in a WebView, with a spinner visible while each page loads. A
 * button opens a mail chooser prefilled with a support recipient and a feedback subject.
 */
package com.valbenia.minikeeper.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.ybq.android.spinkit.SpinKitView;
import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.base.BaseActivity;

/**
 * 帮助界面 activity
 */
public class AppHelpActivity extends BaseActivity {

    private WebView webView;
    private SpinKitView spinKitView;

    /**
     * The spinner is toggled from page-load callbacks, so it also reappears for links followed
     * inside the view.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            spinKitView.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            spinKitView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_help);
        initViews();
    }

    private void initViews() {
        spinKitView = findViewById(R.id.spin_kit);
        webView = findViewById(R.id.web_view);
        webView.loadUrl("https://vendor.example/pages/support");
        webView.setWebViewClient(webViewClient);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The page is always fetched from the network, never from cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //support zoom,the two sentences
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
    }

    public void goBack(View view) {
        finish();
    }

    public void goEmail(View view) {
        Intent email = new Intent(android.content.Intent.ACTION_SEND);
        email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The chooser lists apps that accept this send intent, with the recipient and subject
        // already filled in.
        email.setType("plain/text");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});


        email.putExtra(Intent.EXTRA_SUBJECT, "Feedback:Mini Keeper");
        startActivity(Intent.createChooser(email, "Mail"));
    }
}
