/*
 * Hosts a web view for the address passed as the "url" extra, with JavaScript and DOM storage
 * turned on. When the page title arrives it replaces the default heading. Back steps through page
 * history before leaving the screen, and onDestroy releases the view.
 */
package com.jr.bookstore.pub;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;

/**
 * 网页：显示 "url" 的内容，标题取网页标题，返回时先在网页历史里后退
 */
public class WebActivity extends BaseActivity {
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        final TextView titleTv = findViewById(R.id.tv_title);
        titleTv.setText(R.string.title_web);
        // The on-screen back button goes through onBackPressed, so it also walks page history
        // first.
        findViewById(R.id.btn_back).setOnClickListener(v -> onBackPressed());

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // 链接在本页打开，不跳到浏览器
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Empty titles are ignored, so the default heading stays.
                if (!TextUtils.isEmpty(title)) titleTv.setText(title);
            }
        });
        String url = getIntent().getStringExtra("url");
        // With no url extra, the view stays blank.
        if (!TextUtils.isEmpty(url)) webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // After destroy, the WebView must not be used again.
        webView.destroy();
        super.onDestroy();
    }
}
