/*
 * Tests WebViewActivity, which shows the "title" extra and loads the "url" extra. The error tests
 * call its pageClient directly to check the fallback to a bundled asset page.
 */
package com.belredor.photorecovery.activitys;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belredor.photorecovery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private WebViewActivity open(String url) {
        Intent intent = new Intent().putExtra("title", "隐私政策").putExtra("url", url);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheTitleAndLoadsTheUrl() {
        WebViewActivity activity = open("https://www.photo-recovery.example/222.html");
        assertEquals("隐私政策", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // The shadow records the last URL passed to the WebView.
        assertEquals("https://www.photo-recovery.example/222.html", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void hostLookupErrorLoadsTheLocalPage() {
        WebViewActivity activity = open("https://www.policy-site.example/111.html");
        WebView webView = activity.webView;
        // A host lookup failure loads the asset page whose file name matches the failing URL, here
        // 111.html and then 222.html.
        activity.pageClient.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", "https://www.policy-site.example/111.html");
        assertEquals("file:///android_asset/111.html", shadowOf(webView).getLastLoadedUrl());
        activity.pageClient.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", "https://www.policy-site.example/222.html");
        assertEquals("file:///android_asset/222.html", shadowOf(webView).getLastLoadedUrl());
        // Other errors load nothing new, so the last URL is still the 222.html asset page.
        activity.pageClient.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "", "https://www.policy-site.example/333.html");
        assertEquals("file:///android_asset/222.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backClosesTheScreen() {
        WebViewActivity activity = open("https://www.photo-recovery.example/222.html");
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
