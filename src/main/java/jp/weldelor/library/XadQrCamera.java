/*
 * Wraps a Google Play Services camera source and a QR-only barcode detector behind a SurfaceView,
 * and hands each decoded code to a listener. initQrCamera sizes the view, registers the surface
 * callback and builds the detector and camera source. The camera starts only once a surface
 * exists, either from surfaceCreated or from onResume when fStartSurface is set. onPause stops the
 * camera, surfaceDestroyed releases it and sets it to null, and onResume or surfaceCreated rebuild
 * it when it is null. onDestroy tears everything down and clears the activity, so onResume and
 * onPause do nothing until initQrCamera runs again.
 */
package jp.weldelor.library;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

public class XadQrCamera {
    public interface XadQrCameraListener {
        public void readCode(XadQrCamera qrcam, XadQrCameraData dat);
    }

    /**
     * An inner class, so each instance is bound to a XadQrCamera. receiveDetections fills it with
     * copies of the barcode's value and box.
     */
    public class XadQrCameraData {
        public String codeValue = "";                   // QRコードの内容
        public Rect rcBoundingBox = new Rect();         // QRコードの座標/サイズ
    }

    /**
     * Set in initQrCamera and passed to the listener as qrcam. Until then it is null.
     */
    private XadQrCamera m_This;

    /**
     * onResume starts the camera only when this is true, because starting needs a live
     * SurfaceHolder. surfaceDestroyed and onDestroy set it back to false.
     */
    private boolean fStartSurface = false;              // サーフェイスの表示開始済!!

    private CameraSource cameraSource;                  // カメラソース
    private XadQrCameraListener m_Listener = null;      // 検出用リスナー

    /**
     * A new detector is built by every setupCameraSource call. onDestroy releases it and sets it
     * to null.
     */
    BarcodeDetector barcodeDetector;                    // 解析用バーコードデテクター
    static final int BARCODE_FORMATS = Barcode.QR_CODE; // QRのみ検出！
    private Activity m_Activity = null;                 // メインアクティビティ
    private SurfaceView surfaceView;                    // サーフェイス

    public XadQrCamera() {
        fStartSurface = false;
        m_Listener = null;
    }

    // 初期化関数

    public int initQrCamera(Activity act, int nSurfaceID, int nScreenWidth, int nScreenHeight, XadQrCameraListener listener) {
        // Precondition: nSurfaceID must name a SurfaceView in act's current layout, or the cast or
        // getLayoutParams fails.
        m_This = this;
        m_Activity = act;
        m_Listener = listener;      // QRコードの検出を受け取るリスナーを登録

        // 表示用サーフェイスの登録
        surfaceView = (SurfaceView) m_Activity.findViewById(nSurfaceID);

        // Takes the shorter screen side. For a 1080x1920 screen that is 1080, which gives a
        // 1080x1440 camera area.
        int nWidth = (nScreenWidth > nScreenHeight) ? nScreenHeight : nScreenWidth;

        // 画面の短辺を幅とし、高さはその4/3をカメラエリアにする
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.width = nWidth;
        // The float division gives the fraction, and the int cast truncates it. For example, 1000
        // becomes 1333.33 and then 1333.
        params.height = (int) (params.width * 4 / 3.0f);
        surfaceView.setLayoutParams(params);
        // From here on, surfaceCreated is what starts the camera.
        surfaceView.getHolder().addCallback(surfaceCallback);

        // カメラソースのセットアップ
        setupCameraSource();

        // Returns 0 on every path that does not throw.
        return 0;
    }

    // アクティビティのレジューム/サスペンド処理に合わせて、カメラの開始/停止を行う

    public void onResume() {
        // Before initQrCamera, or after onDestroy, this does nothing.
        if (m_Activity == null)
            return;

        // Rebuilds the source when surfaceDestroyed has set it to null.
        if (cameraSource == null)
            setupCameraSource();

        if (fStartSurface)
            startCameraSource(surfaceView.getHolder());
    }

