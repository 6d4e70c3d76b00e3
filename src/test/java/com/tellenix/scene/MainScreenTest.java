/*
 * Exercises the main screen and the mini-game screen in the sandbox, where the WebView loads
 * nothing. The tests call the WebView client's page, link, error and auth callbacks themselves and
 * read what was loaded from ShadowWebView. Most start from openMain, which also fetches the white
 * list from the replacement server. Many then tap the logo to end its animation, because link
 * routing waits for that. The tests cover the logo and loading cover, footer buttons, link
 * routing, the session cookie and logout, web links through the launcher, push consent, Back,
 * image saving, the file chooser, GPS search, page errors, Basic auth and SubActivity.
 */
package com.tellenix.scene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.tellenix.AppTest;
import com.tellenix.calendar.CalendarActivity;
import com.tellenix.server.ReplacementServer;
import com.tellenix.yunimemo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.weldelor.library.XadNewConnect;

/** The main screen's jobs, with the test playing the browser engine's part. */
public class MainScreenTest extends AppTest {
    static final String BASE = ReplacementServer.BASE;
    static final String TOP = BASE + "/sp/unimemo/member_top.php";
    static final String START_PAGE = BASE + "/sp/unimemo/index.php?device=android&version=3";

    /**
     * The main screen's single WebView, through which every load and callback in these tests goes.
     */
    static WebView web(Activity main) {
        return main.findViewById(R.id.wvWebView);
    }

    static String lastUrl(Activity main) {
        return shadowOf(web(main)).getLastLoadedUrl();
    }

    /**
     * The app's preference file, which holds the memo_user session value and push_setting.
     */
    static SharedPreferences prefs(Activity main) {
        return main.getSharedPreferences("unimemo_sp", Context.MODE_PRIVATE);
    }

