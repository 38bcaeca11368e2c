package app.scan;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FakeProgressTaskTest {

    @Test
    public void theCountdownEndsAfterZeroSecondsLeft() {
        final List<String> ticks = new ArrayList<>();
        FakeProgressTask task = new FakeProgressTask(null, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ticks.add(msg.what + ":" + msg.arg1);
            }
        });
        task.setRunning(true);
        task.countdown = 89;
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[7000:0, 7001:0]", ticks.toString());
        assertFalse(task.running);
    }
}
