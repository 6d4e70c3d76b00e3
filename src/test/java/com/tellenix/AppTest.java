package com.tellenix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tellenix.scene.Define;
import com.tellenix.scene.MainActivity;
import com.tellenix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** Runs each test against the server replacement, on a device that has Play services. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        PlayServicesShadow.installed = true;
        // The app keeps its state in statics, which outlive one test in Robolectric's sandbox.
        Define.URL_FROM_WEB = "";
        Define.uniopCookie = "";
        Define.resetGpsData();
        MainActivity.m_strQRCode = "";
        MainActivity.m_strFromCalendarURL = "";
        server = new ReplacementServer().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper (where AsyncTask results arrive) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
