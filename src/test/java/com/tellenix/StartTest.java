/*
 * Drives the launcher and its hand-off to the main screen against the replacement server. It
 * covers the normal first start, a newer server version that asks for an update, a device without
 * Play services, a failed connection retried once the server returns, and a white-list failure
 * that is retried and then declined. Each test starts from AppTest's fresh server and reset
 * statics. It waits by idling the main looper until a condition holds, because the launcher's
 * requests finish asynchronously.
 */
package com.tellenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;

import com.tellenix.scene.Define;
import com.tellenix.scene.MainActivity;
import com.tellenix.scene.Utility;
import com.tellenix.scene.VersionCheckActivity;
import com.tellenix.server.ReplacementServer;
import com.tellenix.yunimemo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the launcher against the server replacement, through the app's own flow. The README's
 * start command runs startsTheApp alone; it prints each step.
 */
public class StartTest extends AppTest {

    @Test
    public void startsTheApp() throws Exception {
        System.out.println("start: server replacement on " + ReplacementServer.BASE);
        VersionCheckActivity start = Robolectric.setupActivity(VersionCheckActivity.class);
        SharedPreferences prefs = start.getSharedPreferences("unimemo_sp", Context.MODE_PRIVATE);
        // The launcher saves the fetched URL list in the unimemo_sp preferences. A non-empty
        // URL_MAIN2 shows that the fetch has finished before the main screen is expected.
        idleUntil(() -> !prefs.getString("URL_MAIN2", "").isEmpty(), 10000);
        System.out.println("start: URL list fetched and saved, start page " + prefs.getString("URL_MAIN2", ""));

        MainActivity main = startToMain(start);
        // The launcher finishes itself once it has started the main screen.
        assertTrue(start.isFinishing());
        System.out.println("start: version " + com.tellenix.yunimemo.BuildConfig.VERSION_CODE + " is current, MainActivity opened");

        // The white list comes from a separate request made by the main screen, so it is awaited
        // only after that screen has been built.
        idleUntil(() -> main.m_fGetWhiteList, 10000);
        System.out.println("start: white list fetched: " + String.join(", ", Define.WHITE_LIST_MATCH_URLS));

        WebView web = main.findViewById(R.id.wvWebView);
        // The start page is the base address with device and version query parameters. With no
        // member signed in, the user agent ends in empty parentheses.
        assertEquals(ReplacementServer.BASE + "/sp/unimemo/index.php?device=android&version=3", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" UnimemoUser ()"));
        System.out.println("start: WebView asked for " + shadowOf(web).getLastLoadedUrl()
                + " as " + web.getSettings().getUserAgentString());
    }

    @Test
    public void newerVersionOnTheServerAsksForTheUpdate() throws Exception {
        // The test relies on 40 being newer than the app's version code, so the launcher stops at
        // an update dialog instead of moving on.
        server.setVersion(40);
        VersionCheckActivity start = Robolectric.setupActivity(VersionCheckActivity.class);
        idleUntil(() -> latestDialog() != null && latestDialog().isShowing(), 10000);

        // The positive button opens the app's store page. The launcher stays open and shows its
        // own update button and text, and that button opens the same page again.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.tellenix.yunimemo", store.getDataString());
        assertEquals(View.VISIBLE, start.findViewById(R.id.btnVersionUp).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.tvVersionUpText).getVisibility());

        start.findViewById(R.id.btnVersionUp).performClick();
        assertEquals("market://details?id=com.tellenix.yunimemo", shadowOf(start).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutPlayServicesTheirDialogOpensTheStore() {
        // With the flag cleared, the real availability check runs. The launcher then shows a
        // dialog whose positive button opens the Play services store page and closes the launcher.
        PlayServicesShadow.installed = false;
        VersionCheckActivity start = Robolectric.setupActivity(VersionCheckActivity.class);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.google.android.gms", shadowOf(start).getNextStartedActivity().getDataString());
        assertTrue(start.isFinishing());
    }

    @Test
    public void connectionErrorRetriesOnceTheServerIsBack() throws Exception {
        // With the server stopped, the first request fails and an error dialog appears. Restarting
        // the server before the positive click lets the retry succeed and the flow reach the main
        // screen.
        server.stop();
        VersionCheckActivity start = Robolectric.setupActivity(VersionCheckActivity.class);
        idleUntil(() -> latestDialog() != null && latestDialog().isShowing(), 10000);

        server.start();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        startToMain(start);
    }

    @Test
    public void whiteListErrorRetriesOrQuits() throws Exception {
        // Marks the app as already initialised, as openMain does, so this start behaves like a
        // later run.
        Utility.setInitApp(RuntimeEnvironment.getApplication(), 1);
        VersionCheckActivity start = Robolectric.setupActivity(VersionCheckActivity.class);
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null, 10000);
        // The server stops only after the launcher has handed over, so only the main screen's
        // white-list request fails.
        server.stop();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        MainActivity main = controller.get();
        idleUntil(() -> latestDialog() != null && latestDialog().isShowing(), 10000);

        AlertDialog first = latestDialog();
        server.start();
        click(first, DialogInterface.BUTTON_POSITIVE);
        // The first dialog's positive button retries the request, and with the server back the
        // list arrives.
        idleUntil(() -> main.m_fGetWhiteList, 10000);

        server.stop();
        // Starts a second fetch directly while the server is down. The negative button on the new
        // dialog closes the main screen instead of retrying.
        main.startWhiteList();
        idleUntil(() -> latestDialog() != first && latestDialog().isShowing(), 10000);
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        // Leaves the server running again, as it was when the test began.
        server.start();
    }
}
