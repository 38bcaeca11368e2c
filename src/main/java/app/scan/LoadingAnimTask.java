package app.scan;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * Cycles frame 1, 2, 3, 1, … every half second while running. It uses what 7000, the same code
 * FakeProgressTask uses for its countdown.
 */
public class LoadingAnimTask implements Runnable {
    public Handler handler;
    public volatile boolean running;
    public int frame;

    public LoadingAnimTask(Context context, Handler handler) {
        this.handler = handler;
        this.running = false;
        this.frame = 0;
    }

    public void setRunning(boolean running) {
        this.running = running;
        this.frame = 0;  // Reset frame when starting/stopping
    }

    @Override
    public void run() {
        // running must be true before run() starts. The first frame goes out only after the first
        // half-second sleep.
        while (running) {
            try {
                Thread.sleep(500);  // Half a second between frames
                if (handler != null) {
                    // Increment frame count
                    frame++;
                    // Wraps 4 back to 1, so frame 0 is never sent after a reset.
                    if (frame == 4) {
                        frame = 1;
                    }

                    // Send message to handler with the updated frame
                    Message msg = Message.obtain();
                    msg.what = 7000;
                    msg.arg1 = frame;
                    handler.sendMessage(msg);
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
