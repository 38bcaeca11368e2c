package com.belredor.photorecovery;

import android.os.Looper;

import com.belredor.photorecovery.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.util.ApiClient;
import app.util.AppConfig;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that reach the app's server: each test runs the stand-in, with AppConfig.server
 * at it; afterwards the globals that tests change are reset.
 */
public abstract class TestServer {
    protected AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
        AppConfig.server = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
        AppConfig.server = AppConfig.deviceId = AppConfig.packageName = AppConfig.channelName = "";
        AppConfig.isVip = false;
        AppConfig.isLogin = true;
    }

    /** The stand-in's record of this device, under the id that the app sends. */
    protected AppServer.Device device() {
        return server.device(ApiClient.getDeviceId(RuntimeEnvironment.getApplication()));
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
