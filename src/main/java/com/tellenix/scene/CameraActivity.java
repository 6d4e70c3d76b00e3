/*
 * Runs a full-screen portrait QR scanning screen. XadQrCamera delivers decoded strings to
 * readCode, which accepts a code only if it starts with one of Define.MATCH_QR_URL and the host
 * ends there, appends it to the history in shared preferences, and then asks to close. Every close
 * request from a scan, the back key or the back button is checked and set under m_objFinish and
 * carried out by runFinish, posted on m_Handler. When location permission was granted, runFinish
 * waits for a location fix or a time limit so that Define holds GPS data for the code. A rejected
 * code shows one error dialog at a time, and dismissing it either completes a pending finish or
 * clears m_fFinish.
 */
package com.tellenix.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.socdm.d.adgeneration.ADG;
import com.tellenix.adgeneration.AdgMain;
import com.tellenix.yunimemo.R;

import jp.weldelor.library.XadDisplay;
import jp.weldelor.library.XadGraphics;
import jp.weldelor.library.XadImage;
import jp.weldelor.library.XadLocation;
import jp.weldelor.library.XadLocationListener;
import jp.weldelor.library.XadQrCamera;
import jp.weldelor.library.XadUtil;

public class CameraActivity extends Activity implements View.OnClickListener, XadQrCamera.XadQrCameraListener, XadLocationListener {

    /**
     * Reference sizes for the reading frame: a 300x300 area on a 640x480 base, scaled to the
     * screen in getQrArea.
     */
    public final int QR_BASE_AREA_W = 300;
    public final int QR_BASE_AREA_H = 300;
    public final int QR_BASE_DIPS_W = 640;
    public final int QR_BASE_DIPS_H = 480;
    /**
     * Extra pixels added to each side of the cursor bitmap in createCursor, which leaves room for
     * the corner marks and centre ticks around the frame.
     */
    public final int QR_BASE_AREA_F = 40;
    /**
     * Left, top, width and height of the reading frame in screen pixels, filled by
     * setupCameraLayout from getQrArea.
     */
    public int QR_AREA_X = 0;
    public int QR_AREA_Y = 0;
    public int QR_AREA_W = 0;
    public int QR_AREA_H = 0;
    /**
     * Last accepted code, where "" means none. readCode skips a repeat of it, and onDismiss reads
     * "" as no scan waiting to finish.
     */
    String m_strLastData = "";

    int m_nDisplayW, m_nDisplayH;

    CameraActivity m_This = null;

    XadQrCamera m_xadQrCamera = null;

    /**
     * Built while the activity is constructed, so posted Runnables run on the main thread, where
     * dialogs, finish() and view changes belong.
     */
    Handler m_Handler = new Handler();

    HistoryManager m_HistoryManager = new HistoryManager();

    /**
     * Lock shared by readCode, onKeyDown and onClick, so that only the first of them can set
     * m_fFinish and post runFinish.
     */
    Object m_objFinish = new Object();

    boolean m_fFinish = false;

    /**
     * The back key does nothing while false. runFinish sets it false after finish(), and
     * onActivityResult sets it back to true.
     */
    boolean m_fBackKey = true;
    boolean m_isShowQRErrorDialog = false;

    XadLocation m_Location;
    /**
     * Time of the last onResume in milliseconds, which starts runFinish's 3 s and 10 s waits. The
     * back paths set it to 0 so that the 10 s limit has already passed and runFinish finishes at
     * once.
     */
    double m_dblLocationTimer = 0;
    /**
     * Set once in onCreate from the fine-location permission. When false, m_Location stays null
     * and runFinish does not wait.
     */
    boolean m_fLocationService = false;

    XadDisplay m_xadDisplay;

    // 広告を表示するためのクラス
    private AdgMain m_AdgMain = null;

    SurfaceView sv;
    FrameLayout flCameraFrame;

