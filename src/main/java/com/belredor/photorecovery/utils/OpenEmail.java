/*
 * Opens the user's mail app on a new message to the support address, with the app version in the
 * subject.
 */
package com.belredor.photorecovery.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.common.AppUtils;

public class OpenEmail {

    private final static String  address        = "support@photorecovery.example";

    public static void open(Context context) {

        String[] email = {address};
        String app_version = AppUtils.getVersionName(context);
        // For example, version name 2.1 gives the subject "photo recovery app v.2.1".
        String subject = "photo recovery app v." + app_version;

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with bare mailto: data limits the match to mail apps; the recipient comes
        // from EXTRA_EMAIL.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, email);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // With no matching activity, startActivity would throw ActivityNotFoundException, so in
        // that case nothing happens.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
