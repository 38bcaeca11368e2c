/*
 * Shows the page named by the "url" extra, under the "title" extra, in a WebView. A progress bar
 * appears when a page starts, follows load progress and hides when the page finishes. pageClient
 * handles load events, errors and one blocked address, chromeClient handles progress and script
 * alerts, and the back button closes the screen.
 */
package com.belredor.photorecovery.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belredor.photorecovery.R;

public class WebViewActivity extends Activity implements View.OnClickListener {
    public WebView webView;
    public ProgressBar progressBar;

    /**
     * 用于页面请求时处理加载进度和加载失败
     */
    public WebViewClient pageClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // When DNS lookup fails for a URL containing 111.html or 222.html, the copy of that
            // page bundled in the app's assets is loaded instead, so these two pages still show
            // offline.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP && failingUrl.contains("111.html")) {
                webView.loadUrl("file:///android_asset/111.html");
            }
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP && failingUrl.contains("222.html")) {
                webView.loadUrl("file:///android_asset/222.html");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading this exact address; every other URL
            // gets the default handling.
            if (url.equals("http://www.google.com/")) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };


    public WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Confirming at once ends the alert with no dialog, so page script carries on.
            result.confirm();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100, matching the bar's default range.
            progressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            default:
                break;
        }
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        Bundle bundle = getIntent().getExtras();
        // The url and title extras are read from the intent that opened this screen.
        String url = bundle.getString("url");
        String title = bundle.getString("title");

        progressBar = findViewById(R.id.progressbar);
        webView = findViewById(R.id.webview);

        ((TextView) findViewById(R.id.title)).setText(title);
        ImageView buttonBack = findViewById(R.id.btn_back);
        buttonBack.setOnClickListener(this);

        // 访问网页地址
        webView.loadUrl(url);

        //设置本地调用对象及其接口
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From API 17, page script can call only this activity's methods marked
            // @JavascriptInterface, through the name android.
            webView.addJavascriptInterface(this, "android");
        }
        //设置WebChromeClient类
        webView.setWebChromeClient(chromeClient);
        //设置WebViewClient类
        webView.setWebViewClient(pageClient);

        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Consuming the long press keeps the WebView from starting text selection or its
                // context menu.
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        //设置WebView属性，能够执行Javascript脚本
        webSettings.setJavaScriptEnabled(true);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//设置缓存模式，不要使用缓存，只从网络获取数据。
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setBuiltInZoomControls(true); // 设置内置的缩放控件。
        webSettings.setDisplayZoomControls(false); //隐藏原生的缩放控件

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // destroy releases the WebView's resources; clearing the field drops the activity's
        // reference to it.
        webView.destroy();
        webView = null;
    }
}
