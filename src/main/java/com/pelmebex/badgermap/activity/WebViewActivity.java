package com.pelmebex.badgermap.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelmebex.badgermap.R;

/**
 * Shows the web page named by the "url" extra (password reset, privacy policy, terms of use). It
 * returns no result; the toolbar's back arrow closes it.
 */
public class WebViewActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        initUi();
        initListener();

        String url = getIntent().getStringExtra("url");
        if (url != null) {
            toolbar.setTitle(url);
            webView.loadUrl(url);
        }
    }

    private void initUi() {
        toolbar = findViewById(R.id.toolbarWebView);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        toolbar.setNavigationIcon(R.drawable.icons___navigation_24px___white___back_arrow);
        // Pages such as the password reset form need JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
    }

    private void initListener() {
        toolbar.setNavigationOnClickListener(v -> finish());

        // Links stay inside this WebView; the bar shows while a page loads.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                if (view.getTitle() != null && !view.getTitle().isEmpty()) {
                    toolbar.setTitle(view.getTitle());
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages opened in the WebView before closing the screen.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