    /**
     * Presses at (100, 100) and releases at the given point. Whether the logo is skipped depends
     * on how far the release lies from the press.
     */
    static void tapLogo(MainActivity main, int upX, int upY) {
        View logo = main.findViewById(R.id.flLogoLayout);
        main.onTouch(logo, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        main.onTouch(logo, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, upX, upY, 0));
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void logoAnimationEndsAndLoadingCoverHidesOnPageFinish() throws Exception {
        MainActivity main = openMain();
        assertTrue(main.m_fShowLogo);
        // Three seconds of looper time let the logo animation end and its layout disappear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, main.findViewById(R.id.flLogoLayout).getVisibility());
        assertFalse(main.m_fShowLogo);

        assertEquals(View.VISIBLE, main.findViewById(R.id.flLoading).getVisibility());
        // The test replays the page-finish callback itself, which is what hides the loading cover.
        main.m_MyWebViewClient.onPageFinished(web(main), START_PAGE);
        assertEquals(View.GONE, main.findViewById(R.id.flLoading).getVisibility());
    }

    @Test
    public void logoTapSkipsOnlyWithin32Pixels() throws Exception {
        MainActivity main = openMain();
        // Moving 40 pixels along x keeps the logo. Moving 32 on both axes still counts as a tap,
        // so the limit applies to each axis and includes 32.
        tapLogo(main, 140, 100);
        assertTrue(main.m_fShowLogo);
        tapLogo(main, 132, 68);
        assertFalse(main.m_fShowLogo);
        assertEquals(View.GONE, main.findViewById(R.id.flLogoLayout).getVisibility());
    }

    @Test
    public void loadingCoverHidesAfterTenSecondsWithoutPageFinish() throws Exception {
        MainActivity main = openMain();
        // With no page finish, the cover's own ten-second limit hides it. The wait allows twelve
        // seconds.
        main.showLoading();
        idleUntil(() -> main.findViewById(R.id.flLoading).getVisibility() == View.GONE, 12000);
    }

    @Test
    public void footerButtonsWorkOnTheMemberTopPage() throws Exception {
        MainActivity main = openMain();
        WebView web = web(main);
        // On pages other than the member top the footer stays disabled. On the member top it is
        // enabled only at page finish, not at page start.
        main.m_MyWebViewClient.onPageStarted(web, BASE + "/sp/unimemo/login.php", null);
        main.m_MyWebViewClient.onPageFinished(web, BASE + "/sp/unimemo/login.php");
        assertFalse(main.findViewById(R.id.btnFooter1).isEnabled());

        main.m_MyWebViewClient.onPageStarted(web, TOP, null);
        assertFalse(main.findViewById(R.id.btnFooter1).isEnabled());
        main.m_MyWebViewClient.onPageFinished(web, TOP);
        // Four footer buttons load a javascript: URL that calls the page's NativeConnect.load with
        // a page name. Button 7 loads an outside address.
        int[] js = {R.id.btnFooter1, R.id.btnFooter4, R.id.btnFooter5, R.id.btnFooter6};
        String[] pages = {"play_history", "mission_list", "ranking", "password"};
        for (int i = 0; i < js.length; i++) {
            main.findViewById(js[i]).performClick();
            assertEquals("javascript:NativeConnect.load('" + pages[i] + "');", lastUrl(main));
        }
        main.findViewById(R.id.btnFooter7).performClick();
        assertEquals("https://service.example/sp/app/record/record_top.php", lastUrl(main));

        main.findViewById(R.id.btnFooter2).performClick();
        ShadowActivity.IntentForResult calendar = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CalendarActivity.class.getName(), calendar.intent.getComponent().getClassName());
        // The calendar is started for result with request code 998.
        assertEquals(998, calendar.requestCode);

        // A denied camera permission brings up a dialog whose negative button opens the app's
        // settings page.
        main.findViewById(R.id.btnFooter3).performClick();
        assertEquals(MainActivity.REQUEST_CAMERA, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(MainActivity.REQUEST_CAMERA, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted(main).getAction());

        // A non-member top page disables button 7 again.
        main.m_MyWebViewClient.onPageStarted(web, BASE + "/sp/unimemo/no_member_top.php", null);
        main.m_MyWebViewClient.onPageFinished(web, BASE + "/sp/unimemo/no_member_top.php");
        assertFalse(main.findViewById(R.id.btnFooter7).isEnabled());
    }

    @Test
    public void linkRoutingFollowsTheWhiteListAndSchemes() throws Exception {
        MainActivity main = openMain();
        WebView web = web(main);
        MyWebViewClient client = main.m_MyWebViewClient;
        // Until the logo is skipped, every link is left to the WebView.
        assertFalse("no routing while the logo shows", client.shouldOverrideUrlLoading(web, "https://other.example/"));
        tapLogo(main, 100, 100);

        // White-listed game pages open in SubActivity.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://site.example/sp/unimemo/game_event/game_top.php"));
        assertEquals(SubActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        String[][] outside = {
                {"https://play.google.com/store/apps/details?id=a.b", "https://play.google.com/store/apps/details?id=a.b"},
                {"https://other.example/page", "https://other.example/page"},
                {"unibrowser://news.example/a", "https://news.example/a"},
                {"tel:0120", "tel:0120"},
                {"unim-app://?pname=com.example.none&url=https%3A%2F%2Fapp.example%2F", "market://details?id=com.example.none"},
                {"unim-app://?pname=com.tellenix.yunimemo&url=https%3A%2F%2Fapp.example%2F", "https://app.example/"},
        };
        for (String[] link : outside) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(web, link[0]));
            Intent intent = nextStarted(main);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }

        // White-listed pages stay in the WebView. psn: and footer: links are consumed without
        // starting any activity.
        assertFalse(client.shouldOverrideUrlLoading(web, TOP));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.memo-service.example/sp/unimemo/page.php"));
        assertTrue(client.shouldOverrideUrlLoading(web, "psn:open"));
        assertTrue(client.shouldOverrideUrlLoading(web, "footer:1"));
        assertNull(nextStarted(main));
    }

