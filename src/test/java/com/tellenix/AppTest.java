package com.tellenix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.tellenix.scene.Define;
import com.tellenix.scene.MainActivity;
import com.tellenix.scene.Utility;
import com.tellenix.scene.VersionCheckActivity;
import com.tellenix.server.ReplacementServer;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.weldelor.library.XadNewConnect;
import jp.weldelor.library.XadNewConnectListener;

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

    /** Runs the launcher until it opens the main screen, and returns that screen, built from the intent. */
    public static MainActivity startToMain(VersionCheckActivity start) throws InterruptedException {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null, 10000);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    /** The main screen after a later run's start, with its white list in. */
    public static MainActivity openMain() throws InterruptedException {
        Utility.setInitApp(RuntimeEnvironment.getApplication(), 1);
        MainActivity main = startToMain(Robolectric.setupActivity(VersionCheckActivity.class));
        idleUntil(() -> main.m_fGetWhiteList, 10000);
        return main;
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a request through the app's own connection class and waits for its end. */
    public static XadNewConnect connect(XadNewConnect connect, String url, String body) throws InterruptedException {
        boolean[] done = new boolean[1];
        connect.setListener(new XadNewConnectListener() {
            public void xadNewConnectStart(XadNewConnect c) { }
            public void xadNewConnectProc(XadNewConnect c, int n, int all) { }
            public void xadNewConnectFinish(XadNewConnect c) { done[0] = true; }
        });
        connect.startConnect(url, body);
        idleUntil(() -> done[0], 10000);
        return connect;
    }

    /**
     * Another server on this machine: 401 with a Basic challenge to a request without Authorization,
     * else 200. It keeps each request's headers.
     */
    public static HttpServer challengeServer(List<Headers> requests) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestHeaders());
            boolean answered = ex.getRequestHeaders().containsKey("Authorization");
            if (!answered) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"members\"");
            ex.sendResponseHeaders(answered ? 200 : 401, -1);
            ex.close();
        });
        server.start();
        return server;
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
