package app.scan;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * One-second countdown. It sends 90 messages with what 7000 and arg1 from 89 down to 0, then one
 * 7001, and then the loop ends.
 */
public class FakeProgressTask implements Runnable {
    public Handler handler;
    public volatile boolean running;
    public volatile int countdown;

    public FakeProgressTask(Context context, Handler handler) {
        this.handler = handler;
        this.running = false;
        this.countdown = 0;
    }

    /**
     * running must be true before run() starts, otherwise the loop exits at once. Every call also
     * restarts the count.
     */
    public void setRunning(boolean running) {
        this.running = running;
        this.countdown = 0;  // Reset countdown
    }

    @Override
    public void run() {
        while (running) {
            try {
                if (handler != null) {
                    // Send progress message to handler
                    Message msg = Message.obtain();
                    // Post-increment: the old value is compared, and arg1 uses the new one. On the
                    // first tick previous is 0, countdown is 1, and arg1 is 89.
                    int previous = countdown++;
                    if (previous < 90) {
                        msg.what = 7000;
                        msg.arg1 = 90 - countdown;  // Inverse progress
                    } else {
                        msg.what = 7001;
                        setRunning(false);  // Stop the task after 90 ticks
                    }
                    handler.sendMessage(msg);
                }
                Thread.sleep(1000);  // Wait for 1 second before next iteration
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt cancels the task: the thread keeps its interrupted status and stops.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
