/*
 * Hosts a WebView-driven screen: after the layout is set it fetches a domain whitelist, plays a
 * logo intro, reads settings and loads a start page whose requests carry a session cookie value
 * copied into the user agent. Page-start and page-finish events decide footer button state, save
 * the cookie and clear history through the one-shot m_fClearHistory flag. Footer buttons navigate,
 * or open calendar and QR camera screens whose results come back through onActivityResult using
 * static fields as the hand-off. Long-pressed images are downloaded and written to shared storage,
 * and a GPS flow polls for a location fix before loading a search URL with the coordinates. The
 * activity is itself the listener for views, animations, dialogs, connections and location, and
 * each callback tells its source apart by comparing it with a stored field.
 */
package com.tellenix.scene;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tellenix.calendar.CalendarActivity;
import com.tellenix.yunimemo.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import jp.weldelor.library.XadDisplay;
import jp.weldelor.library.XadExFile;
import jp.weldelor.library.XadLocation;
import jp.weldelor.library.XadLocationListener;
import jp.weldelor.library.XadNewConnect;
import jp.weldelor.library.XadNewConnectListener;
import jp.weldelor.library.XadUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object serves as every callback target: view clicks and touches, logo animations, all
 * AlertDialogs, network connections, swipe refresh and location updates all report here, so each
 * handler must check which source fired before acting.
 */