    @Test
    public void sessionCookieIsKeptRestoredAndClearedOnLogout() throws Exception {
        MainActivity main = openMain();
        WebView web = web(main);
        tapLogo(main, 100, 100);
        CookieManager cookies = CookieManager.getInstance();
        // On page start, the memo_user cookie is copied into the preferences and into the user
        // agent's parentheses.
        cookies.setCookie(TOP, "a=1");
        cookies.setCookie(TOP, "memo_user=abc");
        main.m_MyWebViewClient.onPageStarted(web, TOP, null);
        assertEquals("abc", prefs(main).getString("memo_user", ""));
        assertTrue(web.getSettings().getUserAgentString().endsWith(" UnimemoUser (abc)"));
        assertFalse(web.getSettings().getSavePassword());

        // After the cookies are cleared, loadUrl puts the saved memo_user back before loading, so
        // the session survives.
        cookies.removeAllCookies(null);
        main.loadUrl(TOP);
        assertTrue(cookies.getCookie("https://memo-service.example/").contains("memo_user=abc"));
        assertTrue(web.getSettings().getUserAgentString().endsWith(" UnimemoUser (abc)"));

        // A pending uniopCookie takes precedence. loadUrl stores it as memo_user and empties the
        // static, so it is used only once.
        Define.uniopCookie = "linked";
        main.loadUrl(TOP);
        assertEquals("linked", prefs(main).getString("memo_user", ""));
        assertEquals("", Define.uniopCookie);

        // Both logout forms clear the saved value and the cookie, load the start page and empty
        // the user agent's parentheses. The looper idle lets the queued logout work run.
        String[] logouts = {BASE + "/sp/logout.php", "rmc:logout"};
        for (String logout : logouts) {
            main.loadUrl(TOP);
            assertTrue(main.m_MyWebViewClient.shouldOverrideUrlLoading(web, logout));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", prefs(main).getString("memo_user", ""));
            assertNull(cookies.getCookie("https://memo-service.example/"));
            assertEquals(START_PAGE, lastUrl(main));
            assertTrue(web.getSettings().getUserAgentString().endsWith(" UnimemoUser ()"));

            // The first login page after a logout clears the WebView history.
            main.m_MyWebViewClient.onPageStarted(web, BASE + "/sp/unimemo/login2.php", null);
            main.m_MyWebViewClient.onPageFinished(web, BASE + "/sp/unimemo/login2.php");
            assertTrue(shadowOf(web).wasClearHistoryCalled());
        }
    }

    @Test
    public void webLinkHandsTheLoginCookieOverAndOpensThePage() throws Exception {
        Utility.setInitApp(org.robolectric.RuntimeEnvironment.getApplication(), 1);
        // A web link carrying login_cookie. The main screen sets its value as the memo_user cookie
        // and opens the page without that parameter, keeping the others.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://memo-service.example/sp/unimemo/member_top.php?u=7&mid=9&login_cookie=tok"));
        VersionCheckActivity start = Robolectric.buildActivity(VersionCheckActivity.class, link).setup().get();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = nextStarted(start)) != null, 10000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        String url = lastUrl(main);
        assertTrue(url, url.startsWith("https://memo-service.example/sp/unimemo/member_top.php?"));
        assertTrue(url.contains("u=7") && url.contains("mid=9") && !url.contains("login_cookie"));
        assertTrue(CookieManager.getInstance().getCookie("https://memo-service.example/").contains("memo_user=tok"));

        Intent again = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://memo-service.example/sp/unimemo/news.php?u=8&mid=1"));
        VersionCheckActivity second = Robolectric.buildActivity(VersionCheckActivity.class, again).setup().get();
        idleUntil(() -> (next[0] = nextStarted(second)) != null, 10000);
        // A second link reaches the already open main screen as a new intent and opens its page.
        controller.newIntent(next[0]);
        assertTrue(lastUrl(main).startsWith("https://memo-service.example/sp/unimemo/news.php?"));