    public void onPause() {
        if (m_Activity == null)
            return;

        // Only stops the camera; the source is kept so onResume can start it again.
        if (cameraSource != null)
            cameraSource.stop();
    }

    public void onDestroy() {
        // デストラクタ処理

        if (cameraSource != null) {
            // Stops before releasing, then sets the field to null so the null checks elsewhere
            // rebuild it.
            cameraSource.stop();
            cameraSource.release();
            cameraSource = null;
        }

        if (barcodeDetector != null) {
            // Detaches the processor first, so no further detections reach the listener.
            barcodeDetector.setProcessor(null);
            barcodeDetector.release();
        }
        barcodeDetector = null;

        if (surfaceView != null) {
            // Removing the callback keeps later surface events from rebuilding a camera with no
            // activity.
            surfaceView.getHolder().removeCallback(surfaceCallback);
            surfaceView = null;
        }

        m_Activity = null;
        fStartSurface = false;
        m_Listener = null;
    }

    // カメラソースの設定処理

    private void setupCameraSource() {
        // Uses m_Activity as the context. It is called from initQrCamera, onResume and
        // surfaceCreated, and each call replaces both the detector and the camera source.
        barcodeDetector = new BarcodeDetector.Builder(m_Activity)
                .setBarcodeFormats(BARCODE_FORMATS)
                .build();
        barcodeDetector.setProcessor(detectorProcessor);            // プロセッサのセット

        cameraSource = new CameraSource.Builder(m_Activity, barcodeDetector)
                .setAutoFocusEnabled(true)
                .build();
    }

    // カメラ表示の開始処理

    private void startCameraSource(SurfaceHolder holder) {
        // start can fail, for example with SecurityException when the camera permission is
        // missing. Failures are only logged, and the camera stays idle.
        try {
            // カメラソースのスタート
            cameraSource.start(holder);
        } catch (SecurityException e) {
            Log.e("", "", e);
        } catch (Exception e) {
            Log.e("", "", e);
        }
    }

    // QRコード検出プロセッサのインスタンス

    private Detector.Processor<Barcode> detectorProcessor = new Detector.Processor<Barcode>() {
        @Override
        public void release() {
        }

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            // 検出したQRコードの情報をゲットし、リスナーに通知する
            for (int i = 0; i < detections.getDetectedItems().size(); ++i) {
                // The detected items form a sparse array keyed by id, so each item is read by the
                // key at index i.
                int key = detections.getDetectedItems().keyAt(i);
                Barcode barcode = detections.getDetectedItems().get(key);

                String strCodeValue = barcode.rawValue;             // QRコードの内容文字列
                Rect rcCodeBox = barcode.getBoundingBox();          // QRコードの座標/サイズ

                // 検出結果を通知する
                XadQrCameraData dat = new XadQrCameraData();
                // Copies the string and the rectangle, so the listener gets its own objects.
                dat.codeValue = new String(strCodeValue);
                dat.rcBoundingBox = new Rect(rcCodeBox);

                // Checked for every item, because onDestroy sets the listener to null.
                if (m_Listener != null)
                    m_Listener.readCode(m_This, dat);
            }
        }
    };

    // サーフェイスの表示コール処理

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Set before starting, so a later onResume can restart the camera after a pause.
            fStartSurface = true;
            // surfaceDestroyed nulls cameraSource, so a surface made again while resumed rebuilds it.
            if (cameraSource == null)
                setupCameraSource();
            startCameraSource(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Cleared first, so onResume will not start the camera against a surface that is gone.
            fStartSurface = false;
            // The field ends up null even if stop or release throws, so the next surfaceCreated or
            // onResume rebuilds the source.
            try {
                // サーフェイスの廃棄
                cameraSource.stop();
                cameraSource.release();
                cameraSource = null;
            } catch (Exception e) {
                cameraSource = null;
            }
        }
    };
}