public class MainActivity
        extends Activity
        implements
        View.OnClickListener,
        Animation.AnimationListener,
        DialogInterface.OnClickListener,
        View.OnLongClickListener,
        View.OnTouchListener,
        XadNewConnectListener,
        SwipeRefreshLayout.OnRefreshListener
        ,XadLocationListener
{
	/**
	 * Reference to the activity for anonymous Runnables and listeners, where `this` would mean the
	 * inner object instead.
	 */
	MainActivity m_This;

	public static Intent m_itRichPush;

	FrameLayout m_flLogo;
	ImageView m_ivLogo;
	Animation m_animLogoIn;
	Animation m_animLogoOut;

	/**
	 * Built in onCreate; its button handler in onClick(DialogInterface, int) dismisses it and
	 * steps the WebView back one page.
	 */
	AlertDialog m_adWebViewError = null;
    AlertDialog m_adEnd;
	SharedPreferences m_SP = null;
	/**
	 * Decides in setupWebView whether the custom WebViewClient and WebChromeClient are attached;
	 * it is filled from shared preferences in init, so it must be read before setupWebView runs.
	 */
	ReferencesWebViewSettings m_Settings = new ReferencesWebViewSettings();

	MyWebViewClient m_MyWebViewClient;
	MyWebChromeClient m_MyWebChromeClient;

	/**
	 * Image-save state shared between onLongClick, the save dialog, downloadImage and the writers;
	 * the file name comes from the image URL's fn parameter, and writeDataFolder may rewrite it
	 * with a counter.
	 */
	AlertDialog m_adSaveImageDialog = null;
	String m_strSaveImageFileName = "";
	String m_strSaveImageURL = "";

    /**
     * Set by onPageStarted from the page file name and read by hideLoading, so the footer buttons
     * become usable again only while a member top page is showing.
     */
    public boolean m_fShowFooter = false;

    /**
     * One-shot request to wipe WebView history; logout, onPageStarted and the whitelist retry set
     * it, and onPageFinished clears history and resets it to false.
     */
    public boolean m_fClearHistory = false;

	/**
	 * Read in onActivityResult when request 998 returns; a non-null, non-empty value is loaded
	 * straight into the WebView.
	 */
	public static String m_strFromCalendarURL = "";

	/**
	 * Last session cookie value seen in onPageStarted; logout empties it.
	 */
	public static String m_strCookieData = "";

	/**
	 * Read when request 999 returns; a non-empty value is treated as the URL to load, optionally
	 * with coordinates appended.
	 */
	public static String m_strQRCode = "";

	/**
	 * Consumed only when login2.php starts loading: if true it turns into a history clear, and it
	 * is reset to false either way.
	 */
	public boolean m_fLogoutClearHistory = false;

	/**
	 * Full cookie string for the last finished page, captured in onPageFinished and sent as the
	 * Cookie header of image downloads to whitelisted hosts.
	 */
	String m_strWebViewCookie = "";

	/**
	 * Connection that fetches the whitelist; startWhiteList releases any previous one first, and
	 * xadNewConnectFinish recognises its result by identity.
	 */
	XadNewConnect m_xadWhiteList = null;
	/**
	 * Becomes true only after a whitelist response has been parsed without error.
	 */
	public boolean m_fGetWhiteList = false;

	/**
	 * Recreated on every startWhiteList call and shown when the whitelist fetch or its parsing
	 * fails.
	 */
	AlertDialog m_adConnectError = null;

	/**
	 * Captured once in onCreate; m_strUserAgent is always built as this value plus a cookie
	 * marker, and logout resets to it.
	 */
	String m_strDefaultUserAgent = "";
	String m_strUserAgent = "";

	/**
	 * True while the logo overlay is on screen; taps on it are ignored once this turns false.
	 */
	public boolean m_fShowLogo = true;

	/**
	 * Finger-down position kept so the matching finger-up can be tested against a 32-pixel
	 * tolerance box.
	 */
	Point m_ptTouchPos = new Point(0, 0);

	/**
	 * Argument of the latest loadUrl(String) call, reloaded after a successful whitelist retry.
	 */
	String m_strLastUrl = "";

	/**
	 * Set when the user retries the whitelist fetch, so the next successful fetch reloads
	 * m_strLastUrl; cleared after a successful parse.
	 */
	boolean m_fWhiteRetry = false;

	MyWebView mMyWebView;

	SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Pull-to-refresh may start only while this is true and the WebView is scrolled to the top;
	 * lifting a finger off the WebView resets it to false.
	 */
	public boolean mEnableSwipeRefresh;

	/**
	 * Created with the activity, so posts to it run on the UI thread; the loading timeout uses it
	 * to leave the Timer thread before touching views.
	 */
	Handler hLoadingCheck = new Handler();
	/**
	 * Replaced by a new Timer after every cancel, because a cancelled Timer rejects any further
	 * schedule call.
	 */
	Timer tm = new Timer();

	//------------------------------------------
	//
	//    GPSのための定数など
	//
	//------------------------------------------
	XadLocation m_xadLocation = null;
	/**
	 * Compared by identity in xadNewConnectFinish to recognise a location-send result, and
	 * released when GPS times out.
	 */
	XadNewConnect m_xadLocationConnect = null;
	AlertDialog m_adLocationError = null;
	/**
	 * Start of a GPS attempt in milliseconds from System.currentTimeMillis; waitGetGps measures
	 * its 3-second and 20-second limits from it.
	 */
	double m_dblGpsStartTime = 0;

	/**
	 * Permission request codes passed to requestPermissions and matched in
	 * onRequestPermissionsResult; the activity results use separate codes 998 and 999.
	 */
	public static final int REQUEST_CAMERA = 1;
	public static final int REQUEST_FILE = 2;
	public static final int REQUEST_GPS_TO_CAMERA = 3;
	public static final int REQUEST_GPS_TO_SEND = 4;

	/**
	 * Permission-denied dialogs; each is set back to null when its hold button is pressed.
	 */
	AlertDialog m_adCameraPermission = null;
	AlertDialog m_adFilePermission = null;
	AlertDialog m_adGpsPermission = null;

	// アニメーション初期化
	public void initAnimation() {
		// Needs setContentView to have run; touch listeners on both the frame and the image let a
		// tap anywhere on the logo skip the intro through onTouch.
		m_flLogo = (FrameLayout) findViewById(R.id.flLogoLayout);
		m_ivLogo = (ImageView) findViewById(R.id.ivLogo);
		m_flLogo.setOnTouchListener(this);
		m_ivLogo.setOnTouchListener(this);
		// Both animations report to this activity, and onAnimationEnd tells them apart with equals
		// to chain logo-in into logo-out.
		m_animLogoIn = AnimationUtils.loadAnimation(this, R.anim.anim_logo_in);
		m_animLogoIn.setAnimationListener(this);
		m_animLogoOut = AnimationUtils.loadAnimation(this, R.anim.anim_logo_out);
		m_animLogoOut.setAnimationListener(this);
		// ロゴだけ再取得
		m_ivLogo = (ImageView) findViewById(R.id.ivLogo);
		// ロゴインから開始
		m_ivLogo.startAnimation(m_animLogoIn);
	}

	/**
	 * When logo-in ends, notification setup runs and the whole frame starts fading out; when
	 * logo-out ends the frame is removed and taps stop being handled. checkNotif guards its dialog
	 * with m_adNotif, so reaching it again after a tap skip does not show it twice.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// アニメーションの処理を終えた
		if ( animation.equals(m_animLogoIn) ) {
			// ロゴインが終わったら次はアウト
            checkNotif();
			// The out animation runs on the frame, not the image, so the background leaves
			// together with the logo.
			m_flLogo.startAnimation(m_animLogoOut);
		} else {
			m_flLogo.setVisibility(View.GONE);
			m_fShowLogo = false;
		}
	}

    //----------------------------------------------------------
    //
    //    通知ダイアログ
    //
    //----------------------------------------------------------
    AlertDialog m_adNotif;

	@Override
	public void onAnimationRepeat(Animation animation) { }

	/**
	 * Both branches make the image visible, so it appears whichever animation starts first.
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		// アニメーション開始時にImageViewを表示させる
		if ( animation.equals(m_animLogoIn) ) {
			m_ivLogo.setVisibility(View.VISIBLE);
		} else {
			m_ivLogo.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	
	// ロゴ画面をタップした場合次に進める処理
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// ACTION_DOWN returns true so the view keeps receiving the gesture and the later ACTION_UP
		// arrives here; ACTION_UP returns false and every other action returns true.
		switch (ev.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				m_ptTouchPos.x = (int)ev.getX();
				m_ptTouchPos.y = (int)ev.getY();
				break;
			case MotionEvent.ACTION_UP:
				// ロゴ表示中のみ有効
				if ( m_fShowLogo == false ) {
					break;
				}
				int x = (int)ev.getX();
				int y = (int)ev.getY();
				// Counts as a tap only if the finger lifts within 32 pixels of where it went down
				// on both axes; for example down at (100,200) and up at (120,230) skips the logo,
				// while up at (140,200) is 40 pixels away and is ignored, so drags do not dismiss
				// it.
				if ( m_ptTouchPos.x - 32 <= x && m_ptTouchPos.x + 32 >= x && m_ptTouchPos.y - 32 <= y && m_ptTouchPos.y + 32 >= y ) {
                    checkNotif();
					m_flLogo.setVisibility(View.GONE);
					m_fShowLogo = false;
				}
				return false;
		}
		return true;
	}

    /**
     * A non-zero first-run flag means the user has already answered, so only the stored push
     * setting is fetched; otherwise the notification dialog is built and shown once, and both of
     * its buttons set the flag to 1 in onClick(DialogInterface, int).
     */
    public void checkNotif() {
        //----------------------------------------
        //
        //    初回起動済みの場合のみ
        //    通知設定を取得する
        //
        //----------------------------------------
        int iInitFlag = Utility.getInitApp(this);
        if ( iInitFlag != 0 ) {
            Utility.getPushSetting(this);
        } else if ( m_adNotif == null ) {
            m_adNotif = Utility.createNotifDialog(this, this, this);
            m_adNotif.show();
        }
    }

	/**
	 * Releases any earlier connection before starting a new one, so a retry replaces the pending
	 * fetch; the result is handled in xadNewConnectFinish.
	 */
	public void startWhiteList() {
		// WhiteList更新中のエラー発生
		m_adConnectError = Utility.createConnectErrorDialog(this, this, this);
		if ( m_xadWhiteList != null ) {
			m_xadWhiteList.release();
		}
		m_xadWhiteList = new XadNewConnect(this);
		m_xadWhiteList.setListener(this);
		// On the first launch this runs before init assigns the Define credentials, so it passes
		// whatever values Define holds at that moment.
		m_xadWhiteList.setBasicAuth(Define.AUTH_BASIC_ID, Define.AUTH_BASIC_PASS);
		m_xadWhiteList.startConnect(Define.WHITE_LIST_URL2, "");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_This = this;
		// A throwaway WebView is made only to read the platform's default user agent before any
		// custom marker is appended.
		WebView defaultWebView = new WebView(this);
		m_strDefaultUserAgent = defaultWebView.getSettings().getUserAgentString();

		// タイトルバーなし
        XadDisplay xd = new XadDisplay(this);
        xd.setNoTitle();

		// The layout must exist before the posted Runnable below looks up its views.
		setContentView(R.layout.main_layout);

		//--------------------------------------
		//
		//    ホワイトリスト取得処理 → メイン処理
		//
		//--------------------------------------
		Handler h = new Handler();
		// Runs after onCreate returns, in a fixed order: the whitelist fetch starts, the logo
		// animation begins, then init builds the clients and loads the first page.
		h.post(new Runnable() {
			@Override
			public void run() {
				// 新規でWhiteList取得
				startWhiteList();
				initAnimation();
				init();
			}
		});

        //--------------------------------------
        //
        //    接続エラー処理初期化
        //
        //--------------------------------------
        m_adWebViewError = Utility.createWebViewErrorDialog(this, this, this);
        System.gc();

	}



	@Override
	public void onDestroy() {
		// Each teardown step sits in its own try so one failing call does not skip the rest,
		// ending with destroy after the clients are detached.
		WebView view = (WebView) findViewById(R.id.wvWebView);
		try {
			view.stopLoading();
		} catch (Exception e) {
		}
		try {
			view.clearCache(true);
		} catch (Exception e) {
		}
		try {
			view.clearHistory();
		} catch (Exception e) {
		}
		try {
			view.getSettings().setJavaScriptEnabled(false);
		} catch (Exception e) {
		}
		try {
			view.setWebChromeClient(null);
		} catch (Exception e) {
		}
		try {
			view.setWebViewClient(null);
		} catch (Exception e) {
		}
		try {
			view.destroy();
		} catch (Exception e) {
		}

		// Stops location callbacks from reaching a destroyed activity.
		if ( m_xadLocation != null ) {
			m_xadLocation.releaseXadLocation();
		}
		m_xadLocation = null;

		System.gc();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent rather than the one that first
		// created the activity.
		setIntent(intent);
		//-------------------------------------
		//
		//    Intent取得して、あればURLを開くだけ
		//
		//-------------------------------------
		if ( Define.URL_FROM_WEB.equals("") == false ) {
			// 既に起動中の場合はここに流れてくる
			setupWebView();
			showLoading();
			loadUrl();
		}


	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resumes updates with the same arguments startGetGps uses, but only while a GPS attempt
		// holds a location object.
		if( m_xadLocation != null )
		{
			m_xadLocation.startXadLocation("all", 1, 1, this);
		}
		//--------------------------------------
		//
		//    Configで起動URLをチェックする処理を
		//    実行
		//
		//--------------------------------------
		Utility.checkMainUrls(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses location updates while the screen is not in the foreground; onResume restarts
		// them.
		if( m_xadLocation != null )
		{
			m_xadLocation.pauseLocation();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	//---------------------------------------------
	//
	//    基本画面（プレイ履歴）呼び出し処理
	//
	//---------------------------------------------
	public void init() {
		// メッセージを表示するか（デバッグのときだけ）
		Define.DEBUG_MODE = false;
		// 履歴保存数の設定（無いと30件）
		try {
			// The history limit comes from a string resource; a missing resource or a non-number
			// falls back to 30, so "50" gives 50 while "abc" throws NumberFormatException and
			// gives 30.
			String strVal = getString(R.string.history_max);
			Define.HISTORY_MAX = Integer.parseInt(strVal);
		} catch (Exception e) {
			Define.HISTORY_MAX = 30;
		}
		// BasicAuth
		try {
			String strID = "";
			String strPass = "";
			if ( strID == null ) {
				strID = "";
			}
			if ( strPass == null ) {
				strPass = "";
			}
			// Empty credentials make downloadImage skip Basic authentication even for whitelisted
			// hosts.
			Define.AUTH_BASIC_ID = strID;
			Define.AUTH_BASIC_PASS = strPass;
		} catch (Exception e) {
			Define.AUTH_BASIC_ID = "";
			Define.AUTH_BASIC_PASS = "";
		}
		// デバッグ用表示
		if (Define.DEBUG_MODE) {
			try {
				TextView tv = (TextView) findViewById(R.id.tvDebugMessage);
				tv.setVisibility(View.GONE);
			} catch (Exception e) {
			}
			try {
				Button btn = (Button) findViewById(R.id.btnDebugDelCookie);
				btn.setVisibility(View.GONE);
			} catch (Exception e) {
			}
			try {
				Button btn = (Button) findViewById(R.id.btnDebugPushSetting);
				btn.setVisibility(View.GONE);
			} catch (Exception e) {
			}
			try {
				// デバッグ用（デフォルトは隠す）
				//  カレンダー表示画面
				Button btnCalendar = (Button) findViewById(R.id.btnDebugCalendar);
				btnCalendar.setVisibility(View.VISIBLE);
				btnCalendar.setVisibility(View.GONE);
				btnCalendar.setOnClickListener(this);
			} catch (Exception e) {
			}
			try {
				// デバッグ用（デフォルトは隠す）
				//   AndroidQRコード
				Button btnAndroidQR = (Button) findViewById(R.id.btnDebugAndroidQR);
				btnAndroidQR.setVisibility(View.VISIBLE);
				btnAndroidQR.setVisibility(View.GONE);
				btnAndroidQR.setOnClickListener(this);
			} catch (Exception e) {
			}
		}
		//--------------------------------------
		//
		//    終了時にダイアログで確認する処理の設定
		//
		//--------------------------------------
		m_adEnd = Utility.createEndDialog(this, this, this);

		((ImageButton) findViewById(R.id.btnFooter1)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btnFooter2)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btnFooter3)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btnFooter4)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btnFooter5)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btnFooter6)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btnFooter7)).setOnClickListener(this);
		// SharedPreference読み込み
		m_SP = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// The preferences must be read before setupWebView, which attaches or detaches clients
		// based on m_Settings.
		m_Settings.readSharedPreferences(m_SP);
		// Both clients receive the activity, and setupWebView needs them to exist before it
		// attaches them.
		m_MyWebViewClient = new MyWebViewClient(this);
		m_MyWebChromeClient = new MyWebChromeClient(this);

		// The WebView is configured first, then the overlay blocks input, then the start page is
		// requested.
		setupWebView();
		showLoading();
		loadUrl();

	}

	//---------------------------------------------
	//
	//    フッターボタンのクリック処理
	//
	//---------------------------------------------
	@Override
	public void onClick(View view) {
		// Dispatches the footer buttons by view id; the QR button needs both camera and location
		// permission before the camera opens.
		int id = view.getId();

		switch( id ) {
			case R.id.btnFooter1:
            {
				// Footer pages go through loadUrl(String) so the cookie lookup and user agent are
				// refreshed on each tap.
				loadUrl(Define.FOOTER_PLAY_HISTORY);
            }
			break;
		    case R.id.btnFooter2:
                // The calendar returns through onActivityResult with request code 998.
                startCalendarActivity();
			break;
			case R.id.btnFooter3:
			{
				//------------------------------------
				//
				//    QRコード読み取り
				//    パーミッション権限有無確認
				//
				//------------------------------------
				boolean blCamera = checkCameraPermission();
				// If either permission is missing the camera permission is requested first, even
				// when only location is missing; its granted result then leads on to the location
				// request with REQUEST_GPS_TO_CAMERA.
				boolean blGps = checkGpsPermission();
				if ( blCamera == true && blGps == true ) {
					// 既にカメラ権限がある場合
					startAndroidQRCamera();
				} else {
					// カメラ・GPS権限要求
					requestCameraPermission();
				}
			}
			break;
		    case R.id.btnFooter4:
                loadUrl(Define.FOOTER_MISSION_LIST);
			break;
		    case R.id.btnFooter5:
                loadUrl(Define.FOOTER_RANKING);
			break;
			case R.id.btnFooter6:
            {
                loadUrl(Define.FOOTER_PASSWORD);
            }
            break;
            case R.id.btnFooter7:
            {
                // Loads a fixed absolute page rather than a Define constant, still through
                // loadUrl(String).
                loadUrl("https://service.example/sp/app/record/record_top.php");
            }
            break;
			default:
				break;
		}
	}

	//---------------------------------------------
	//
	//    バックキーイベント処理
	//
	//---------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history while possible; at the first page the exit
		// confirmation dialog is shown instead. Both paths return true so the activity is never
		// closed directly by the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			WebView view = (WebView) findViewById(R.id.wvWebView);
			if ( view.canGoBack() ) {
				view.goBack();
				return true;
			}
			m_adEnd.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//------------------------------------------
	//
	//    キーアップしたときの処理
	//
	//------------------------------------------
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    //---------------------------------------------
	//
	//    起動時のURL表示
	//
	//---------------------------------------------
	public void loadUrl() {
		// A URL handed over in Define.URL_FROM_WEB wins over the main page plus version suffix,
		// and it is emptied afterwards so it is used only once.
		if ( Define.URL_FROM_WEB != "" ) {
			loadUrl(Define.URL_FROM_WEB);
		} else {
			loadUrl(Define.URL_MAIN2 + Define.URL_VERSION);
		}
		Define.URL_FROM_WEB = "";
	}



	//---------------------------------------------------
	//
	//    URLを呼び出す
	//
	//---------------------------------------------------
	public void loadUrl(String strURL) {
		// Finds the session cookie value in three steps: the named cookie in the WebView store for
		// the cookie domain, then the saved copy (written back into the WebView store), then
		// Define.uniopCookie, which overrides both, is saved and is then emptied. The chosen value
		// is appended to the default user agent before the page loads, so the server sees it on
		// every request.
		try{
            //-------------------------------------
            //
            //    パラメータにJavaScriptが入っている
            //    場合は、Cookie制御を行わない
            //
            //-------------------------------------
            m_strLastUrl = new String( strURL );
            String strCookie = "";
            // URLs starting with javascript:NativeConnect skip the cookie store entirely and rely
            // on the saved copy read further down.
            if ( strURL.startsWith("javascript:NativeConnect") == false ) {
                //-------------------------------------
                //
                //    Cookie制御
                //
                //-------------------------------------
                String strWebViewDomain = getString(R.string.cookie_domain_url);
                // Cookie設定
                CookieManager manager = CookieManager.getInstance();

                //-------------------------------------
                //
                //    まずCookieそのものが無いかチェック
                //
                //-------------------------------------
                String strRawCookie = manager.getCookie(strWebViewDomain);
                strCookie = "";    // 無い場合
                if (strRawCookie != null && ! strRawCookie.equals("")) {
                    // 有る場合、正しいか
                    String strCookieName = getString(R.string.cookie_name);
                    // Example: "a=1; sid=xyz" splits into "a=1" and " sid=xyz"; after splitting on
                    // "=" and trimming, the entry whose name matches cookie_name gives "xyz". A
                    // value that itself contains "=" keeps only the part before its next "=".
                    String[] cookies = strRawCookie.split(";");
                    for (String cookie : cookies) {
                        String[] pair = cookie.split("=");
                        // Entries without an "=" are skipped instead of causing an index error.
                        if (pair.length < 2)
                            continue;

                        pair[0] = pair[0].trim();
                        pair[1] = pair[1].trim();
                        if (pair[0].equals(strCookieName)) {
                            strCookie = pair[1];
                            break;
                        }
                    }
                }
                //-------------------------------------
                //
                //    Cookieが空の場合、
                //    保存済みのHttpCookieから取得する
                //
                //-------------------------------------
                if (strCookie.equals("")) {
                    String strHttpCookie = Utility.readHttpCookie(this);
                    if (!strHttpCookie.equals("")) {
                        strCookie = strHttpCookie;
                        // Restores the saved value into the WebView store and flushes it so the
                        // cookie persists for later loads.
                        manager.setCookie(strWebViewDomain, getString(R.string.cookie_name) + "=" + strHttpCookie);
                        manager.flush();
                    }
                }

                //-------------------------------------
                //
                //    連携Cookieの反映処理
                //
                //-------------------------------------
                if (!Define.uniopCookie.equals("")) {
                    // WebViewのCookieに設定し直す
                    manager.setCookie(strWebViewDomain, getString(R.string.cookie_name) + "=" + Define.uniopCookie);
                    // Flushed at once so the new cookie is in the store before the page request
                    // goes out.
                    manager.flush();
                    // HttpCookieに設定し直す
                    strCookie = Define.uniopCookie;
                    Utility.writeHttpCookie(this, strCookie);
                    // 一度だけ使う
                    Define.uniopCookie = "";
                }
            }
			// Covers javascript: URLs and stores with no match; if the saved copy is empty too,
			// the marker ends with empty parentheses.
			if( strCookie.equals("") == true )
			{
				strCookie = Utility.readHttpCookie(this);
			}
			// Example: default agent "X" with cookie "abc" gives "X", the fixed user marker, then
			// "(abc)", replacing any earlier marker because it is always rebuilt from the default.
			m_strUserAgent = m_strDefaultUserAgent + " UnimemoUser (" + strCookie + ")";
            WebView view = (WebView) findViewById(R.id.wvWebView);
			view.getSettings().setUserAgentString(m_strUserAgent);
			view.loadUrl(strURL);
			view.requestFocus();
		} catch ( Exception e ) {
			// A failure only logs; a loading overlay shown before the call still clears through
			// the timeout in showLoading.
			e.printStackTrace();
		}
	}

	public void startCalendarActivity() {
		// カレンダー画面を起動
		Intent calendarintent = new Intent(getApplicationContext(), CalendarActivity.class);
		// Request code 998 is what onActivityResult matches to load m_strFromCalendarURL.
		startActivityForResult(calendarintent, 998);
	}

	//---------------------------------------------
	//
	//    ログアウト処理
	//
	//    ・HttpCookieとWebViewの両方のCookieを消す
	//    ・次の読み込み完了時に履歴を消す
	//
	//---------------------------------------------
	public void logout() {
		// History is cleared at the next onPageFinished, while the user agent loses its cookie
		// marker immediately; needs setupWebView to have run so mMyWebView is set.
		m_fClearHistory = true;
		m_strCookieData = "";
		m_strUserAgent = m_strDefaultUserAgent;
		mMyWebView.getSettings().setUserAgentString(m_strUserAgent);
		// すべてのCookieを削除
		Boolean blDel = true;
		if( blDel == true ) {
			// Cookieクリア
			Define.uniopCookie = "";
			// Both stores are emptied, and Define.uniopCookie is reset so loadUrl cannot restore a
			// cookie from it.
			Utility.removeCookie(this);
			Utility.removeHttpCookie(this);
		}
	}

	//---------------------------------------------
	//
	//    ・WebViewの設定
	//    ・表示以外の変数はここで更新
	//
	//---------------------------------------------
	public void setupWebView() {
		// Called from init and again from onNewIntent, so each call re-attaches clients and
		// replaces the listeners instead of adding new ones.
		mMyWebView = (MyWebView) findViewById(R.id.wvWebView);
		mMyWebView.m_Activity = this;
		WebSettings settings = mMyWebView.getSettings();
		// A null client leaves the page with the WebView's default handling.
		if ( m_Settings.wv_fWebViewClient == true ) {
			mMyWebView.setWebViewClient(m_MyWebViewClient);
		} else {
			mMyWebView.setWebViewClient(null);
		}
		if ( m_Settings.wv_fWebChromeClient == true ) {
			mMyWebView.setWebChromeClient(m_MyWebChromeClient);
		} else {
			mMyWebView.setWebChromeClient(null);
		}
        mMyWebView.setClickable(false);

		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setGeolocationEnabled(false);
		// JavaScript must stay on for the javascript: URLs that loadUrl(String) passes to the
		// WebView.
		settings.setJavaScriptEnabled(true);
		settings.setSaveFormData(true);
		settings.setSavePassword(false);
		settings.setUseWideViewPort(true);

		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Hardware acceleration is requested for the whole window, not only for the WebView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setSupportMultipleWindows(false);
		settings.setLoadsImagesAutomatically(true);

		// 画像の長押し設定
		mMyWebView.setOnLongClickListener(this);
		
		// ----------------------------------------------
		//
		//    スクロールバー・スワイプ更新の設定
		//
		// ----------------------------------------------
		// スクロールバーをコンテンツ上に重ねて表示
		mMyWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mMyWebView.setVerticalScrollbarOverlay(true);

		mSwipeRefreshLayout = findViewById(R.id.swipelayout);
		// Four colours cycle on the refresh spinner; onRefresh reloads and hideLoading stops the
		// spinner.
		mSwipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.green, R.color.blue, R.color.orange);
		// リフレッシュ動作時にUIスレッドで呼ばれる。
		mSwipeRefreshLayout.setOnRefreshListener(this);

		// WebViewの一番上にスクロールされたら有効化
		mSwipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
			@Override
			public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
				// Returning false lets a pull start a refresh: only when scrollY is 0 and
				// mEnableSwipeRefresh is true. With scrollY 0 but the flag false it returns true
				// and the pull just scrolls.
				return !(mMyWebView.getScrollY() == 0 && mEnableSwipeRefresh) ;
			}
		});

		// 指が離れたことを検知して無効化
		mMyWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so the WebView still handles every touch; clearing the flag on
				// finger-up means each refresh needs the flag set again.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mEnableSwipeRefresh = false;
				}
				return false;
			}
		});
	}

	//------------------------------------
	//
	//   管理クラスから呼ばれるメソッドたち
	//
	//------------------------------------

	public void showLoading() {
        ((WebView)findViewById(R.id.wvWebView)).setEnabled(false);
        ((ImageButton)findViewById(R.id.btnFooter1)).setEnabled(false);
        ((ImageButton)findViewById(R.id.btnFooter2)).setEnabled(false);
        ((ImageButton)findViewById(R.id.btnFooter3)).setEnabled(false);
        ((ImageButton)findViewById(R.id.btnFooter4)).setEnabled(false);
        ((ImageButton)findViewById(R.id.btnFooter5)).setEnabled(false);
        ((ImageButton)findViewById(R.id.btnFooter6)).setEnabled(false);
        ((ImageButton)findViewById(R.id.btnFooter7)).setEnabled(false);
        ((FrameLayout)findViewById(R.id.flLoading)).setVisibility(View.VISIBLE);

		//------------------------------
		//
		//    もし止まらなかった場合は10秒経って消す
		//
		//------------------------------
        try {
            // Any earlier timeout is cancelled and a fresh Timer made, since a cancelled Timer
            // rejects new schedules; after Define.WEBVIEW_TIMEOUT milliseconds the overlay is
            // removed even if nothing else calls hideLoading.
            tm.cancel();
            tm = new Timer();
            tm.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the Timer's own thread, so hideLoading is posted to
                    // the UI-thread handler before touching any view.
                    hLoadingCheck.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                hideLoading();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }, Define.WEBVIEW_TIMEOUT);
        } catch ( Exception e ) {
        }
	}

	/**
	 * Cancels the pending timeout, hides the overlay, re-enables the WebView and enables the
	 * footer buttons only when m_fShowFooter is true; safe to call repeatedly from the timer and
	 * from other callers.
	 */
	public void hideLoading(){
		try {
			tm.cancel();
			tm = new Timer();    // 次も切れるように
		} catch (Exception e) {
		}
		FrameLayout fl = (FrameLayout) findViewById(R.id.flLoading);
		fl.setVisibility(View.GONE);
		((WebView)findViewById(R.id.wvWebView)).setEnabled(true);
		// Footer pages keep their buttons while login and non-member pages leave them disabled.
		boolean fEnabled = m_fShowFooter;
		((ImageButton)findViewById(R.id.btnFooter1)).setEnabled(fEnabled);
		((ImageButton)findViewById(R.id.btnFooter2)).setEnabled(fEnabled);
		((ImageButton)findViewById(R.id.btnFooter3)).setEnabled(fEnabled);
		((ImageButton)findViewById(R.id.btnFooter4)).setEnabled(fEnabled);
		((ImageButton)findViewById(R.id.btnFooter5)).setEnabled(fEnabled);
		((ImageButton)findViewById(R.id.btnFooter6)).setEnabled(fEnabled);
		((ImageButton)findViewById(R.id.btnFooter7)).setEnabled(fEnabled);

		//-----------------------------
		//
		//    更新のクルクルを消す処理
		//
		//-----------------------------
		mSwipeRefreshLayout.setRefreshing(false);
	}

	//------------------------------------------
	//
	//    WebViewが当該URLの表示を始めようとするとき
	//
	//------------------------------------------
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// The last path segment decides footer state: a URL with path "/a/member_top.php" yields
		// "member_top.php". Arriving at member top while the footer is hidden also queues a
		// history clear, and login2.php turns a pending logout clear into one. A null path or a
		// path of "/" throws and is caught, leaving the footer state unchanged.
		try {
			//----------------------------
			//
			//    Footerの表示・非表示管理
			//
			//----------------------------
			java.net.URI uri = new java.net.URI(url);
			String path = uri.getPath();
			String[] splitString = (path.split("/"));
			String fileName = splitString[splitString.length -1];
			if ( fileName.equals("member_top.php") == true ) {
                if ( m_fShowFooter == false ) {
                    // ユーザートップ読み込まれたら履歴消す
                    m_fClearHistory = true;
                }
				m_fShowFooter = true;
			} else if ( fileName.equals("no_member_top.php") == true ) {
				m_fShowFooter = false;
			} else if ( fileName.equals("login.php") == true ) {
                m_fShowFooter = false;
			} else if ( fileName.equals("login2.php") == true ) {
                m_fShowFooter = false;
                if ( m_fLogoutClearHistory == true ) {
                    // ログアウト後は履歴をクリア
                    m_fClearHistory = true;
                }
                m_fLogoutClearHistory = false;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		//----------------------------
		//
		//    ユーザーエージェント書き換え処理
		//
		//----------------------------
		CookieManager manager = CookieManager.getInstance();
		String strUserAgentAdd = "";
		String strCookie = manager.getCookie(url);
		if ( strCookie == null ) {
			strCookie = "";
		}
		String[] cookies = strCookie.split(";");
		for (String cookie : cookies) {
			String[] pair = cookie.split("=");
			if (pair.length < 2) continue;
			String strCookieName = getString(R.string.cookie_name);
			pair[0] = pair[0].trim();
			strCookieName = strCookieName.trim();
			if(pair[0].equals(strCookieName)) {
				strUserAgentAdd = "";
				String strCookieData = pair[1];
				strUserAgentAdd += " UnimemoUser (" + strCookieData + ")";
				m_strCookieData = new String( strCookieData );
				Utility.writeHttpCookie(this, strCookieData);
				m_strUserAgent = m_strDefaultUserAgent;
				m_strUserAgent += strUserAgentAdd;
				view.getSettings().setUserAgentString(m_strUserAgent);
			}
		}
	}


	/**
	 * The whole cookie string is kept for image downloads; the history clear happens here, after
	 * the new page has finished, and the flag is reset so it runs only once per request.
	 */
	public void onPageFinished(WebView view, String url) {
		// Cookie制御
		CookieManager manager = CookieManager.getInstance();
		String strCookie = manager.getCookie(url);

		if( strCookie != null ) {
			m_strWebViewCookie = new String(strCookie);
		} else {
			m_strWebViewCookie = "";
        }

		// History制御
		if(  m_fClearHistory == true ) {
			WebView wv = (WebView) findViewById(R.id.wvWebView);
		    wv.clearHistory();
			m_fClearHistory = false;
		}

	}

	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		try {
			// エラー画面を表示
			view.loadUrl("file:///android_asset/billy_error.html");
			view.setBackgroundColor(Color.parseColor("#00000000"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


	public void checkBrowserButtons(WebView view) {
	}

	/**
	 * Any failure, such as a missing view, is ignored.
	 */
	public void setDebugMessage(String strMessage) {
		try {
			TextView tvDebug = (TextView) findViewById(R.id.tvDebugMessage);
			tvDebug.setText(strMessage);
		} catch (Exception e) {
		}
	}


	//--------------------------------------
	//
	//    サブアクティビティ呼び出し処理
	//
	//--------------------------------------
	public void callSubActivity() {
		// A plain start without a request code, so nothing comes back through onActivityResult.
		Intent intent = new Intent(getApplication(), SubActivity.class);
		startActivity(intent);

	}



	//-------------------------------------
	//
	//    コールバック系
	//
	//-------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Calendar and QR results are read from static fields rather than the returned intent, and
		// both load straight into the WebView, bypassing the cookie and user-agent steps of
		// loadUrl(String).
		super.onActivityResult(requestCode, resultCode, intent);

		switch ( requestCode ) {
			case 998: // カレンダーの戻り
			{
				try {
					if ((m_strFromCalendarURL != null) && ( !(m_strFromCalendarURL.equals("")) )) {
						WebView view = (WebView) findViewById(R.id.wvWebView);
						view.loadUrl(m_strFromCalendarURL);
						view.requestFocus();
					}
				} catch(Exception e) {
				}
				break;
			}


            case 999: // QRコードの戻り
            {
                try{
                    if((m_strQRCode != null) && (!(m_strQRCode.equals("")))){

                        String strURL = m_strQRCode;

                        // With a fix, coordinates are appended using "?" when the URL has no query
                        // and "&" otherwise; for example "page?a=1" becomes
                        // "page?a=1&lat=35.5&lon=139.5", and "page" becomes
                        // "page?lat=35.5&lon=139.5".
                        if ( Define.getGPS_F() ) {
                            //-------------------------
                            //
                            //    緯度経度が取れたので
                            //    URLのクエリが無ければ?、あれば&をつけて
                            //    緯度経度を情報として渡す
                            //
                            //-------------------------
                            java.net.URI uri = new java.net.URI(strURL);
                            String strQuery = uri.getQuery();
                            String strLead = "";
                            if ( strQuery == null ) {
                                strLead = "?";
                            } else {
                                if ( strQuery.equals("") == true ) {
                                    strLead = "?";
                                } else {
                                    strLead = "&";
                                }
                            }
                            double dbLatitude = Define.getLatitude();
                            double dbLongitude = Define.getLongitude();
                            // Clears the fix so a later scan cannot reuse stale coordinates.
                            Define.resetGpsData();
                            strQuery = "lat=" + Double.toString(dbLatitude) + "&lon=" + Double.toString(dbLongitude);
                            strURL += strLead + strQuery;
                        }
                        // WebViewにAndroidQRコードから取得したURLを渡す
                        WebView view = (WebView) findViewById(R.id.wvWebView);
                        view.loadUrl(strURL);
                        view.requestFocus();

                    }
                } catch(Exception e) {
                }
                break;
            }

            case MyWebChromeClient.INPUT_FILE_REQUEST_CODE: // ファイル選択の戻り
            {
                // With no pending file chooser callback there is nothing to answer, so control
                // returns early.
                if( m_MyWebChromeClient.mFilePathCallback == null ) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }
                Uri[] results = null;
                // A cancel or an empty result leaves results null; the callback must still be
                // invoked and then cleared so the next file chooser can open.
                if ( resultCode == Activity.RESULT_OK ) {
                    //ファイルを選択して戻る
                    String strDataString = intent.getDataString();

                    if ( strDataString != null ) {
                        results = new Uri[]{ Uri.parse(strDataString) };
                    }
                }
                m_MyWebChromeClient.mFilePathCallback.onReceiveValue(results);
                m_MyWebChromeClient.mFilePathCallback = null;
                break;
            }

            default:
                break;
		}

	}

	//----------------------------------------------------------
	//
	//    ダイアログ用listener
	//
	//----------------------------------------------------------
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Each dialog is identified by comparing it with the stored field. Retrying the whitelist
		// restarts the fetch, flags a reload of the last URL on success and forces a history
		// clear.
		if ( dialog.equals(m_adConnectError) ) {
			switch ( which ) {
				case DialogInterface.BUTTON_POSITIVE:	// 再接続
				{
					m_adConnectError.dismiss();
					startWhiteList();
					m_fWhiteRetry = true;        // リトライあり
					m_fClearHistory = true;        // リトライ時は履歴を強制的にクリア
				}
				break;
				case DialogInterface.BUTTON_NEGATIVE:	// 終了
                    finish();
					break;
			}
        } else if ( dialog.equals(m_adWebViewError) ) {
            m_adWebViewError.dismiss();
            // WebView接続エラー
            WebView wv = (WebView) findViewById(R.id.wvWebView);
            // Steps back from the page that raised the error.
            wv.goBack();

		} else if ( dialog.equals(m_adEnd) && m_adEnd != null ) {
			switch ( which ) {
				case DialogInterface.BUTTON_POSITIVE:	// はい・終了
					finish();
					break;
				case DialogInterface.BUTTON_NEGATIVE:	// いいえ
                    m_adEnd.dismiss();
					break;
			}
		} else if (m_adLocationError != null && dialog.equals(m_adLocationError)) {
			m_adLocationError.dismiss();
			m_adLocationError = null;
            hideGpsLoading();
		} else if ( dialog.equals(m_adSaveImageDialog) && m_adSaveImageDialog != null ) {
			switch ( which ) {
				// Item 0 is the only list entry, the download action; any other value just closes
				// the dialog.
				case 0:
				{
					if ( XadExFile.IsExternalStorage() ) {
						downloadImage();
					} else {
						XadUtil.ToastLONG(this, "SDカードがありません。");
					}
					// 成功しようが何しようがDismiss
					m_adSaveImageDialog.dismiss();
				}
				break;
				default:
					m_adSaveImageDialog.dismiss();
					break;
			}
		} else if ( dialog.equals(m_adNotif) ) {
            switch ( which ) {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    m_adNotif.dismiss();
                    Utility.setInitApp(this, 1);
                    Utility.setPushSetting(this, true);
                }
                break;
                case DialogInterface.BUTTON_NEGATIVE:
                {
                    m_adNotif.dismiss();
                    Utility.setInitApp(this, 1);
                    Utility.setPushSetting(this, false);
                }
                break;
            }
        }
	}


	@Override
	public void onRefresh() {
		((WebView)findViewById(R.id.wvWebView)).reload();

	}

	//---------------------------------------
	//
	//    画像長押し検知処理
	//
	//---------------------------------------
	@Override
	public boolean onLongClick(View view) {

		// Only image hits are handled, with the image URL taken from the hit test's extra;
		// anything else returns false so the WebView's default long-press behaviour still applies.
		WebView wv = (WebView)view;
		WebView.HitTestResult result = wv.getHitTestResult();
		if (result.getExtra() == null)
		{
			return false;
		}

		switch (result.getType()) {
			case WebView.HitTestResult.IMAGE_TYPE:
			case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
			case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
				break;
			default:
				return false;
		}

		String strURL = result.getExtra();
		try {
			URI uri = new URI(strURL);
            try {
                //------------------------------------
                //    ファイル名取得
                //------------------------------------
                m_strSaveImageFileName = "";
                {
                    // Example: "img.php?id=3&fn=cat.jpg" gives "cat.jpg". A URL with no query
                    // throws on split and "fn" without "=" throws on pair[1]; both are caught and
                    // leave the name empty.
                    String strImageQuery = uri.getQuery();
                    String[] strImageSplit = strImageQuery.split("&");
                    for (int ii = 0; ii < strImageSplit.length; ii++) {
                        String[] pair = strImageSplit[ii].split("=");
                        if (pair[0].equals("fn")) {
                            m_strSaveImageFileName = new String(pair[1]);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }

            // ファイル名が無い場合は保存しない
            if ( m_strSaveImageFileName.equals("") == true ) {
                // Returning true without saving still consumes the long press.
                return true;
            }

			m_strSaveImageURL = new String(strURL);
			// Without storage permission a request is made with REQUEST_FILE, and a grant there
			// opens the same save dialog.
			if( checkFilePermission() == true ) {
				// 既にファイル権限がある場合
				startSaveImage();
			} else {
				// ファイル権限要求
				requestFilePermission();
			}

		} catch(Exception e) {

		}
		// イベント処理済(メニュー等のポップアップ表示を抑止)
		return true;
	}

	//--------------------------------------
	//
	//    ダウンロード処理
	//
	//--------------------------------------
	public void downloadImage() {
		// The connection is not stored, so xadNewConnectFinish treats any connection that is
		// neither the location nor the whitelist one as this download.
		XadNewConnect xadSaveImage = new XadNewConnect(this);
		xadSaveImage.init();
		xadSaveImage.setListener(this);
		// 認証とCookieは白リストのホストにだけ送る
		if ( Utility.isWhiteListHost(Uri.parse(m_strSaveImageURL).getHost()) ) {
			if ( Define.AUTH_BASIC_ID.equals("") == false ) {
				xadSaveImage.setBasicAuth(Define.AUTH_BASIC_ID, Define.AUTH_BASIC_PASS);
			}
			xadSaveImage.addHeader("Cookie", m_strWebViewCookie);
		}
		xadSaveImage.startConnect(m_strSaveImageURL, "");
	}

	@Override
	public void xadNewConnectStart(XadNewConnect xadNewConnect) {
	}

	@Override
	public void xadNewConnectProc(XadNewConnect xadNewConnect, int nMax, int nNow) {
	}

	/**
	 * 拡張子Split
	 */
	public String[] splitFileNameExt(String str) {
		// Joins every dot-separated part except the last without the dots, and returns the last
		// part as the extension; "my.photo.jpg" gives "myphoto" and "jpg", while "cat" with no dot
		// gives "" and "cat".
		int ii;
		String[] strs = str.split("\\.");
		String name = "";
		for ( ii = 0; ii < strs.length -1; ii++ ) {
			name += strs[ii];
		}
		String ext = strs[ii];
		String[] strReturn = { new String(name), new String(ext) };
		return strReturn;
	}

	@Override
	public void xadNewConnectFinish(XadNewConnect xadNewConnect) {
		//--------------------------------------------
		//
		//    GPS位置情報送信処理の場合
		//
		//--------------------------------------------
		if(xadNewConnect.equals(m_xadLocationConnect) == true)
		{
			// A failed location send shows an error dialog; success discards the coordinates and
			// removes the GPS overlay.
			if ( xadNewConnect.getState() != XadNewConnect.WEB_STATE_COMPLETE ) {
				// エラー
				m_adLocationError = Utility.createSendGpsErrorDialog(this, this);
				m_adLocationError.show();
			} else {
				//-----------------------------------
				//
				//    GPSの緯度経度値を破棄
				//
				//-----------------------------------
				Define.resetGpsData();
				hideGpsLoading();
			}
			return;
		} else if ( xadNewConnect.equals(m_xadWhiteList) ) {
			// ホワイトリストの受取
			if ( xadNewConnect.getState() != XadNewConnect.WEB_STATE_COMPLETE ) {
				// エラー
				m_adConnectError.show();
			} else {
				try {
					// Expects an object whose domain_list array holds objects with a domain
					// string; each value is trimmed and the array is replaced as a whole, and any
					// parse error shows the connect error dialog.
					String strRet = new String(xadNewConnect.getData());
					JSONObject jo = new JSONObject(strRet);
					JSONArray ja = jo.getJSONArray("domain_list");
					Define.WHITE_LIST_MATCH_URLS = new String[ja.length()];
					for ( int ii = 0; ii < Define.WHITE_LIST_MATCH_URLS.length; ii++ ) {
						JSONObject domain = ja.getJSONObject(ii);
						String str = domain.getString("domain").trim();
						Define.WHITE_LIST_MATCH_URLS[ii] = new String(str);
					}
					m_fGetWhiteList = true;				// チェックが取れた
					// A retry reloads the page that was open when the fetch failed.
					if ( m_fWhiteRetry == true ) {
						// リトライ時は再読み込み
						loadUrl(m_strLastUrl);
					}
					m_fWhiteRetry = false;
				} catch ( Exception e ) {
					// 解析できないデータの場合もエラー
					m_adConnectError.show();
				}
			}
			return;
		}

		// 画像の長押しの場合
		if ( xadNewConnect.getState() == XadNewConnect.WEB_STATE_COMPLETE ) {
			// ダウンロード成功
			boolean fStreamSave = false;
			// Android10以降はMediaStoreに保存させる
			if ( Build.VERSION.SDK_INT >= 29 ) {
				fStreamSave = writeMediaStore(xadNewConnect);
			} else {
				fStreamSave = writeDataFolder(xadNewConnect);
			}
			if ( fStreamSave ) {
				XadUtil.ToastLONG(this, m_strSaveImageFileName + "を保存しました");
			} else {
				XadUtil.ToastLONG(this, m_strSaveImageFileName + "の保存エラー");
			}
			System.gc();

		} else {
			// 失敗
			XadUtil.ToastLONG(this, m_strSaveImageFileName + "の保存エラー");
		}
	}

	//------------------------------------------
	//
	//    ダウンロードデータからBitmapを作り、
	//    JPEGとしてMediaStore領域へ書き出し
	//
	//------------------------------------------
	public boolean writeMediaStore(XadNewConnect xadNewConnect) {
		// Decodes the download into a Bitmap and re-encodes it as JPEG at quality 100 whatever the
		// source format, under the original file name. The row is inserted with IS_PENDING 1 and
		// updated to 0 after writing so the image appears only when complete. Undecodable data
		// gives a null Bitmap, which throws and returns false.
		OutputStream os = null;
		try {
			byte[] byDownLoadData = xadNewConnect.getData();
            Bitmap bitmapImage = BitmapFactory.decodeByteArray(byDownLoadData, 0, byDownLoadData.length);

			String strSavFilename = m_strSaveImageFileName;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME,strSavFilename);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
			values.put(MediaStore.MediaColumns.IS_PENDING,1);

			// ContentResolver取得
			ContentResolver cResolver = getApplicationContext().getContentResolver();

			// MediaStore登録（スタート）
			Uri uri = cResolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), values);
			os = getContentResolver().openOutputStream(uri);
			bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, os);

			// MediaStore登録
			values.clear();
			// 書き込みの完了
			values.put(MediaStore.MediaColumns.IS_PENDING,0);
			cResolver.update(uri, values, null, null);
		} catch ( Exception e ) {
			e.printStackTrace();
			try { os.close(); } catch ( Exception e2 ) { }
			return false;
		}
		try {
			os.close();
		} catch ( Exception e ) {
		}
		return true;
	}

	//------------------------------------------
	//
	//    アプリ用外部領域（Pictures）にファイル書き出し、MediaStoreに登録
	//
	//------------------------------------------
	public boolean writeDataFolder(XadNewConnect xadNewConnect) {
		try {
			if (XadExFile.IsExternalStorage()) {
				String strPath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/";
				String strFullPath = strPath + m_strSaveImageFileName;
				String strNewFile = m_strSaveImageFileName;
				int iFileNamePlus = 1;
				// 同名ファイルがある場合は連番を付ける
				while( new File(strFullPath).exists() ) {
					String[] strs = splitFileNameExt(strNewFile);
					m_strSaveImageFileName = strs[0] + "(" + iFileNamePlus++ + ")." + strs[1];
					strFullPath = strPath + m_strSaveImageFileName;
				}

				File dir = new File(strPath);
				dir.mkdir();
				File file = new File(dir, m_strSaveImageFileName);
				// 保存先フォルダの外には書き出さない
				if ( !file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) ) {
					return false;
				}
				file.createNewFile();

				DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
				try {
					// Writes the downloaded bytes unchanged, unlike the API 29 path, which
					// re-encodes them as JPEG.
					dos.write(xadNewConnect.getData());
				} finally {
					dos.close();
				}

				//-------------------------------------
				//
				//    画像一覧などで表示されるよう
				//    メディアストアに登録する
				//
				//-------------------------------------
				String strMime = xadNewConnect.getContentType();
				// The file is registered in MediaStore with its server content type so galleries
				// can list it.
				if ( strMime != "" ) {
					ContentResolver cRes = this.getContentResolver();
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.MIME_TYPE, strMime );
					values.put(MediaStore.Images.Media.DATA, strFullPath);
					values.put(MediaStore.Images.Media.TITLE, m_strSaveImageFileName);
					values.put(MediaStore.Images.Media.DISPLAY_NAME, m_strSaveImageFileName);
					cRes.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}

			} else {
				XadUtil.ToastLONG(this, "SDカードがありません。");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	//---------------------------------------
	//
	//    画像保存処理
	//
	//---------------------------------------
	public void startSaveImage() {
		// ダイアログ表示・保存ダイアログへ
		CharSequence[] seqTitle = { "画像をダウンロード" };
		// The single list item's click reaches onClick(DialogInterface, int) with which 0, which
		// starts downloadImage.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(m_strSaveImageFileName);
		b.setItems(seqTitle, this);
		b.setCancelable(true);
		m_adSaveImageDialog = b.create();
		m_adSaveImageDialog.show();
	}

	//===============================================
    //
    //    AndroidQRコード呼び出し・GPS制御
    //
    //===============================================

    //--------------------------------------------------------
    //
    //    ファイル保存権限の要求・確認
    //
    //--------------------------------------------------------
    public void requestFilePermission() {
        final String PER_STRS[] = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES
        };
        int ips = 0;
        // WRITE_EXTERNAL_STORAGE is used below API 33 and READ_MEDIA_IMAGES from API 33, matching
        // checkFilePermission.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            ips = 1;
        }
        if ( ips == -1 ) {
            // 対応外なのでやらない
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{PER_STRS[ips]}, REQUEST_FILE);
    }
    public boolean checkFilePermission() {
        final String PER_STRS[] = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES
        };
        int ips = 0;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            ips = 1;
        }
        if ( ips == -1 ) {
            // 対応外なのでやらない
            return true;
        }

        boolean fQRPer = true;
        // Returns only whether the permission for this API level is already granted.
        if ( ContextCompat.checkSelfPermission(this, PER_STRS[ips]) != PackageManager.PERMISSION_GRANTED ) {
            fQRPer = false;
            ActivityCompat.shouldShowRequestPermissionRationale(this, PER_STRS[ips]);
        }
        return fQRPer;
    }

    //--------------------------------------------------------
	//
	//    QRコード照会処理
	//
	//--------------------------------------------------------
	public void startAndroidQRCamera() {
		// AndroidQRコード
		Intent intAndroidQRCamera = new Intent(getApplicationContext(), CameraActivity.class);
		// Request code 999 is matched in onActivityResult, which reads the scanned URL from
		// m_strQRCode.
		startActivityForResult(intAndroidQRCamera, 999);
	}

    public void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }
    public boolean checkCameraPermission() {
        boolean fQRPer = true;
        // Returns only whether camera permission is already granted.
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ) {
            fQRPer = false;
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
        }
        return fQRPer;
    }


    //===============================================
    //
    //    GPS情報取得
    //
    //===============================================

    //------------------------------------------
	//
	//    GPS位置情報 Loading
	//
	//------------------------------------------
	public void showGpsLoading() {
		FrameLayout fl = (FrameLayout) findViewById(R.id.flGpsLoading);
		// A listener that consumes every touch keeps taps from reaching the views under the
		// overlay while it is visible.
		fl.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent me) {
				return true;
			}
		});
		fl.setVisibility(View.VISIBLE);
	}
	public void hideGpsLoading(){
        // ロードが見えていなければ消してもOKなので
        FrameLayout fl = (FrameLayout) findViewById(R.id.flGpsLoading);
		fl.setVisibility(View.GONE);
	}
    //---------------------------------------------------
    //
    //    許可設定して・送信するまでの処理
    //
    //---------------------------------------------------
    public void checkGpsSend() {
        // GPS起動
        showGpsLoading();
        // The overlay appears at once; without permission the request uses REQUEST_GPS_TO_SEND so
        // a grant resumes with startGetGps.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                if ( checkGpsPermission() == false ) {
                    // 権限がない場合・リクエスト
                    requestGpsPermission(REQUEST_GPS_TO_SEND);
                } else {
                    startGetGps();
                }
            }
        });
    }

    public void requestGpsPermission(int iReq) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, iReq);
    }
    public boolean checkGpsPermission() {
        boolean fQRPer = true;
        // Returns only whether fine location permission is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            fQRPer = false;
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return fQRPer;
    }

    //---------------------------------------------------
    //
    //    GPSの初期化
    //
    //    20秒経過しても位置情報が取得できない場合はエラー
    //
    //---------------------------------------------------
    public void startGetGps() {
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                // A previous location object is released first so only one keeps reporting to this
                // activity.
                if( m_xadLocation != null ) {
                    m_xadLocation.releaseXadLocation();
                }
                m_xadLocation = new XadLocation(m_This);
                m_xadLocation.initXadLocation();
                m_xadLocation.startXadLocation("all", 1, 1, m_This);
                // The start time must be set before polling, since waitGetGps measures both limits
                // from it.
                m_dblGpsStartTime = System.currentTimeMillis();
                waitGetGps();
            }
        });

    }
	@Override
	public void onLocationChanged(XadLocation xadLocation, Location location, double latitude, double longitude, double altitude) {
		// Stores the fix in Define, where waitGetGps and the QR result check for it.
		Define.setGpsData(location.getProvider(), latitude, longitude, altitude);
	}
	/**
	 * Polls on the UI thread by re-posting the same Runnable, sleeping 10 ms each pass, and ends
	 * when the activity is finishing, after 20 seconds without success, or once 3 seconds have
	 * passed and a fix exists. For example a fix after 1 second is sent at the 3-second mark, and
	 * no fix by 20 seconds shows the GPS error dialog.
	 */
	public void waitGetGps() {
		Handler h = new Handler();
		h.post(new Runnable() {
			@Override
			public void run() {
				// 画面が閉じたら待たない
				if( isFinishing() ) {
					return;
				}
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
				if( m_dblGpsStartTime + 20 * 1000 <= System.currentTimeMillis() ) {
					// GPS取得失敗
					if( m_xadLocation != null ) {
						m_xadLocation.releaseXadLocation();
					}
					m_xadLocation = null;
					if( m_xadLocationConnect != null) {
						m_xadLocationConnect.release();
					}
					m_xadLocationConnect = null;
					m_adLocationError = Utility.createGetGpsDialog(m_This, m_This);
					m_adLocationError.show();
				} else if ( m_dblGpsStartTime + 3 * 1000 <= System.currentTimeMillis() && Define.getGPS_F() ) {
					startSendGps();
				} else {
					Handler h = new Handler();
					// Posting `this` re-queues the same anonymous Runnable for the next pass.
					h.post(this);
				}
			}
		});
	}
	/**
	 * Coordinates become the query, for example "?lat=35.68&lon=139.76", and go through
	 * loadUrl(String) so the cookie marker is applied; location is released and the fix cleared
	 * first so no stale values remain.
	 */
	public void startSendGps() {
		hideGpsLoading();
		double dblLatitude = Define.getLatitude();
		double dblLongitude = Define.getLongitude();
		String strPart = "lat=" + Double.toString(dblLatitude) + "&lon=" + Double.toString(dblLongitude);
		if ( m_xadLocation != null ) {
			m_xadLocation.releaseXadLocation();
		}
		m_xadLocation = null;
		Define.resetGpsData();
		loadUrl(Define.URL_GPS_FRIEND_SEARCH + "?" + strPart);
	}


    //---------------------------------------------------
    //
    //    Android権限コールバック
    //
    //---------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty grantResults, as when the request is dismissed, count as a denial. A camera grant
        // leads on to the location request, and a denial offers a dialog that can open the app's
        // settings page.
        switch ( requestCode ) {
            case REQUEST_CAMERA:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    requestGpsPermission(REQUEST_GPS_TO_CAMERA);
                } else {
                    m_adCameraPermission = Utility.createCameraPermissionDialog(this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // もし保留を選択された場合
                                    dialog.dismiss();
                                    m_adCameraPermission = null;
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                // もし設定へ遷移を選択された場合
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // The settings screen is opened for this app's own package.
                                    intent.setData(Uri.parse("package:" + m_This.getPackageName()));
                                    startActivity(intent);		// 遷移後はダイアログ出さない
                                }
                            }
                    );
                    m_adCameraPermission.show();
                }
            }
            break;
            case REQUEST_FILE:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    // The grant resumes the image save that onLongClick had to postpone.
                    startSaveImage();
                } else {
                    // ここがダウンロード時の権限無しダイアログ
                        m_adFilePermission = Utility.createFilePermissionDialog(this,
                            new DialogInterface.OnClickListener() {
                                // もし保留を選択された場合
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    m_adFilePermission = null;
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                // もし設定へ遷移を選択された場合
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + m_This.getPackageName()));
                                    startActivity(intent);		// 遷移後はダイアログ出さない
                                }
                            }
                    );
                    m_adFilePermission.show();
                }
            }
            break;
            case REQUEST_GPS_TO_CAMERA:
            {
                // The camera opens whether or not location was granted; the QR result adds
                // coordinates only when a fix exists.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startAndroidQRCamera();
                }else{
                    // あまりエラーダイアログは出したくない
                    startAndroidQRCamera();
                }
            }
            break;
            case REQUEST_GPS_TO_SEND:
            {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startGetGps();
                }else{
                    m_adGpsPermission = Utility.createGpsPermissionDialog(this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // もし保留を選択された場合
                                    dialog.dismiss();
                                    m_adGpsPermission = null;
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                // もし設定へ遷移を選択された場合
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + m_This.getPackageName()));
                                    startActivity(intent);		// 遷移後はダイアログ出さない
                                }
                            }
                    );
                    m_adGpsPermission.show();
                    // The GPS overlay is removed, since no location will be fetched after a
                    // denial.
                    hideGpsLoading();
                }
            }
            break;
            default:
                break;
        }
    }
}
