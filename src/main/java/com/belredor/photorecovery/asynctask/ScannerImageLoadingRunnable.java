/*
 * While flag is true, sends code 7000 to the Handler every 500 ms, with arg1 cycling 1, 2, 3, 1
 * and so on. flag starts false, so setFlag(true) must come before run, or the loop exits at once;
 * setFlag(false) ends it after the current sleep.
 */
package com.belredor.photorecovery.asynctask;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class ScannerImageLoadingRunnable implements Runnable {

    private volatile boolean flag;
    private int index;
    private Context context;
    private Handler handler;

    public ScannerImageLoadingRunnable(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.flag = false;
        this.index = 0;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
        // Resetting index makes the first message after a restart carry 1.
        this.index = 0;
    }

    @Override
    public void run() {
        while (flag) {
            try {
                Thread.sleep(500);

                if (handler != null) {
                    // A local copy, so a reset by setFlag on another thread cannot send 0.
                    int next = index + 1;

                    // After 3 comes 4, which wraps back to 1.
                    if (next == 4) {
                        next = 1;
                    }
                    index = next;
                    Message message = Message.obtain();
                    message.what = 7000;
                    message.arg1 = next;
                    handler.sendMessage(message);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt cancels the task: the thread keeps its interrupted status and stops.
                Thread.currentThread().interrupt();
                return;
            }

        }
    }
}