        // A link for another host is not taken up, and URL_FROM_WEB stays empty.
        Intent foreign = new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/sp/a.php?u=1&mid=2"));
        Robolectric.buildActivity(VersionCheckActivity.class, foreign).setup();
        assertEquals("", Define.URL_FROM_WEB);
    }

    @Test
    public void firstRunAsksForPushConsentOnce() throws Exception {
        // Not openMain: without setInitApp this is a first run, which shows the push consent
        // dialog once the logo is skipped.
        MainActivity main = startToMain(Robolectric.setupActivity(VersionCheckActivity.class));
        idleUntil(() -> main.m_fGetWhiteList, 10000);
        tapLogo(main, 100, 100);
        assertSame(main.m_adNotif, latestDialog());
        assertTrue(main.m_adNotif.isShowing());
        // Declining marks the app as initialised and stores push_setting as false. checkNotif
        // afterwards does not show the dialog again.
        click(main.m_adNotif, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, Utility.getInitApp(main));
        assertFalse(prefs(main).getBoolean("push_setting", true));

        main.checkNotif();
        assertSame(main.m_adNotif, latestDialog());
        assertFalse(main.m_adNotif.isShowing());
    }

    @Test
    public void backGoesBackInTheWebViewElseAsksToQuit() throws Exception {
        MainActivity main = openMain();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // When the WebView can go back, Back goes back in its history and asks nothing.
        shadowOf(web(main)).setCanGoBack(true);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web(main)).getGoBackInvocations());

        // Otherwise Back asks to quit. The negative button keeps the screen open and the positive
        // one finishes it.
        shadowOf(web(main)).setCanGoBack(false);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        click(main.m_adEnd, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.m_adEnd.isShowing());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        click(main.m_adEnd, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void longPressOnAnImageWithAFileNameSavesIt() throws Exception {
        MainActivity main = openMain();
        WebView web = web(main);
        // An image URL without an fn parameter is not offered for saving, though the long press is
        // still consumed.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                BASE + "/sp/unimemo/image.php?size=s"));
        assertTrue(main.onLongClick(web));
        assertNull(latestDialog());

        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                BASE + "/sp/unimemo/image.php?fn=photo.png"));
        assertTrue(main.onLongClick(web));
        // Storage permission is requested first, and a denial offers the app's settings page.
        assertEquals(MainActivity.REQUEST_FILE, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(MainActivity.REQUEST_FILE, new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                new int[]{PackageManager.PERMISSION_DENIED});
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted(main).getAction());

        // With permission granted and storage mounted, the menu's first item downloads the image,
        // and a toast names the saved file.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(main.onLongClick(web));
        shadowOf(latestDialog()).clickOnItem(0);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("photo.pngを保存しました", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageSaveSendsTheCookieOnlyToWhiteListedHosts() throws Exception {
        MainActivity main = openMain();
        // A thread-safe list, because the challenge server's handler thread adds to it while this
        // thread reads its size.
        List<Headers> requests = new CopyOnWriteArrayList<>();
        HttpServer images = challengeServer(requests);
        try {
            main.m_strWebViewCookie = "memo_user=member-0001";
            for (String host : new String[]{"localhost", "127.0.0.1"}) {
                int sent = requests.size();
                main.m_strSaveImageURL = "http://" + host + ":" + images.getAddress().getPort() + "/image.php?fn=photo.png";
                main.downloadImage();
                // Each download must reach the server before the next one starts, so the request
                // order matches the host order.
                idleUntil(() -> requests.size() > sent, 10000);
            }
        } finally {
            images.stop(0);
        }
        assertFalse(requests.get(0).containsKey("Cookie"));
        assertEquals("memo_user=member-0001", requests.get(1).getFirst("Cookie"));
    }

    @Test
    public void picturesFolderNumbersAFileWhoseNameIsTaken() throws Exception {
        MainActivity main = openMain();
        XadNewConnect download = connect(new XadNewConnect(main), BASE + "/sp/unimemo/image.php?fn=photo.png", "");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // This branch is the one for SDK < 29: on SDK 35, MediaStore then refuses its _data column,
        // so only the files it writes are checked.
        File dir = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Saving photo.png twice: the second write finds the name taken and uses photo(1).png,
        // updating m_strSaveImageFileName. Each file's length equals the downloaded size.
        for (String name : new String[]{"photo.png", "photo(1).png"}) {
            main.m_strSaveImageFileName = "photo.png";
            main.writeDataFolder(download);
            assertEquals(name, main.m_strSaveImageFileName);
            assertEquals(download.getDataSize(), new File(dir, name).length());
        }
    }

    @Test
    public void fileChooserHandsThePickedFileOrNothingBack() throws Exception {
        MainActivity main = openMain();
        Uri[][] received = new Uri[1][];
        // Covers a picked image and a cancel. The callback gets that one URI, or null on cancel.
        for (Uri picked : new Uri[]{Uri.parse("content://media/external/images/1"), null}) {
            // Seeded with a non-null value, so a null afterwards shows that the callback ran.
            received[0] = new Uri[]{Uri.EMPTY};
            main.m_MyWebChromeClient.onShowFileChooser(web(main), value -> received[0] = value, null);
            ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
            assertEquals("image/*", chooser.intent.getType());
            shadowOf(main).receiveResult(chooser.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    picked == null ? null : new Intent().setData(picked));
            assertArrayEquals(picked == null ? null : new Uri[]{picked}, received[0]);
        }
    }

    /** unim-gps:// up to the wait for a fix, with the location permission as given. */
    static void startGpsSearch(MainActivity main) {
        // The logo is skipped first, because link routing waits for it.
        tapLogo(main, 100, 100);
        assertTrue(main.m_MyWebViewClient.shouldOverrideUrlLoading(web(main), "unim-gps://"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.flGpsLoading).getVisibility());
        // Runs queued tasks one at a time until either the location request has begun or a
        // permission has been asked for. It stops before any fix arrives.
        while (main.m_xadLocation == null && shadowOf(main).getLastRequestedPermission() == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void gpsSearchLoadsTheSearchPageWithTheFix() throws Exception {
        MainActivity main = openMain();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startGpsSearch(main);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The search page loads no sooner than 2900 ms after the fix, with the fix's latitude and
        // longitude in its query.
        long started = System.currentTimeMillis();
        idleUntil(() -> lastUrl(main).contains("friend_search"), 8000);
        assertTrue(System.currentTimeMillis() - started >= 2900);
        assertEquals(BASE + "/sp/unimemo/gps/friend_search.php?lat=35.5&lon=139.25", lastUrl(main));
        assertEquals(View.GONE, main.findViewById(R.id.flGpsLoading).getVisibility());
    }

    @Test
    public void gpsSearchWithoutAFixIn20SecondsShowsTheError() throws Exception {
        MainActivity main = openMain();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startGpsSearch(main);
        // Moving the start time back 20 seconds lets the next check see the timeout without any
        // waiting.
        main.m_dblGpsStartTime -= 20000;
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.m_adLocationError.isShowing());
        click(main.m_adLocationError, DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, main.findViewById(R.id.flGpsLoading).getVisibility());
    }

    @Test
    public void gpsSearchRefusedShowsTheSettingsDialog() throws Exception {
        MainActivity main = openMain();
        startGpsSearch(main);
        // No permission was granted here, so the search asks for it under REQUEST_GPS_TO_SEND.
        assertEquals(MainActivity.REQUEST_GPS_TO_SEND, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(MainActivity.REQUEST_GPS_TO_SEND,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(main.m_adGpsPermission.isShowing());
        assertEquals(View.GONE, main.findViewById(R.id.flGpsLoading).getVisibility());
    }

    @Test
    public void pageErrorShowsTheErrorPageAndRetryGoesBack() throws Exception {
        MainActivity main = openMain();
        shadowOf(web(main)).setCanGoBack(true);
        // -2 is WebViewClient's host-lookup error. The screen shows its bundled error page and a
        // retry dialog.
        main.m_MyWebViewClient.onReceivedError(web(main), -2, "host lookup", TOP);
        assertEquals("file:///android_asset/billy_error.html", lastUrl(main));
        assertTrue(main.m_adWebViewError.isShowing());
        // Retry goes back in the WebView history, away from the error page.
        click(main.m_adWebViewError, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(web(main)).getGoBackInvocations());
    }

    @Test
    public void swipeRefreshReloads() throws Exception {
        MainActivity main = openMain();
        main.onRefresh();
        assertEquals(1, shadowOf(web(main)).getReloadInvocations());
    }

    @Test
    public void unimAppLinksSplitIntoPackageAndUrl() {
        // Returns null for other schemes, and otherwise {pname, url} whichever order they come in.
        // When url comes last it runs to the end of the link and keeps its own ? and &.
        assertNull(Utility.getUnimApp("https://app.example/"));
        assertArrayEquals(new String[]{"com.a", "https://b.example/?q=1"},
                Utility.getUnimApp("unim-app://?pname=com.a&url=https://b.example/?q=1"));
        assertArrayEquals(new String[]{"com.a", "x"}, Utility.getUnimApp("unim-app://?url=x&pname=com.a"));
        assertArrayEquals(new String[]{"p", "https://h/?a=1&b=2"}, Utility.getUnimApp("unim-app://?pname=p&url=https://h/?a=1&b=2"));
    }

    @Test
    public void basicAuthIsAnsweredOnlyWithAnIdAndToWhiteListedHosts() throws Exception {
        MainActivity main = openMain();
        String[] answered = new String[1];
        android.webkit.HttpAuthHandler handler = new android.webkit.HttpAuthHandler() {
            @Override
            public void proceed(String id, String password) {
                answered[0] = id + ":" + password;
            }

            @Override
            public void cancel() {
                answered[0] = "cancelled";
            }
        };
        // With no ID configured, the request is cancelled even for a white-listed host.
        main.m_MyWebViewClient.onReceivedHttpAuthRequest(web(main), handler, "127.0.0.1", "members");
        assertEquals("cancelled", answered[0]);
        // These statics outlive the test, so the finally block empties them again.
        Define.AUTH_BASIC_ID = "staff";
        Define.AUTH_BASIC_PASS = "secret";
        try {
            main.m_MyWebViewClient.onReceivedHttpAuthRequest(web(main), handler, "other.example", "members");
            assertEquals("cancelled", answered[0]);
            main.m_MyWebViewClient.onReceivedHttpAuthRequest(web(main), handler, "127.0.0.1", "members");
        } finally {
            Define.AUTH_BASIC_ID = "";
            Define.AUTH_BASIC_PASS = "";
        }
        assertEquals("staff:secret", answered[0]);
    }

    @Test
    public void miniGameScreenTurnsForTheGameAndClosesOnTheMemberTop() {
        // The mini-game screen opens on the GAME_URL string.
        SubActivity sub = Robolectric.setupActivity(SubActivity.class);
        WebView web = sub.subWebView;
        assertEquals(sub.getString(R.string.GAME_URL), shadowOf(web).getLastLoadedUrl());
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // It turns landscape for the mini-game page and back to portrait for the result page.
        client.onPageFinished(web, "https://memo-service.example/sp/unimemo/unigame/minigame.html");
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, sub.getRequestedOrientation());
        client.onPageFinished(web, "https://memo-service.example/sp/unimemo/game_event/game_result.php");
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, sub.getRequestedOrientation());

        // Game pages stay in its WebView, while unim-app: and tel: links go out as they do on the
        // main screen.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://memo-service.example/sp/unimemo/unigame/minigame.html"));
        assertTrue(client.shouldOverrideUrlLoading(web, "unim-app://?pname=com.example.none&url=x"));
        assertEquals("market://details?id=com.example.none", nextStarted(sub).getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0120"));
        assertEquals("tel:0120", nextStarted(sub).getDataString());
        assertFalse(sub.isFinishing());
        // A member top link ends the mini-game screen.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://service-one.example/sp/unimemo/member_top.php"));
        assertTrue(sub.isFinishing());
    }

    @Test
    public void miniGameLinkThatNoAppHandlesIsDropped() {
        SubActivity sub = Robolectric.setupActivity(SubActivity.class);
        // checkActivities makes startActivity fail when nothing resolves the intent. The link is
        // still consumed and the screen stays open.
        shadowOf(sub.getApplication()).checkActivities(true);
        assertTrue(shadowOf(sub.subWebView).getWebViewClient().shouldOverrideUrlLoading(sub.subWebView, "nothing-opens-this:x"));
        assertFalse(sub.isFinishing());
    }
}
