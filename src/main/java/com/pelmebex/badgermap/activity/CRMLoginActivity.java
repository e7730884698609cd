package com.pelmebex.badgermap.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.utils.BadgerPreferences;

/**
 * Second sign-in for a user whose profile has crm_type "c": the CRM's own page (crm_web_home_url,
 * else crm_base_url) opens here so the user can sign in to it. Continue marks the stored user as a
 * CRM user, which CreateAccountActivity reads, and opens the main screen.
 */
public class CRMLoginActivity extends AppCompatActivity {
    private WebView webViewCRM;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private Button btn_continue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_login);
        initUi();
        initListener();

        BadgerUser user = BadgerPreferences.getBadgerUser(this);
        if (user != null) {
            // The sign-up and login screens set CRMUser only after the user was stored, so the
            // stored copy is saved again with it.
            user.CRMUser = true;
            BadgerPreferences.setBadgerUser(this, user);

            String url = user.getCrm_web_home_url();
            if (url == null || url.isEmpty()) {
                url = user.getCrm_base_url();
            }
            if (url != null && !url.isEmpty()) {
                webViewCRM.loadUrl(url);
            }
        }
    }

    private void initUi() {
        toolbar = findViewById(R.id.toolbarCRMLogin);
        progressBar = findViewById(R.id.progressBar);
        webViewCRM = findViewById(R.id.webViewCRM);
        btn_continue = findViewById(R.id.btn_continue);
        toolbar.setTitle(R.string.start_crm_title);
        webViewCRM.getSettings().setJavaScriptEnabled(true);
    }

    private void initListener() {
        webViewCRM.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

        btn_continue.setOnClickListener(v -> {
            Intent intent = new Intent(CRMLoginActivity.this, MainActivity.class);
            intent.putExtra("login", "profile");
            startActivity(intent);
            finish();
        });
    }
}
