/*
 * Robolectric tests that drive the QR scanner screen, its saved history and the shared GPS fix,
 * with the test standing in for the camera and the decoder. The scan helper builds a batch holding
 * one barcode and hands it to the processor read by reflection from m_xadQrCamera, so each code
 * takes the same path a live detection would. Most tests open a fresh CameraActivity, scan, and
 * idle the main looper so posted work and dialogs run. They then check whether the activity is
 * finishing, the result intent's "key.StringData" extra, and the "qr_history" entry in the
 * "unimemo_sp" preferences. Define holds static state that lasts across tests, and two tests set
 * or reset it.
 */
package com.tellenix.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.tellenix.AppTest;
import com.tellenix.yunimemo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The QR scanner and its history; the test plays the camera and the decoder. */
public class QrScannerTest extends AppTest {

    /** Hands a code to the processor that XadQrCamera registered on its BarcodeDetector. */
    @SuppressWarnings("unchecked")
    static void scan(CameraActivity camera, String code) {
        // Only rawValue and cornerPoints are set; the corners outline an 80-pixel square, so code
        // that reads cornerPoints gets four points rather than null.
        Barcode barcode = new Barcode();
        barcode.rawValue = code;
        barcode.cornerPoints = new Point[]{new Point(10, 10), new Point(90, 10), new Point(90, 90), new Point(10, 90)};
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, barcode);
        // The field is looked up by name at runtime, so renaming detectorProcessor in XadQrCamera
        // breaks this helper only when a test runs, not at compile time.
        Detector.Processor<Barcode> processor = ReflectionHelpers.getField(camera.m_xadQrCamera, "detectorProcessor");
        // The Frame.Metadata is empty, and true marks the detector as operational.
        processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
    }

    static CameraActivity openCamera() {
        // setup() takes the activity through create, start and resume, so the scanner is in its
        // resumed state before any scan.
        return Robolectric.buildActivity(CameraActivity.class).setup().get();
    }

    @Test
    public void scanFromTheFooterButtonOpensTheCodeWithTheFix() throws Exception {
        MainActivity main = openMain();
        // Granting the permission to the shadow application does not stop the request; the next
        // assert still expects a request with REQUEST_CAMERA.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The TOP page is started and finished through the web view client before the footer is
        // clicked.
        main.m_MyWebViewClient.onPageStarted(MainScreenTest.web(main), MainScreenTest.TOP, null);
        main.m_MyWebViewClient.onPageFinished(MainScreenTest.web(main), MainScreenTest.TOP);
        main.findViewById(R.id.btnFooter3).performClick();
        assertEquals(MainActivity.REQUEST_CAMERA, shadowOf(main).getLastRequestedPermission().requestCode);
        // Robolectric does not answer permission requests, so both results are delivered by hand:
        // the camera grant first, then the location grant under REQUEST_GPS_TO_CAMERA, and only
        // then is the scanner started.
        main.onRequestPermissionsResult(MainActivity.REQUEST_CAMERA, new String[]{Manifest.permission.CAMERA},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(MainActivity.REQUEST_GPS_TO_CAMERA, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scanner = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(999, scanner.requestCode);

        // The activity is built from the intent that main sent, so any extras it carried reach the
        // scanner.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, scanner.intent).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        // The fix is fed to the camera activity's LocationManager; its 35.5 and 139.25 reappear
        // later as the lat and lon parameters.
        shadowOf(camera.getSystemService(LocationManager.class)).simulateLocation(fix);
        String code = "https://memo-service.example/sp/unimemo/qr.php?id=5";
        scan(camera, code);
        long started = System.currentTimeMillis();
        // Waiting is capped at 8000 ms. The 2500 ms lower bound checks that the scanner waits for
        // a fix before finishing, with some slack for the clock.
        idleUntil(camera::isFinishing, 8000);
        assertTrue("waits at least 3 s for a fix", System.currentTimeMillis() - started >= 2500);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        assertEquals(code, result.getStringExtra("key.StringData"));
        assertTrue(camera.getSharedPreferences("unimemo_sp", Context.MODE_PRIVATE).getString("qr_history", "").contains("qr.php?id=5"));

        // Passing the result back to main must load the scanned URL with the fix appended, and
        // must then clear the GPS flag.
        shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK, result);
        assertEquals(code + "&lat=35.5&lon=139.25", MainScreenTest.lastUrl(main));
        assertFalse(Define.getGPS_F());
    }

    @Test
    public void scannerShowsItsFrameAndVersion() {
        CameraActivity camera = openCamera();
        Bitmap cursor = ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.ivQrCursor)).getDrawable()).getBitmap();
        // The cursor image is 40 pixels wider than QR_AREA_W.
        assertEquals(camera.QR_AREA_W + 40, cursor.getWidth());
        // The three version views must be set from these drawables, in this order.
        int[] digits = {R.drawable.ver_num_02, R.drawable.ver_num_09, R.drawable.ver_num_01};
        int[] views = {R.id.ivVersion1, R.id.ivVersion2, R.id.ivVersion3};
        for (int i = 0; i < 3; i++) {
            ImageView digit = camera.findViewById(views[i]);
            assertEquals(digits[i], shadowOf(digit.getDrawable()).getCreatedFromResId());
        }
        // The expected rectangles are centred squares: (1080-506)/2 = 287 and (1920-506)/2 = 707;
        // with 450 on 1200 by 720 the offsets are 375 and 135. The last two fields hold the side
        // length.
        Rect area = camera.getQrArea(1080, 1920);
        assertEquals(new Rect(287, 707, 506, 506), area);
        assertEquals(new Rect(375, 135, 450, 450), camera.getQrArea(1200, 720));
    }

    @Test
    public void anotherHostShowsOneErrorDialogAndTheSameCodeIsTakenOnce() throws Exception {
        CameraActivity camera = openCamera();
        // The host only begins with the registered one. The second detection arrives while the
        // error is pending and must not open a second dialog.
        scan(camera, "https://memo-service.example.evil.test/qr");
        scan(camera, "https://memo-service.example.evil.test/qr");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        String code = "https://memo-service.example/sp/unimemo/qr.php?id=6";
        // The same valid code is read twice; after it the activity is finishing, and a fresh
        // manager loaded from the preferences must hold a single entry.
        scan(camera, code);
        scan(camera, code);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.isFinishing());
        HistoryManager history = new HistoryManager();
        history.loadHistory(camera.getSharedPreferences("unimemo_sp", Context.MODE_PRIVATE));
        assertEquals(1, history.getHistorySize());
    }

    @Test
    public void codeReadWhileTheErrorShowsIsHandedBackWhenItCloses() throws Exception {
        CameraActivity camera = openCamera();
        scan(camera, "http://other.example/");
        shadowOf(Looper.getMainLooper()).idle();
        String code = "https://memo-service.example/sp/unimemo/qr.php?id=7";
        // A valid code read while the error dialog is open must not finish the activity straight
        // away. It is kept and returned once the dialog's positive button is pressed.
        scan(camera, code);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(camera.isFinishing());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(camera.isFinishing());
        assertEquals(code, shadowOf(camera).getResultIntent().getStringExtra("key.StringData"));
    }

    @Test
    public void surfaceMadeAgainWhileResumedGetsACameraSource() {
        CameraActivity camera = openCamera();
        android.view.SurfaceHolder.Callback surface = ReflectionHelpers.getField(camera.m_xadQrCamera, "surfaceCallback");
        android.view.SurfaceHolder holder = new android.view.SurfaceView(camera).getHolder();
        // The surface is destroyed and created again while the activity stays resumed; afterwards
        // the camera must hold a cameraSource.
        surface.surfaceDestroyed(holder);
        surface.surfaceCreated(holder);
        assertNotNull(ReflectionHelpers.getField(camera.m_xadQrCamera, "cameraSource"));
    }

    @Test
    public void backFinishesWithAnEmptyResultAfterTheErrorDialog() throws Exception {
        CameraActivity camera = openCamera();
        scan(camera, "http://other.example/");
        shadowOf(Looper.getMainLooper()).idle();
        // A back key pressed while the error dialog is open must be ignored.
        camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("back is dropped while the error shows", camera.isFinishing());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        camera.findViewById(R.id.btnCameraBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.isFinishing());
        // Leaving by the back button returns an empty string in the extra, not null.
        assertEquals("", shadowOf(camera).getResultIntent().getStringExtra("key.StringData"));
    }

    @Test
    public void qrHostMatchEndsAtTheRegisteredHost() {
        // Each row gives the scanned URL, the registered prefix and the expected result. A path, a
        // query or nothing at all may follow the host. A longer host that only starts with the
        // registered one does not match, and neither does http against https.
        String[][] cases = {
                {"https://memo-service.example/sp/qr.php", "https://memo-service.example/", "true"},
                {"https://memo2017.vendor.example", "https://memo2017.vendor.example", "true"},
                {"https://memo2017.vendor.example/qr", "https://memo2017.vendor.example", "true"},
                {"https://memo2017.vendor.example?id=1", "https://memo2017.vendor.example", "true"},
                {"https://memo2017.vendor.example.evil.test/qr", "https://memo2017.vendor.example", "false"},
                {"http://memo-service.example/qr", "https://memo-service.example/", "false"},
        };
        for (String[] c : cases) {
            // matchesQrUrl is reached by reflection with the scanned URL first and the registered
            // prefix second.
            boolean match = ReflectionHelpers.callStaticMethod(CameraActivity.class, "matchesQrUrl",
                    ClassParameter.from(String.class, c[0]), ClassParameter.from(String.class, c[1]));
            assertEquals(c[0], Boolean.parseBoolean(c[2]), match);
        }
    }

    @Test
    public void historyKeepsTheNewestUpToItsLimit() throws Exception {
        // HISTORY_MAX is static and stays 30 for any test that runs later.
        Define.HISTORY_MAX = 30;
        HistoryManager history = new HistoryManager();
        // Thirty-one codes go in (code0 to code30), so code0 drops out: getHistory(0) is the
        // oldest entry kept and getHistoryR()[0] is the newest.
        for (int i = 0; i <= 30; i++) history.addHistory("", "code" + i);
        assertEquals(30, history.getHistorySize());
        assertEquals("code1", history.getHistory(0).m_strHistoryQR);
        assertEquals("code30", history.getHistoryR()[0].m_strHistoryQR);

        android.content.SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("unimemo_sp", Context.MODE_PRIVATE);
        // Saving to and loading from preferences must keep the order, and a manager with no
        // entries returns null from getHistoryR, not an empty array.
        history.saveHistory(prefs);
        HistoryManager loaded = new HistoryManager();
        loaded.loadHistory(prefs);
        assertEquals("code30", loaded.getHistoryR()[0].m_strHistoryQR);
        assertNull(new HistoryManager().getHistoryR());
    }

    @Test
    public void historyListsNewestFirstAndMailsAboutACode() throws Exception {
        CameraActivity camera = openCamera();
        // The history button starts HistoryActivity and finishes the camera.
        camera.findViewById(R.id.btnCameraHistory).performClick();
        Intent toHistory = shadowOf(camera).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), toHistory.getComponent().getClassName());
        assertTrue(camera.isFinishing());

        // The history is saved after the camera has left, so HistoryActivity reads it only during
        // its own setup. Old is added before new, and the list must show new first.
        HistoryManager saved = new HistoryManager();
        saved.addHistory("", "https://memo-service.example/old");
        saved.addHistory("", "https://memo-service.example/new");
        saved.saveHistory(camera.getSharedPreferences("unimemo_sp", Context.MODE_PRIVATE));
        HistoryActivity list = Robolectric.buildActivity(HistoryActivity.class, toHistory).setup().get();
        ListView rows = list.findViewById(R.id.lstHistory);
        History first = (History) rows.getAdapter().getItem(0);
        assertEquals("https://memo-service.example/new", first.m_strHistoryQR);

        // Building row 1 with no view to reuse gives the row for the older code.
        android.view.View row = rows.getAdapter().getView(1, null, rows);
        row.findViewById(R.id.btnContact).performClick();
        Intent mail = shadowOf(list).getNextStartedActivity();
        // The contact button sends a SENDTO intent to a bare "mailto:" whose body holds the
        // entry's date followed by a newline and ends with its code.
        assertEquals("android.intent.action.SENDTO", mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        History old = (History) rows.getAdapter().getItem(1);
        assertTrue(body.contains(old.m_strHistoryDate + "\n"));
        assertTrue(body.endsWith("https://memo-service.example/old"));

        // Closing the list must start CameraActivity again and finish the list.
        list.findViewById(R.id.btnPopupClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void gpsFixFromTheGpsProviderWinsOverOthers() {
        Define.resetGpsData();
        assertFalse(Define.getGPS_F());
        // With no gps fix yet, a network fix is taken.
        Define.setGpsData("network", 1.5, 2.5, 0);
        assertEquals(1.5, Define.getLatitude(), 0);
        // A fix from the gps provider replaces it and sets the flag. A later network fix still
        // replaces the latitude while the flag stays set.
        Define.setGpsData("gps", 35.5, 139.25, 10);
        assertEquals(35.5, Define.getLatitude(), 0);
        assertEquals(139.25, Define.getLongitude(), 0);
        Define.setGpsData("network", 3.5, 4.5, 0);
        assertEquals(3.5, Define.getLatitude(), 0);
        assertTrue(Define.getGPS_F());
        // Resetting clears the flag and sets the latitude back to 0.
        Define.resetGpsData();
        assertFalse(Define.getGPS_F());
        assertEquals(0, Define.getLatitude(), 0);
    }
}
