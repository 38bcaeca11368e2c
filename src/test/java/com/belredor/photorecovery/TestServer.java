package com.belredor.photorecovery;

import android.os.Looper;

import com.belredor.photorecovery.server.AppServer;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.util.AppConfig;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that reach the app's server: each test runs the stand-in, with AppConfig.server
 * at it and the device "device-1"; afterwards the globals that tests change are reset.
 */
public abstract class TestServer {
    protected AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
        AppConfig.server = server.url();
        AppConfig.deviceId = "device-1";
    }

    @After
    public void stopServer() {
        server.stop();
        AppConfig.server = AppConfig.deviceId = AppConfig.packageName = AppConfig.channelName = "";
        AppConfig.isVip = false;
        AppConfig.isLogin = true;
    }

    /** Runs the posted work and waits until done holds, for up to 10 s: sleeps 50 ms at a time and idles the main looper over them. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 200);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
