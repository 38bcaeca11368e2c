/*
 * Hands a URL to whichever app handles ACTION_VIEW for it.
 */
package com.belredor.photorecovery.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class OpenBrowser {

    /**
     * Opens the url in a browser.
     */
    public static void open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // If no app can handle the URL, startActivity throws ActivityNotFoundException, which is
        // not caught here.
        context.startActivity(intent);
    }
}
