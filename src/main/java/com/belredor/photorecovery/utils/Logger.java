/*
 * Writes messages to Logcat at error level under the "fred_" prefix, splitting any message longer
 * than 1000 characters into numbered chunks framed by start and end marker lines.
 */
package com.belredor.photorecovery.utils;

import android.util.Log;

public class Logger {

    private final static String prefix = "fred_";
    private final static int maxsize = 1000;

    private static void longMsgOutput(String tag, String msg) {

        String content = msg;
        // Splitting keeps each Log.e call to at most 1000 characters of message text.
        if (content.length() > maxsize) {

            // Integer division gives the index of the last chunk: for 2500 characters, chunkCount
            // is 2 and the loop prints chunks 0 to 2.
            int chunkCount = content.length() / maxsize;// 分段
            Log.e(prefix + "start_#######", "##################### ");
            Log.e(prefix + "======", "msg.length = " + msg.length());
            for (int i = 0; i <= chunkCount; i++) {
                int max = maxsize * (i + 1);
                // With 2500 characters, chunk 0 covers 0 to 1000 and chunk 1 covers 1000 to 2000;
                // for chunk 2, max is 3000, past the end, so substring(2000) takes the last 500.
                if (max >= content.length()) {
                    Log.e(prefix + "======", "["+"chunk " + i + " of " + chunkCount + "]:" + content.substring(maxsize * i));
                } else {
                    Log.e(prefix + "======", "["+"chunk " + i + " of " + chunkCount + "]:" + content.substring(maxsize * i, max));
                }
            }
        } else {
            Log.e(prefix + "======", msg);
        }
        Log.e(prefix + "end_#######", "##################### ");
    }

    public static void d(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void i(String tag, String msg) {
    }
}