    int nCameraFrameW = 0;
    int nCameraFrameH = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before setupCameraLayout, which reads the screen size from it.
        m_xadDisplay = new XadDisplay(this);
        //フルスクリーンにします。ステータスバーを消すために必要です。
        m_xadDisplay.setFullScreen();
        //ActivityからTitleバーをなくします
        m_xadDisplay.setNoTitle();

        m_This = this;

        // Sets the content view. The ad_container lookup below depends on that, so it must come
        // after this call.
        setupCameraLayout();

        // location
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            m_fLocationService = true;
        } else {
            m_fLocationService = false;
        }
        // m_Location stays null without permission, so onResume, onPause and onDestroy check it
        // before use.
        if (m_fLocationService) {
            m_Location = new XadLocation(this);
            m_Location.initXadLocation();
        }

        String strId = this.getString(R.string.AD_GENERATION_ID);

        ADG.AdFrameSize frameSize = ADG.AdFrameSize.SP;

        m_AdgMain = new AdgMain();
        m_AdgMain.initAdgMain(this, strId, frameSize);
        // The ad view is added into the layout that setupCameraLayout just set.
        FrameLayout flAdg = (FrameLayout)findViewById(R.id.ad_container);
        flAdg.addView(m_AdgMain.getAdg());

        m_fFinish = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onDestroy() {
        System.gc();
        super.onDestroy();
        // m_xadQrCamera was created in setupCameraLayout during onCreate, so it is not null here.
        m_xadQrCamera.onDestroy();
        if(m_Location!=null){
            m_Location.releaseXadLocation();
        }
        if (m_AdgMain != null){
            m_AdgMain.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        m_xadQrCamera.onResume();
        if (m_Location != null) {
            m_Location.startXadLocation("all", 1L, 1.0F, this);
        }
        // Restarts runFinish's location wait from this resume.
        m_dblLocationTimer = System.currentTimeMillis();
        if (m_AdgMain != null) {
            m_AdgMain.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        m_xadQrCamera.onPause();
        if (m_Location != null) {
            m_Location.pauseLocation();
        }
        if (m_AdgMain != null) {
            m_AdgMain.pause();
        }
    }



    /**
     * Handles each decoded frame. A null code and a repeat of m_strLastData are ignored, an
     * unmatched code posts the error dialog, and the first matched code is saved to history and
     * posts runFinish.
     */
    @Override
    public void readCode(XadQrCamera qrcam, XadQrCamera.XadQrCameraData tReadCode) {

        String strCode = tReadCode.codeValue;

        try {
            setDebugMessage(strCode);

            if ((strCode == null) || !m_strLastData.equals(strCode)) {

                // QR読取りチェック
                if (strCode != null) {

                    // Once m_fFinish is set, later frames return here, so one scan cannot post
                    // runFinish twice.
                    synchronized (m_objFinish) {
                        if (m_fFinish) {
                            return;
                        }

                        boolean flgQROK = false;

                        // Any single prefix match accepts the code, so the order of MATCH_QR_URL
                        // does not matter.
                        for (int i = 0; i < Define.MATCH_QR_URL.length; i++) {
                            if (matchesQrUrl(strCode, Define.MATCH_QR_URL[i])) {
                                flgQROK = true;
                                break;
                            }
                        }

                        // 一致しない場合はエラーダイアログを出す
                        if (!flgQROK) {
                            // m_fFinish is left unchanged. The same code usually arrives again on
                            // later frames, but runShowErrorDialog ignores repeats while its
                            // dialog is open.
                            m_Handler.post(new runShowErrorDialog());
                            return;
                        }

                        SharedPreferences pref = getSharedPreferences(Define.SP_NAME, Context.MODE_PRIVATE);

                        // Historyへ追加
                        m_HistoryManager.addHistory("", strCode);
                        m_HistoryManager.saveHistory(pref);

                        // Set before runFinish is posted, because runFinish returns this value and
                        // onDismiss checks it.
                        m_strLastData = new String(strCode);

                        //画面を閉じます
                        setDebugMessage("QROK!!to finish");
                        m_fFinish = true;
                        m_Handler.post(new runFinish());
                    }
                }
            }
        } catch (Exception e) {
            setDebugMessage("error:" + e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is always consumed, so the default handling never closes the activity; only
        // runFinish does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (m_fBackKey) {
                synchronized (m_objFinish) {
                    if (m_fFinish) {
                        return true;
                    }

                    // A zero timer makes runFinish skip the location wait: it resets the GPS data
                    // and finishes at once.
                    m_dblLocationTimer = 0;
                    setDebugMessage("to finish");
                    m_fFinish = true;
                    // An empty result tells onDismiss that no scanned code is waiting.
                    m_strLastData = "";
                    m_Handler.post(new runFinish());
                }
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Consumes the release too, so that the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Same close path as the back key, but without the m_fBackKey check.
            case R.id.btnCameraBack:
                synchronized (m_objFinish) {
                    if (m_fFinish) {
                        return;
                    }

                    m_dblLocationTimer = 0;
                    setDebugMessage("to finish");
                    m_fFinish = true;
                    m_strLastData = "";
                    m_Handler.post(new runFinish());
                    return;
                }

            // Starts HistoryActivity and finishes this activity right away, without going through
            // runFinish.
            case R.id.btnCameraHistory: {
                Intent intent = new Intent(getApplicationContext(), HistoryActivity.class);
                startActivityForResult(intent, 0);
                finish();
                break;
            }

            case R.id.btnPopupClose:
                // Rebuilds the whole screen. setupCameraLayout sets the content view again,
                // re-inits the camera and reloads the history.
                setupCameraLayout();
                break;
        }
    }

    @Override
    public void onLocationChanged(XadLocation xadLocation, Location location, double dblLatitude, double dblLongitude, double dblAltitude) {
        // Publishes the fix to Define, which sets the flag that runFinish waits for after 3 s.
        Define.setGpsData(location.getProvider(), dblLatitude, dblLongitude, dblAltitude);
        if(Define.DEBUG_MODE){
            ((TextView)findViewById(R.id.tvDebugGPS1)).setText("LAT:" + Define.getLatitude());
            ((TextView)findViewById(R.id.tvDebugGPS2)).setText("LON:" + Define.getLongitude());
        }
    }

    public void setDebugMessage(String strMessage){
        // Does nothing outside debug mode. Errors, such as a missing view, are swallowed.
        if(Define.DEBUG_MODE){
            try{
                TextView tvDebug = (TextView)findViewById(R.id.tvDebugMessage);
                tvDebug.setText(strMessage);
            } catch (Exception e){

            }
        }
    }

    /**
     * Called from onCreate and again on btnPopupClose. Each call replaces the content view, so all
     * view lookups and click listeners must be redone here.
     */
    public void setupCameraLayout() {
        // Layout
        setContentView(R.layout.camera_activity_portrait);

        sv = (SurfaceView)findViewById(R.id.svCameraView);

        final ViewTreeObserver observer = sv.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                sv.getWidth();
                sv.getHeight();
            }
        });

        // The debug area is hidden unless DEBUG_MODE is on. In debug mode only the two GPS lines
        // are shown.
        if(!Define.DEBUG_MODE){
            LinearLayout ll = (LinearLayout)findViewById(R.id.llDebugArea);
            ll.setVisibility(View.GONE);
        }

        // Debug Mode
        if (Define.DEBUG_MODE) {
            try {

                LinearLayout ll = (LinearLayout)findViewById(R.id.llDebugArea);
                ll.setVisibility(View.VISIBLE);

                TextView tv = (TextView)findViewById(R.id.tvDebugMessage);
                tv.setVisibility(View.GONE);
                Button btnDebugAdd = (Button)findViewById(R.id.btnDebugAddHistory);
                btnDebugAdd.setVisibility(View.GONE);
                btnDebugAdd.setOnClickListener(this);
                Button btnDebugDel = (Button)findViewById(R.id.btnDebugDelHistory);
                btnDebugDel.setVisibility(View.GONE);
                btnDebugDel.setOnClickListener(this);
                Button btnDebugShow = (Button)findViewById(R.id.btnDebugShowImage);
                btnDebugShow.setVisibility(View.GONE);
                btnDebugShow.setOnClickListener(this);

                tv = (TextView)findViewById(R.id.tvDebugGPS1);
                tv.setVisibility(View.VISIBLE);
                tv = (TextView)findViewById(R.id.tvDebugGPS2);
                tv.setVisibility(View.VISIBLE);
                btnDebugShow.setVisibility(View.GONE);


            } catch (Exception e) {

            }
        }

        m_nDisplayW = m_xadDisplay.getWidthPixels();
        m_nDisplayH = m_xadDisplay.getHeightPixels();

        // QrCamera
        if(m_xadQrCamera ==null) {
            // Reuses the existing camera on later calls and only runs initQrCamera again with the
            // new surface.
            m_xadQrCamera = new XadQrCamera();
        }
        m_xadQrCamera.initQrCamera(this, R.id.svCameraView, m_nDisplayW, m_nDisplayH, this);


        // getQrArea puts the width in right and the height in bottom, not the far edges.
        Rect rcQrRanging = getQrArea(m_nDisplayW, m_nDisplayH);
        QR_AREA_X = rcQrRanging.left;
        QR_AREA_Y = rcQrRanging.top;
        QR_AREA_W = rcQrRanging.right;
        QR_AREA_H = rcQrRanging.bottom;


        ImageView ivCursor = (ImageView) findViewById(R.id.ivQrCursor);
        // The cursor is the frame size plus QR_BASE_AREA_F. CENTER scaling keeps it unscaled in
        // the middle of its view.
        ivCursor.setImageBitmap(createCursor(QR_AREA_W, QR_AREA_H));
        ivCursor.setScaleType(ImageView.ScaleType.CENTER);


        //カメラ終了ボタンを登録する
        ImageButton btnCameraClose = (ImageButton) findViewById(R.id.btnCameraBack);
        btnCameraClose.setOnClickListener(this);
        ImageButton btnCameraHistory = (ImageButton) findViewById(R.id.btnCameraHistory);
        btnCameraHistory.setOnClickListener(this);

        String strVersion = XadUtil.getVersionName(this);
        int nVer1 = 0;
        int nVer2 = 0;
        int nVer3 = 0;

        // The version name needs at least three dot-separated integer parts, or parsing throws.
        // Each part keeps only its last digit to index a digit image, so "2.13.4" shows 2, 3 and
        // 4.
        String[] strVers = strVersion.trim().split("\\.");

        nVer1 = Integer.parseInt(strVers[0]) % 10;
        nVer2 = Integer.parseInt(strVers[1]) % 10;
        nVer3 = Integer.parseInt(strVers[2]) % 10;

        int[] nVerImg = {
                R.drawable.ver_num_00,
                R.drawable.ver_num_01,
                R.drawable.ver_num_02,
                R.drawable.ver_num_03,
                R.drawable.ver_num_04,
                R.drawable.ver_num_05,
                R.drawable.ver_num_06,
                R.drawable.ver_num_07,
                R.drawable.ver_num_08,
                R.drawable.ver_num_09};

        ImageView iv = (ImageView) findViewById(R.id.ivVersion1);
        iv.setImageResource(nVerImg[nVer1]);
        iv = (ImageView) findViewById(R.id.ivVersion2);
        iv.setImageResource(nVerImg[nVer2]);
        iv = (ImageView) findViewById(R.id.ivVersion3);
        iv.setImageResource(nVerImg[nVer3]);

        // The history is re-read on every layout build from the same preference file that readCode
        // saves to.
        SharedPreferences pref = getSharedPreferences(Define.SP_NAME, Context.MODE_PRIVATE);

        // HistoryManager作成
        m_HistoryManager.init();
        m_HistoryManager.loadHistory(pref);
    }


    /**
     * Finishes the activity with the last code as its result. With location on it may repost
     * itself, waiting for a fix.
     */
    class runFinish implements Runnable {
        @Override
        public void run()  {
            // While the error dialog is open the finish is dropped. Dismissing the dialog posts
            // it again after a valid scan, else clears m_fFinish so a later scan can finish.
            if(m_isShowQRErrorDialog){
                return;
            }

            // Elapsed since resume: under 3 s it always reposts. From 3 s to 10 s it reposts until
            // Define has a fix. At 10 s or more it clears the GPS data and finishes. A scan 1 s
            // after resume therefore closes at the first fix after 3 s, or at 10 s without one.
            if(m_fLocationService) {
                if (m_dblLocationTimer + 10000 <= System.currentTimeMillis()) {
                    Define.resetGpsData(); //タイミングごとにGPSを初期化していく
                } else if (m_dblLocationTimer + 3000 <= System.currentTimeMillis()) {
                    if (!Define.getGPS_F()) {
                        m_Handler.post(new runFinish());
                        return;
                    }
                } else {
                    m_Handler.post(new runFinish());
                    return;
                }
            }

            // The code is handed back both through this static field and as the RESULT_OK extra
            // "key.StringData".
            MainActivity.m_strQRCode = new String(m_strLastData);

            Intent intent = new Intent();
            Bundle bundle = new Bundle();

            bundle.putString("key.StringData", m_strLastData);
            intent.putExtras(bundle);
            m_This.setResult(RESULT_OK, intent);
            m_This.finish();
            // Stops the back key from posting another finish after this one.
            m_fBackKey = false;
        }
    }

    class runShowErrorDialog implements Runnable{
        @Override
        public void run() {
            // Note:重複してダイアログを表示しないようにする
            if(m_isShowQRErrorDialog){
                return;
            }
            // Set before the dialog is shown and cleared only in onDismiss. This flag also makes
            // runFinish drop its finish while the dialog is open.
            m_isShowQRErrorDialog = true;

            // The OK button has no listener, so it only dismisses the dialog, which then runs
            // onDismiss.
            AlertDialog.Builder dialog = new AlertDialog.Builder(m_This);
            dialog.setTitle(Define.qrErrorDialogTitle)
                    .setMessage(Define.qrErrorDialogMessage)
                    .setPositiveButton(Define.qrErrorDialogButtonText, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            m_isShowQRErrorDialog = false;
                            // A valid code read while the dialog was open finishes now; its later
                            // frames are skipped as duplicates.
                            if (m_fFinish && !m_strLastData.equals("")) {
                                m_Handler.post(new runFinish());
                                return;
                            }
                            m_fFinish = false;
                        }
                    })
                    .show();
        }
    }

    // QRコードのURLが登録済みのURLで始まり、ホスト名がそこで終わっているかを調べる
    private static boolean matchesQrUrl(String strCode, String strPrefix) {
        if (!strCode.startsWith(strPrefix)) {
            return false;
        }
        // A prefix ending in "/" already marks the end of the host. An exact-length match is the
        // bare prefix itself.
        if (strPrefix.endsWith("/") || strCode.length() == strPrefix.length()) {
            return true;
        }
        // The code is longer than the prefix here, so this index is valid.
        char c = strCode.charAt(strPrefix.length());
        return c == '/' || c == '?' || c == '#';
    }

    // 読み取り範囲枠を取る
    public Rect getQrArea(int nScreenW, int nScreenH) {
        // Scales from the shorter side. For a 1080x1920 portrait screen the scale is 1080/640 =
        // 1.6875 and the area is 506x506, with left 540-253 = 287 and top 960-253 = 707.
        Rect rc = new Rect();

        float fScale = 0;

        if (nScreenW <= nScreenH) {
            fScale = nScreenW / (float) QR_BASE_DIPS_W;
        } else {
            fScale = nScreenH / (float) QR_BASE_DIPS_H;
        }

        rc.right = (int) ((fScale * QR_BASE_AREA_W));
        rc.bottom = (int) ((fScale * QR_BASE_AREA_H));

        rc.left = (nScreenW / 2) - (rc.right / 2);
        rc.top = ((nScreenH / 2) - (rc.bottom / 2));

        return rc;
    }

    // カーソルを作る
    // nAreaW:エリアの幅　nAreaH:エリアの高さ
    public Bitmap createCursor(int nAreaW, int nAreaH) {

        // The original size is kept for the centre ticks, because nAreaW and nAreaH are changed
        // below.
        int nBaseW=nAreaW,nBaseH=nAreaH;

        // For a 506x506 area the bitmap is 546x546.
        XadImage xadImg = XadImage.createImage(nAreaW + QR_BASE_AREA_F, nAreaH + QR_BASE_AREA_F);
        XadGraphics graphics = xadImg.getGraphics();

        // Far corners land 21 px in from the right and bottom edges, matching the 21 px offset of
        // the near corners. For 506 that is 525 of 546.
        nAreaW += QR_BASE_AREA_F - 21;
        nAreaH += QR_BASE_AREA_F - 21;

        graphics.setColor(255, 0, 0);

        //定数はちょっと余裕を持たせて

        //四隅の四角
        //左上
        graphics.drawLine(QR_BASE_AREA_F / 2 + 1, QR_BASE_AREA_F / 2 + 1, QR_BASE_AREA_F / 2 + 36, QR_BASE_AREA_F / 2 + 1, 3);
        graphics.drawLine(QR_BASE_AREA_F / 2 + 1, QR_BASE_AREA_F / 2 + 1, QR_BASE_AREA_F / 2 + 1, QR_BASE_AREA_F / 2 + 36, 3);
        //左下
        graphics.drawLine(QR_BASE_AREA_F / 2 + 1, nAreaH, QR_BASE_AREA_F / 2 + 36, nAreaH, 3);
        graphics.drawLine(QR_BASE_AREA_F / 2 + 1, nAreaH, QR_BASE_AREA_F / 2 + 1, nAreaH - 35, 3);
        //右上
        graphics.drawLine(nAreaW, QR_BASE_AREA_F / 2 + 1, nAreaW - 35, QR_BASE_AREA_F / 2 + 1, 3);
        graphics.drawLine(nAreaW, QR_BASE_AREA_F / 2 + 1, nAreaW, QR_BASE_AREA_F / 2 + 36, 3);
        //右下
        graphics.drawLine(nAreaW, nAreaH, nAreaW - 35, nAreaH, 3);
        graphics.drawLine(nAreaW, nAreaH, nAreaW, nAreaH - 35, 3);

        //中央の十字マーク
        graphics.drawLine((nBaseW + QR_BASE_AREA_F) / 2, 1, (nBaseW + QR_BASE_AREA_F) / 2, QR_BASE_AREA_F + 1, 3);
        // The ticks run from the bitmap edge 40 px inward at each side's midpoint, which is 273
        // for 506+40.
        graphics.drawLine((nBaseW + QR_BASE_AREA_F) / 2, nBaseH - 1, (nBaseW + QR_BASE_AREA_F) / 2, nBaseH + QR_BASE_AREA_F - 1, 3);
        graphics.drawLine(1, (nBaseH + QR_BASE_AREA_F) / 2, QR_BASE_AREA_F + 1, (nBaseH + QR_BASE_AREA_F) / 2, 3);
        graphics.drawLine(nBaseW - 1, (nBaseH + QR_BASE_AREA_F) / 2, nBaseW + QR_BASE_AREA_F - 1, (nBaseH + QR_BASE_AREA_F) / 2, 3);

        //バイナリ変換
        Bitmap bmpImage = xadImg.getImage();

        return bmpImage;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-enables the back key whenever a started activity returns a result.
        m_fBackKey = true;
    }
}
