/*
 * Runs a month calendar screen: a ViewPager of month pages built by CalendarManager from
 * CalendarData, plus a list under it that shows news, login streak and play history for the
 * selected day. onCreate starts an INIT POST, and xadNewConnectFinish dispatches every reply by
 * m_nState. INIT loads machine data and popup URLs, then startConnectICON records today's date and
 * requests a window of CALENDAR_PAGE_MAX months centred on the current month. Calendar replies
 * rebuild all pages and recentre the pager, and settling on an edge page fetches the next half
 * window. One XadNewConnect is live at a time, and the last URL and parameters are kept so a
 * failed request can be resent unchanged.
 */
package com.tellenix.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.tellenix.scene.Define;
import com.tellenix.scene.MainActivity;
import com.tellenix.scene.Utility;
import com.tellenix.yunimemo.R;

import java.text.NumberFormat;
import java.util.Calendar;

import jp.weldelor.library.XadDisplay;
import jp.weldelor.library.XadNewConnect;
import jp.weldelor.library.XadNewConnectListener;

import org.json.JSONObject;

public class CalendarActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, XadNewConnectListener, ViewPager.OnPageChangeListener, AlertDateDialog.AlertDateDialogListener {
	
	/**
	 * Set in onCreate from a string resource: any value other than "false" turns HTTPS on. Every
	 * connection made here passes it to setHttps.
	 */
	public static boolean URL_CALENDAR_HTTPS;
	/**
	 * These four popup URLs are filled from the INIT reply and saved through
	 * Utility.writeCalendarUrls. They start empty until that reply has been read.
	 */
	public static String URL_NEWS = "";
	public static String URL_PLAY_HISTORY = "";
	public static String URL_TOTAL_BALANCE = "";
	public static String URL_MYPAGE = "";
	
	/**
	 * Gives the anonymous Runnable in alertConnectError an Activity to pass to the dialog.
	 */
	CalendarActivity m_This = null;
	
	ViewPager m_vPager;
	CustomPagerAdapter m_PagerAdapter;
	CalendarManager m_CalendarManager;
	
	XadNewConnect m_xadConnect;
	/**
	 * Two-step page tracking: onPageSelected writes the next position and the idle scroll state
	 * commits it. The starting value -1 makes the first idle callback always count as a page
	 * change.
	 */
	int m_nPageSelectedPosition = -1;
	int m_nPageNextSelectedPosition = -1;
	/**
	 * Set true when a drag starts and false once a page change is committed in
	 * onPageScrollStateChanged.
	 */
	boolean m_fPageScrolling = false;
	
	/**
	 * The day cell the user last tapped, or null after any rebuild or page change that clears the
	 * selection.
	 */
	DayDataLayout m_SelectedDDL = null;

	/**
	 * Holds the last request so retryConnect can resend exactly the same URL and body.
	 */
	String m_strSendUrl = "";
	String m_strSendParam = "";
	
	/**
	 * m_strSendDeleteBalanceID names the balance entry removed when a delete reply arrives. It is
	 * reset to "" afterwards.
	 */
	String m_strNewsDate;
	String m_strSendDeleteBalanceID;
	int m_nSendDeleteY;
	int m_nSendDeleteM;
	int m_nSendDeleteD;
	
	/**
	 * Index into MachineData for icon saving. It is reset to 0 after INIT and advanced after each
	 * saved icon.
	 */
	int m_nIconDlPos = 0;
	
	/**
	 * Stops a second connect-error dialog from stacking while one is already showing. Both dialog
	 * buttons clear it.
	 */
	boolean m_fAlert = false;
	
	/**
	 * Only the first calendar reply also selects today and fills the day list for it.
	 */
	boolean m_fFirstConnect = true;
	/**
	 * Lets the first committed page change, caused by the initial scroll to the middle page, keep
	 * today's selection. Later page changes clear it.
	 */
	boolean m_fFirstScroll = true;
	
	/**
	 * Names the request in flight. It must be set before a start call, because xadNewConnectFinish
	 * chooses its handling from this value when the reply arrives.
	 */
	int m_nState = 0;
	final int STATE_INIT_CONNECT = 1;
	final int STATE_CALENDAR_CONNECT = 2;
	final int STATE_ICON_CONNECT = 3;
	final int STATE_CALENDAR_SCROLL_CONNECT = 4;
	final int STATE_CALENDAR_PICKER_CONNECT = 5;
	final int STATE_SET_BALANCE_CONNECT = 6;
	final int STATE_DELETE_BALANCE_CONNECT = 7;
	
	/**
	 * Keys for the date of the last icon download, kept in the "unimemo_sp" preferences file by
	 * writeIconSaveDate and readIconSaveDate.
	 */
	public static String CALENDAR_SP_NAME = "unimemo_cal_sp_name";
	public static String CALENDAR_SP_ICONSAVEDATE_Y = "unimemo_cal_icondate_y";
	public static String CALENDAR_SP_ICONSAVEDATE_M = "unimemo_cal_icondate_m";
	public static String CALENDAR_SP_ICONSAVEDATE_D = "unimemo_cal_icondate_d";
	
	/**
	 * Created with the Activity, so it posts to the main thread's looper. alertConnectError uses
	 * it to show its dialog.
	 */
	Handler m_Handler = new Handler();
		
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	// Back first closes any sheet shown in llInsertBalanceSheet and returns true to consume
    	// the key. It leaves the screen only when that container is empty.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		
    		LinearLayout llInsertBalanceSheet = (LinearLayout)findViewById(R.id.llInsertBalanceSheet);
    		if(llInsertBalanceSheet.getChildCount() == 0) {
    		
    			return super.onKeyDown(keyCode, event);    		
    			
    		} else {
    			
    			closeSubView();
    			
    			return true;
    		}
    	}

    	return super.onKeyDown(keyCode, event);
    }

	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	
    	return super.onKeyUp(keyCode, event);    	
    }	

    // イベント用
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	m_This = this;

    	// Cleared on entry so a URL is present only when a header button sets it just before
    	// finish().
    	MainActivity.m_strFromCalendarURL = "";
    	
    	super.onCreate(savedInstanceState);
    	 
    	XadDisplay xadDisplay = new XadDisplay(this);
    	
    	xadDisplay.setNoTitle();
        
        setContentView(R.layout.calendar_layout);
        
        // Only the exact text "false" disables HTTPS, so a missing or misspelt value means HTTPS.
        if(this.getString(R.string.url_calendar_https).equals("false")) {
        	
        	URL_CALENDAR_HTTPS = false;
        	
        } else {
        	
        	URL_CALENDAR_HTTPS = true;
        }

        ((ImageButton)findViewById(R.id.ibHomeLogo)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.ibEzLogo)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.ibMypage)).setOnClickListener(this);
        
        
        ((TextView)findViewById(R.id.tvCalendarYearMonth)).setText("");
        ((TextView)findViewById(R.id.tvCalendarYearMonth)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.ibTotalBalance)).setOnClickListener(this);
        
        m_vPager = (ViewPager)findViewById(R.id.vpCalendar);
        
        // The limit equals the page count, so every month page stays attached and rebuilding the
        // adapter never has to recreate pages while scrolling.
        m_vPager.setOffscreenPageLimit(Define.CALENDAR_PAGE_MAX);
        
        m_PagerAdapter = new CustomPagerAdapter(this);
        
        m_vPager.setAdapter(m_PagerAdapter);
        
        m_vPager.addOnPageChangeListener(this);
        
        m_CalendarManager = new CalendarManager(this);
        
        ((ImageButton)findViewById(R.id.btnCalendarBackMonth)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.btnCalendarNextMonth)).setOnClickListener(this);
        
        ((ImageButton)findViewById(R.id.btnPopupClose)).setOnClickListener(this);
        
        // The state is set first because the finish callback reads it to treat the reply as INIT
        // data.
        m_nState = STATE_INIT_CONNECT;
        startConnectINIT();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		Utility.checkMainUrls(this);
		Utility.checkCalendarUrls(this);
		
	}
    
	/**
	 * Releases any previous connection before building a new one, so a late callback from the old
	 * request cannot arrive. The body carries MainActivity's cookie data, and basic auth is always
	 * set on this request.
	 */
	public void startConnectINIT() {
    	 
    	showLoading();
    	
		if(m_xadConnect != null) m_xadConnect.release();
		
		m_xadConnect = new XadNewConnect(this);
		
		m_xadConnect.setHttps(URL_CALENDAR_HTTPS);
		m_xadConnect.setPost(true);
		m_xadConnect.setListener(this);
		
		m_strSendUrl = Define.URL_CALENDAR2;
		m_strSendParam = CalendarConnectUtil.createInitConnectData(MainActivity.m_strCookieData);
		
		//Basic認証ID、パスワード
		m_xadConnect.setBasicAuth(Define.AUTH_BASIC_ID, Define.AUTH_BASIC_PASS);
		
		m_xadConnect.startConnect(m_strSendUrl, m_strSendParam);
	}
	
	public void startConnectICON() {
    	
		showLoading();
		
		MachineData.getMachineDataFromIndex(m_nIconDlPos);
		
		// Reads the stored date of the last icon download; all three fields are 0 if nothing was
		// stored yet.
		int nIconSaveDate[] = readIconSaveDate();
		
		int nNowSaveDate[] = new int[3];
		
		Calendar cal = Calendar.getInstance();
		
		nNowSaveDate[0] = cal.get(Calendar.YEAR);
		nNowSaveDate[1] = cal.get(Calendar.MONTH);
		nNowSaveDate[2] = cal.get(Calendar.DAY_OF_MONTH);

		if(nIconSaveDate[0] == nNowSaveDate[0] && nIconSaveDate[1] == nNowSaveDate[1]) {
		}
		
		int nNow1Date[] = new int[3];
		
		Calendar cal1 = Calendar.getInstance();
		
		nNow1Date[0] = cal1.get(Calendar.YEAR);
		nNow1Date[1] = cal1.get(Calendar.MONTH);
		nNow1Date[2] = cal1.get(Calendar.DAY_OF_MONTH);
		
		// 最終更新日としてアイコンだけダウンロードアクセスした日を記録
		writeIconSaveDate(nNow1Date[0], nNow1Date[1], nNow1Date[2]);

		
		
		//アイコン取得開始後、カレンダーの取得も
		int nMinusMonthStartY;
		int nMinusMonthStartM;
		int nPlusMonthEndY;
		int nPlusMonthEndM;
		int[] arrGoMonth;

		// The window runs half the page count on each side of the current month. For month 2 of
		// year Y and a half of 3, it spans month 11 of Y-1 to month 5 of Y.
		arrGoMonth = getGoMonthFromYM(CalendarData.m_nNowYear, CalendarData.m_nNowMonth, - (Define.CALENDAR_PAGE_MAX / 2));
		nMinusMonthStartY = arrGoMonth[0];
		nMinusMonthStartM = arrGoMonth[1];

		arrGoMonth = getGoMonthFromYM(CalendarData.m_nNowYear, CalendarData.m_nNowMonth, (Define.CALENDAR_PAGE_MAX / 2));
		nPlusMonthEndY = arrGoMonth[0];
		nPlusMonthEndM = arrGoMonth[1];

		// The state changes to calendar before this request starts, so the reply is handled as
		// page data.
		m_nState = STATE_CALENDAR_CONNECT;
		startConnectCALENDAR(nMinusMonthStartY, nMinusMonthStartM, nPlusMonthEndY, nPlusMonthEndM);
	}
	
	/**
	 * Builds start and end as six-digit year-month strings, so month 3 becomes "03". It replaces
	 * the current connection and stores URL and body for retries. This request sets no basic auth.
	 */
	public void startConnectCALENDAR(int nMinusMonthStartY, int nMinusMonthStartM, int nPlusMonthEndY, int nPlusMonthEndM) {
	
		String strStart = String.format("%04d%02d", nMinusMonthStartY, nMinusMonthStartM);
		String strEnd = String.format("%04d%02d", nPlusMonthEndY, nPlusMonthEndM);
		
		m_strSendUrl = Define.URL_CALENDAR2;
		m_strSendParam = CalendarConnectUtil.createGetDataConnectData(MainActivity.m_strCookieData, strStart, strEnd);
		
		showLoading();
		
		if(m_xadConnect != null) m_xadConnect.release();
		
		m_xadConnect = new XadNewConnect(this);
		
		m_xadConnect.setHttps(URL_CALENDAR_HTTPS);
		m_xadConnect.setPost(true);
		m_xadConnect.setListener(this);
		
		m_xadConnect.startConnect(m_strSendUrl, m_strSendParam);
	}
	
	/**
	 * Resends the stored URL and body, and m_nState is left as it was. The reply is therefore
	 * handled exactly as the failed request's would have been. Basic auth is added only when an ID
	 * is defined.
	 */
	public void retryConnect() {
		
		showLoading();
		
		if(m_xadConnect != null) m_xadConnect.release();
		
		m_xadConnect = new XadNewConnect(this);
		
		if(!Define.AUTH_BASIC_ID.equals("")) {
			
			//Basic認証ID、パスワード
			m_xadConnect.setBasicAuth(Define.AUTH_BASIC_ID, Define.AUTH_BASIC_PASS);
		}
		
		m_xadConnect.setHttps(URL_CALENDAR_HTTPS);
		m_xadConnect.setPost(true);
		m_xadConnect.setListener(this);
		
		m_xadConnect.startConnect(m_strSendUrl, m_strSendParam);
	}
	
	/**
	 * The early return makes repeated failures show a single dialog. The dialog is posted to
	 * m_Handler so it is built on the main thread. "Retry" clears the flag and resends the
	 * request, and "close" clears it and finishes.
	 */
	public void alertConnectError() {
		
		if(m_fAlert) return;
		
		m_fAlert = true;
		
		m_Handler.post(new Runnable() {
			public void run() {
				
				CalendarAlert.alertConnectError(m_This,
						new DialogInterface.OnClickListener() {
				
							// 再接続
							public void onClick(DialogInterface dialog, int which) {
				
								m_fAlert = false;
								retryConnect();
							}
						},
						new DialogInterface.OnClickListener() {
				
							// 画面を閉じる
							public void onClick(DialogInterface dialog, int which) {
								m_fAlert = false;
								
								finish();
							}
						});
			}
		});
	}
    
    //イベント用
 	@Override
 	public void onWindowFocusChanged(boolean hasFocus) {
 	}		    
 	
 	// イベント用
 	public void onClick(View view) {
 		
 		switch(view.getId()) {
 			
 			case R.id.btnCalendarBackMonth:
 				
 				// Moves one page with animation. The scroll-state callbacks then commit the new
 				// page and may fetch more months at an edge.
 				m_vPager.setCurrentItem(m_vPager.getCurrentItem() - 1, true);
 				
 				break;
 				
 			case R.id.btnCalendarNextMonth:

 				m_vPager.setCurrentItem(m_vPager.getCurrentItem() + 1, true);
 				
 				break;
 				
 			case R.id.btnPopupClose:
 				
 				finish();
 				break;
 				
 			case R.id.ibHomeLogo:
 				
 				// Each header button leaves a URL in MainActivity.m_strFromCalendarURL and then
 				// finishes this screen.
 				MainActivity.m_strFromCalendarURL = Define.URL_MAIN2 + Define.URL_VERSION;
 				
 				finish();
 				break;
 				
 			case R.id.ibEzLogo:
 				
 				String strEZTopURL = "https://portal.example/sp/unimemo/ez/ez_log_top.php";
 	
 				MainActivity.m_strFromCalendarURL = strEZTopURL;
 				
 				finish();
 				break;
 				
 			case R.id.ibMypage:
 				
 				MainActivity.m_strFromCalendarURL = URL_MYPAGE;
 				
 				finish();
 				break;
 				
 			case R.id.tvCalendarYearMonth:
 				
 				// 表示中の年月で年月選択を開く
 				CalendarManager.PageData PD = m_CalendarManager.getPageData(m_vPager.getCurrentItem());
 				// The dialog offers years from ten before the current year to one after, and
 				// months 1 to 12. It opens on the page being shown, and onDateSet receives the
 				// choice.
 				AlertDateDialog ADD = new AlertDateDialog(this);
 				ADD.init();
 				ADD.setRange(CalendarData.m_nNowYear - 10, CalendarData.m_nNowYear + 1, 1, 12);
 				ADD.setDefaultNumber(PD.nYear, PD.nMonth);
 				ADD.setListener(this);
 				ADD.show();
 				break;
 				
 			case R.id.tvTodayNews:
 				
 				// tvTodayNews exists only inside the news cell that insertBalanceDataToLayout
 				// inflates, and that method attaches this listener to it.
 				openNewsMore(URL_NEWS);
 				break;
 				
 			case R.id.ibTotalBalance:
 				
 				// Opens the total-balance page in a popup web view, posting MainActivity's cookie
 				// data.
 				openTotalBalance(URL_TOTAL_BALANCE, CalendarConnectUtil.createTotalBalanceWebViewData(MainActivity.m_strCookieData));
 				break;
 				
 			default:
 				break;
 		}
 	}
 	
 	public void xadNewConnectStart(XadNewConnect sender) {
	}
	
	public void xadNewConnectProc(XadNewConnect sender, int nMax, int nNow) {
	}
	
	/**
	 * イベント：接続完了
	 * @param sender 接続元
	 */
	public void xadNewConnectFinish(XadNewConnect sender) {
		
		if(m_nState == STATE_ICON_CONNECT) {
			
			// Any connection state other than WEB_STATE_COMPLETE counts as a failure and shows the
			// retry dialog.
			if(sender.getState() != XadNewConnect.WEB_STATE_COMPLETE) {
				
				alertConnectError();
				
				return;
			}
			
			// The received bytes are saved as the icon for the machine at m_nIconDlPos. The
			// position then advances and startConnectICON runs again.
			MachineData.YunimemoMachineData YMD = MachineData.getMachineDataFromIndex(m_nIconDlPos);
				
			MachineData.saveIconImage(this, sender.getData(), YMD.nMachineType, YMD.nMachineCode);
			
			m_nIconDlPos++;
			
			m_nState = STATE_ICON_CONNECT;
			startConnectICON();
			return;
			
		} else {
			
			if(sender.getState() != XadNewConnect.WEB_STATE_COMPLETE) {
				
				alertConnectError();
				
				return;
			}
		}
		
		// new String(byte[]) decodes with the platform default charset.
		String strData = new String(sender.getData());

		try {
			
			JSONObject jsonObj = new JSONObject(strData);
	
			// A missing or non-numeric return_code throws a JSONException. The outer catch turns
			// that into the connect-error dialog.
			int nReturnCode = jsonObj.getInt("return_code");
			
			System.out.println("Calendar Connect return code:" + nReturnCode);
			
			// Only return code 1 goes on. A reply that cannot be read is a connect error too.
			if(nReturnCode != 1/*SUCCESS*/) {
				
				// If message or system_status_code is missing, the JSONException goes to the outer
				// catch, which shows the same error dialog.
				String strError = jsonObj.getString("message");
				int nStatus = jsonObj.getInt("system_status_code");
				
				System.out.println("Calendar Connect error:" + strError);
				System.out.println("Calendar Connect status:" + nStatus);
				
				alertConnectError();
				
				return;
			}
			
			// The version field is optional; an exception when reading it is swallowed.
			try {
				String strVersion = jsonObj.getString("version");
				
				System.out.println("Calendar Connect Version:" + strVersion);

			} catch(Exception e) {
			}
			
			// The current date in CalendarData is refreshed from CalendarConnectUtil after every
			// successful reply, before any state below uses it.
			CalendarData.m_nNowYear = CalendarConnectUtil.getYear();
			CalendarData.m_nNowMonth = CalendarConnectUtil.getMonth();
			CalendarData.m_nNowDay = CalendarConnectUtil.getDay();
			
		} catch(Exception e) {
			
			e.printStackTrace();
			
			alertConnectError();
			
			return;
		}

		switch(m_nState) {
			
			case STATE_INIT_CONNECT:
				
				//初期データ受け取り
				MachineData.init(strData);
				
				// The URLs are read in order, so a missing field leaves it and the later ones
				// unchanged. writeCalendarUrls is then skipped without any error shown.
				try {
					
					JSONObject jsonObj = new JSONObject(strData);
					
					URL_PLAY_HISTORY = jsonObj.getString("history_url");
					URL_NEWS = jsonObj.getString("news_url");
					URL_TOTAL_BALANCE = jsonObj.getString("total_balance_url");
					URL_MYPAGE = jsonObj.getString("mypage_url");
					
					Utility.writeCalendarUrls(this);
					
				} catch(Exception e) {
				}
				
				//所持機種のアイコン取得開始
				m_nIconDlPos = 0;
				
				// The state moves on before startConnectICON, which sets its own state again
				// before it connects.
				m_nState = STATE_ICON_CONNECT;
				startConnectICON();
				
				break;
			
			case STATE_CALENDAR_CONNECT:
			case STATE_CALENDAR_PICKER_CONNECT:
				
				// The page data is replaced with a full window. The view rebuild is posted to a
				// new Handler on the current thread, so it runs after this callback returns.
				CalendarData.init(strData, Define.CALENDAR_PAGE_MAX);
				
				//カレンダーデータ受け取り
				
				new Handler().post(new Runnable() {
					public void run() {
						
						if(m_nState == STATE_CALENDAR_CONNECT) {
							
							if(m_fFirstConnect) {
								
								m_CalendarManager.allClear();
								m_CalendarManager.initFromCalendarData();
								m_CalendarManager.setToday(CalendarData.m_nNowYear, CalendarData.m_nNowMonth, CalendarData.m_nNowDay);
								m_CalendarManager.setSelected(CalendarData.m_nNowYear, CalendarData.m_nNowMonth, CalendarData.m_nNowDay);
								m_CalendarManager.setupView();

								m_PagerAdapter.clearView();
								m_PagerAdapter.addViews(m_CalendarManager.getView());
								m_PagerAdapter.notifyDataSetChanged();
								
								// The animated scroll to the middle page fires the page callbacks.
								// Their idle step writes the month header, and m_fFirstScroll
								// keeps today selected that first time.
								m_vPager.setCurrentItem(Define.CALENDAR_PAGE_MAX / 2, true);

								insertBalanceDataToLayout(CalendarData.m_nNowYear, CalendarData.m_nNowMonth, CalendarData.m_nNowDay);
								
								m_fFirstConnect = false;
								
							} else {
								
								m_CalendarManager.allClear();
								m_CalendarManager.initFromCalendarData();
								m_CalendarManager.setToday(CalendarData.m_nNowYear, CalendarData.m_nNowMonth, CalendarData.m_nNowDay);
								m_CalendarManager.setupView();

								m_PagerAdapter.clearView();
								m_PagerAdapter.addViews(m_CalendarManager.getView());
								m_PagerAdapter.notifyDataSetChanged();

								m_vPager.setCurrentItem(Define.CALENDAR_PAGE_MAX / 2, true);
							}
							
						} else {
							
							// This branch handles a reply for a month picked in the date dialog.
							// It rebuilds the pages, jumps to the middle page without animation,
							// writes the header itself and clears the selection.
							m_CalendarManager.allClear();
							m_CalendarManager.initFromCalendarData();
							m_CalendarManager.setToday(CalendarData.m_nNowYear, CalendarData.m_nNowMonth, CalendarData.m_nNowDay);
							m_CalendarManager.setupView();

							m_PagerAdapter.clearView();
							m_PagerAdapter.addViews(m_CalendarManager.getView());
							m_PagerAdapter.notifyDataSetChanged();
							
							// The middle position is recorded before the jump. If the idle handler
							// runs afterwards, it sees no change and neither clears the selection
							// nor fetches again.
							m_nPageSelectedPosition = Define.CALENDAR_PAGE_MAX / 2;
							
							m_vPager.setCurrentItem(m_nPageSelectedPosition, false);
							
							hideLoading();
							
							CalendarManager.PageData PD = m_CalendarManager.getPageData(m_nPageSelectedPosition);
							
							((TextView)findViewById(R.id.tvCalendarYearMonth)).setText(getHeaderYM(PD.nYear, PD.nMonth));
							
							m_CalendarManager.clearSelected();
							m_SelectedDDL = null;
							insertBalanceDataToLayout(-1, -1, -1);
						}
						
						// The today marker is applied to the day cells after the views are
						// rebuilt.
						m_CalendarManager.setTodayForDayDataLayout(CalendarData.m_nNowYear, CalendarData.m_nNowMonth, CalendarData.m_nNowDay);
					}
				});
				break;
				
			case STATE_CALENDAR_SCROLL_CONNECT:
				
				//スクロールにより離れたデータを処理する
				
				if(m_nPageSelectedPosition != 0
				&& m_nPageSelectedPosition != Define.CALENDAR_PAGE_MAX - 1) {
					
					return;
				}
				
				if(m_nPageSelectedPosition == 0) {
					
					// Page 0 receives the months before the window and the last page the months
					// after, each half a window long.
					CalendarData.addBefore(strData, Define.CALENDAR_PAGE_MAX / 2);
					
				} else {
					
					CalendarData.addAfter(strData, Define.CALENDAR_PAGE_MAX / 2);
				}
				
				new Handler().post(new Runnable() {
					public void run() {
						
						m_CalendarManager.allClear();
						m_CalendarManager.initFromCalendarData();
						m_CalendarManager.setToday(CalendarData.m_nNowYear, CalendarData.m_nNowMonth, CalendarData.m_nNowDay);
						m_CalendarManager.setupView();

						m_PagerAdapter.clearView();
						m_PagerAdapter.addViews(m_CalendarManager.getView());
						m_PagerAdapter.notifyDataSetChanged();
						
						// After the pages are rebuilt, the pager jumps to the middle without
						// animation, and the position is stored to match. The next page change is
						// measured from there.
						m_vPager.setCurrentItem(Define.CALENDAR_PAGE_MAX / 2, false);
						
						m_nPageSelectedPosition = Define.CALENDAR_PAGE_MAX / 2;
						
						hideLoading();
						
						CalendarManager.PageData PD = m_CalendarManager.getPageData(m_nPageSelectedPosition);
						
						((TextView)findViewById(R.id.tvCalendarYearMonth)).setText(getHeaderYM(PD.nYear, PD.nMonth));
						
						m_CalendarManager.clearSelected();
						m_SelectedDDL = null;
						insertBalanceDataToLayout(-1, -1, -1);
						
						m_CalendarManager.setTodayForDayDataLayout(CalendarData.m_nNowYear, CalendarData.m_nNowMonth, CalendarData.m_nNowDay);
					}
				});
				
				break;
				
			case STATE_DELETE_BALANCE_CONNECT:
				
				CalendarData.m_nNowYear = CalendarConnectUtil.getYear();
				CalendarData.m_nNowMonth = CalendarConnectUtil.getMonth();
				CalendarData.m_nNowDay = CalendarConnectUtil.getDay();
				
				// The date whose entry was deleted is taken from the manager's current selection.
				int currentYear = m_CalendarManager.getSelectedY();
				int currentMonth = m_CalendarManager.getSelectedM();
				int currentDay = m_CalendarManager.getSelectedD();

				CalendarData.removeBalanceData(currentYear, currentMonth, currentDay, m_strSendDeleteBalanceID);
				
				// 削除IDをクリア
				m_strSendDeleteBalanceID = "";

				// updateLayoutReSelect rebuilds the pages but keeps the chosen day. The list is
				// then filled again for that day.
				updateLayoutReSelect();

				insertBalanceDataToLayout(currentYear, currentMonth, currentDay);

				hideLoading();
				
				break;
		}
	}
	
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
		Log.v("tag", "onPageScrolled:" + position);
	}
	
	public void onPageSelected(int position) {
	
		Log.v("tag", "onPageSelected:" + position);
		
		// Only records the position; onPageScrollStateChanged commits it once scrolling is idle.
		m_nPageNextSelectedPosition = position;
	}
	
	public void onPageScrollStateChanged(int state) {
		
		Log.v("tag", "onPageScrollStateChanged:" + state);
		
		switch(state) {
			
			case ViewPager.SCROLL_STATE_DRAGGING:
				
				m_fPageScrolling = true;
				
				break;
				
			case ViewPager.SCROLL_STATE_IDLE:
				
				hideLoading();
				
				// On idle, any page change updates the header and, after the first time, clears
				// the selection and the day list.
				if(m_nPageNextSelectedPosition != m_nPageSelectedPosition) {
					
					m_nPageSelectedPosition = m_nPageNextSelectedPosition;
					
					CalendarManager.PageData PD = m_CalendarManager.getPageData(m_nPageNextSelectedPosition);
					
					((TextView)findViewById(R.id.tvCalendarYearMonth)).setText(getHeaderYM(PD.nYear, PD.nMonth));
					
					if(m_fFirstScroll) {
						
						m_fFirstScroll = false;
						
					} else {
						
						m_CalendarManager.clearSelected();
						m_SelectedDDL = null;
						insertBalanceDataToLayout(-1, -1, -1);
					}
					
					m_fPageScrolling = false;
					
					// Landing on an edge page fetches half a window beyond it.
					// CalendarData.m_MonthData uses the same indices as the pager's pages.
					if(m_nPageSelectedPosition == 0
					|| m_nPageSelectedPosition == Define.CALENDAR_PAGE_MAX - 1) {
						
						int nY = CalendarData.m_MonthData[m_nPageSelectedPosition].nYear;
						int nM = CalendarData.m_MonthData[m_nPageSelectedPosition].nMonth;
						
						int nMinusMonthStartY;
						int nMinusMonthStartM;
						int nPlusMonthEndY;
						int nPlusMonthEndM;
						int[] arrGoMonth;

						if(m_nPageSelectedPosition == 0) {

							// At page 0 showing month M, the request covers M minus half up to
							// M-1. With a half of 3 and month 2 of year Y, that is month 11 of Y-1
							// to month 1 of Y.
							arrGoMonth = getGoMonthFromYM(nY, nM, - (Define.CALENDAR_PAGE_MAX / 2));
							nMinusMonthStartY = arrGoMonth[0];
							nMinusMonthStartM = arrGoMonth[1];

							arrGoMonth = getGoMonthFromYM(nY, nM, -1);
							nPlusMonthEndY = arrGoMonth[0];
							nPlusMonthEndM = arrGoMonth[1];

						} else {

							// At the last page the request covers M+1 to M plus half, with the
							// same wrapping across years.
							arrGoMonth = getGoMonthFromYM(nY, nM, 1);
							nMinusMonthStartY = arrGoMonth[0];
							nMinusMonthStartM = arrGoMonth[1];

							arrGoMonth = getGoMonthFromYM(nY, nM, (Define.CALENDAR_PAGE_MAX / 2));
							nPlusMonthEndY = arrGoMonth[0];
							nPlusMonthEndM = arrGoMonth[1];
						}
						
						m_nState = STATE_CALENDAR_SCROLL_CONNECT;
						startConnectCALENDAR(nMinusMonthStartY, nMinusMonthStartM, nPlusMonthEndY, nPlusMonthEndM);
					}
				}
				break;
		}
	}
	
	public void showLoading() {
		
		FrameLayout flLoading = (FrameLayout)findViewById(R.id.flLoading);
		
		flLoading.setVisibility(View.VISIBLE);
		
		// The overlay's touch listener returns true, so it consumes every touch and the views
		// beneath cannot be used while loading.
		flLoading.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent e) {
				return true;
			}
		});
	}
	
	public void hideLoading() {
		
		FrameLayout flLoading = (FrameLayout)findViewById(R.id.flLoading);
		
		flLoading.setVisibility(View.GONE);
	}
	
	//カレンダーのデイセルをクリックされたとき
	public void onClickDayDataLayout(DayDataLayout ddl) {
		
		// The selection is stored even when null. A null cell leaves the day list unchanged.
		m_SelectedDDL = ddl;
		
		if(ddl == null) return;
		
		if(ddl.arrQrMachine != null) {
			
			for(int i = 0; i < ddl.arrQrMachine.size(); i++) {
				
				MachineData.getMachineDataFromMachineCode(ddl.arrQrMachine.get(i).nMachineCode);
			}
		}
		
		insertBalanceDataToLayout(ddl.nYear, ddl.nMonth, ddl.nDay);
	}
	/**
	 * イベント：日付選択OK
	 * @param sender 送信元のダイアログ
	 */
	@Override
	public void onDateSet(AlertDateDialog sender, int nY, int nM) {
		
		// -1 means the picked month is not among the loaded pages.
		int nPos = CalendarData.getPageIndexFromYM(nY, nM);
		
		if(nPos == -1) {
			
			//現在のカレンダーデータにない年月を指定されたら取得する。
			//取得後設定する。
			int nMinusMonthStartY;
			int nMinusMonthStartM;
			int nPlusMonthEndY;
			int nPlusMonthEndM;
			int[] arrGoMonth;

			// The new window is centred on the picked month. STATE_CALENDAR_PICKER_CONNECT makes
			// the reply rebuild the pages and jump to the middle page.
			arrGoMonth = getGoMonthFromYM(nY, nM, - (Define.CALENDAR_PAGE_MAX / 2));
			nMinusMonthStartY = arrGoMonth[0];
			nMinusMonthStartM = arrGoMonth[1];

			arrGoMonth = getGoMonthFromYM(nY, nM, (Define.CALENDAR_PAGE_MAX / 2));
			nPlusMonthEndY = arrGoMonth[0];
			nPlusMonthEndM = arrGoMonth[1];
			
			m_nState = STATE_CALENDAR_PICKER_CONNECT;
			startConnectCALENDAR(nMinusMonthStartY, nMinusMonthStartM, nPlusMonthEndY, nPlusMonthEndM);
			
		} else {
			
			// Scrolling to an edge page goes ahead even if the pager is already there. An inner
			// page is scrolled to only when it differs from the committed position.
			if(nPos == 0
			|| nPos == Define.CALENDAR_PAGE_MAX - 1) {
				
				m_vPager.setCurrentItem(nPos, true);
				
			} else {
				
				if(m_nPageSelectedPosition != nPos) {
					
					m_vPager.setCurrentItem(nPos, true);
				}
			}
		}
	}
	
	@Override
	public void onDateCancel(AlertDateDialog sender) {
	}				
	
	public boolean onLongClick(View view) {
		
		// Returns false, so long presses are not consumed.
		return false;
	}
	
	//収支表示データを選択日付に更新する
	//収支表示データに変更がある場合、updateLayoutReSelect等を使うこと。カレンダーを更新しない。
	private void insertBalanceDataToLayout(int y, int m, int d) {
		
		// Any -1 argument only empties the list. Otherwise the list is rebuilt in order: news
		// cell, login-streak cell, then a play-history header followed by one cell per machine.
		LinearLayout llInsertBalanceData = (LinearLayout)findViewById(R.id.llInsertBalanceData);
		
		llInsertBalanceData.removeAllViews();
		
		boolean fError = (y == -1 | m ==-1 | d == -1) ? true : false;
		
		if(fError) return;
		
		CalendarData.DayData DD = CalendarData.getDayData(y, m, d);
		
		//お知らせ
		if(!DD.strNewsTitle.equals("")) {
			
			View view;
			
			view = getLayoutInflater().inflate(R.layout.calendar_blc_list_news_cell, null);
			
			((TextView)view.findViewById(R.id.tvTodayNews)).setText(DD.strNewsTitle);
			((TextView)view.findViewById(R.id.tvTodayNews)).setOnClickListener(this);

			llInsertBalanceData.addView(view);
		}
		
		// 連続ログイン日数
		if(DD.nLoginContinue > 0) {
			View view;
			view = getLayoutInflater().inflate(R.layout.calendar_blc_list_login_cell, null);
			((TextView)view.findViewById(R.id.tvLoginContinue)).setText(DD.nLoginContinue + "日連続ログイン");
			llInsertBalanceData.addView(view);
		}
		
		//プレイ履歴
		if(DD.arrQrMachine != null) {
			
			if(DD.arrQrMachine.size() > 0) {
				
				llInsertBalanceData.addView(getLayoutInflater().inflate(R.layout.calendar_blc_list_playhistory_top_cell, null));
				
				for(int i = 0; i < DD.arrQrMachine.size(); i++) {
					
					MachineData.YunimemoMachineData YMD = MachineData.getMachineDataFromMachineCode(DD.arrQrMachine.get(i).nMachineCode);
					
					// Machine codes that MachineData does not know are skipped, so the header can
					// appear with fewer cells than entries.
					if(YMD != null) {
						
						CalendarPlayHistoryCell PHC = new CalendarPlayHistoryCell();
						
						PHC.init(this, y, m, d, YMD.nMachineType, YMD.nMachineCode, YMD.strMachineName, DD.arrQrMachine.get(i).nGameCount);
						
						llInsertBalanceData.addView(PHC.m_vCell);
					}
				}
			}
		}
	}
	
	public static String getHeaderYM(int nY, int nM) {
		
		// Joins year and month with their suffixes and no zero padding, so month 3 stays "3".
		return nY + "年" + nM + "月";
	}
	
	public static String getWeekName(int nWeek) {
		
		// The seven day names are listed twice, so indices 0 to 13 are valid and both 0 and 7 give
		// "日".
		String strWeekName[] = { "日", "月", "火", "水", "木", "金", "土",
								 "日", "月", "火", "水", "木", "金", "土"};
		
		return strWeekName[nWeek];
	}
	
	public static String getNumberFormatType(int nNumber) {
		
		// Formats with the currency of the default locale.
		return NumberFormat.getCurrencyInstance().format(nNumber);
	}
	
	//日付やカレンダーデータに変更のあった場合一度消してから全部を更新
	public void updateLayout() {
		
		// Rebuilds every page and clears the selection and the day list. It then resets the
		// adapter and scrolls the list to the top.
		m_CalendarManager.allClear();
		m_CalendarManager.initFromCalendarData();
		m_CalendarManager.setToday(CalendarData.m_nNowYear, CalendarData.m_nNowMonth, CalendarData.m_nNowDay);
		m_CalendarManager.setupView();
		
		m_CalendarManager.clearSelected();
		m_SelectedDDL = null;
		insertBalanceDataToLayout(-1, -1, -1);
		
		m_PagerAdapter.clearView();
		m_PagerAdapter.addViews(m_CalendarManager.getView());
		m_PagerAdapter.notifyDataSetChanged();
		
		ScrollView scrActionList = (ScrollView)findViewById(R.id.scrBalanceList);
		scrActionList.fullScroll(View.FOCUS_UP);
	}
	
	//収支表示などが操作された場合。選択日はそのまま
	public void updateLayoutReSelect() {
		
		// The old cell is kept before the rebuild and passed to m_CalendarManager.onClick
		// afterwards, once the selection has been cleared.
		DayDataLayout ddlOld = m_SelectedDDL;
		
		m_CalendarManager.allClear();
		m_CalendarManager.initFromCalendarData();
		m_CalendarManager.setToday(CalendarData.m_nNowYear, CalendarData.m_nNowMonth, CalendarData.m_nNowDay);
		m_CalendarManager.setupView();
		
		m_CalendarManager.clearSelected();
		m_SelectedDDL = null;
		insertBalanceDataToLayout(-1, -1, -1);
		
		m_PagerAdapter.clearView();
		m_PagerAdapter.addViews(m_CalendarManager.getView());
		m_PagerAdapter.notifyDataSetChanged();

		m_CalendarManager.onClick(ddlOld);
		
		ScrollView scrActionList = (ScrollView)findViewById(R.id.scrBalanceList);
		scrActionList.fullScroll(View.FOCUS_UP);
	}
	
	//プレイ履歴cell押下時
	public void onPlayHistoryClick(CalendarPlayHistoryCell PHC) {
		
		openQrHistory(PHC.m_nYear, PHC.m_nMonth, PHC.m_nDay, PHC.m_nMachineCode);
	}
	
	//お知らせをもっと押下時
	public void openNewsMore(String strNewsUrl) {
		
		PopupWebView PW = new PopupWebView(this, R.drawable.calendar_text_popupnotice);
		
		PW.init(strNewsUrl);
	}
	
	//収支データ開く
	public void openTotalBalance(String strUrl, String strPostData) {
		
		PopupWebView PW = new PopupWebView(this, R.drawable.calendar_text_popuptotal);
		
		PW.initPost(strUrl, strPostData);
	}
	
	//プレイ履歴閲覧押下時
	public void openQrHistory(int nY, int nM, int nD, int nMachineCode) {
		
		// The date is written as eight digits, year then month then day, and sent with the machine
		// code as query parameters. Cookie data is posted in the body.
		String strDate = String.format("%04d%02d%02d", nY, nM, nD);
		
		String strHistoryUrl = URL_PLAY_HISTORY + "?mc=" + nMachineCode + "&date=" + strDate;
		String strPostData = CalendarConnectUtil.createPlayHistoryWebViewData(MainActivity.m_strCookieData);
		
		PopupWebView PW = new PopupWebView(this, R.drawable.calendar_text_popuphistory);

		PW.initPost(strHistoryUrl, strPostData);
	}
	
	public void writeIconSaveDate(int nY, int nM, int nD) {

		SharedPreferences SP = this.getSharedPreferences("unimemo_sp", Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = SP.edit();

		edit.putInt(CALENDAR_SP_ICONSAVEDATE_Y, nY);
		edit.putInt(CALENDAR_SP_ICONSAVEDATE_M, nM);
		edit.putInt(CALENDAR_SP_ICONSAVEDATE_D, nD);
		// commit() writes to storage synchronously, on the calling thread.
		edit.commit();
	}

	public int[] readIconSaveDate() {

		int nDate[] = new int[3];

		SharedPreferences SP = this.getSharedPreferences("unimemo_sp", Context.MODE_PRIVATE);

		nDate[0] = SP.getInt(CALENDAR_SP_ICONSAVEDATE_Y, 0);
		nDate[1] = SP.getInt(CALENDAR_SP_ICONSAVEDATE_M, 0);
		nDate[2] = SP.getInt(CALENDAR_SP_ICONSAVEDATE_D, 0);

		return nDate;
	}
	
	// メモ全文をポップアップで表示
	public void openMemoMore(String strMemo) {
		
		new PopupTextMemo(this).init(strMemo);
	}
	
	public void closeSubView() {
		
		LinearLayout llInsertBalanceSheet = (LinearLayout)findViewById(R.id.llInsertBalanceSheet);
		// Emptying this container makes Back leave the screen again, because onKeyDown checks its
		// child count.
		llInsertBalanceSheet.removeAllViews();
	}
	
	public int[] getGoMonthFromYM(int nY, int nM, int nGoMonth) {
		
		int nRetY = nY;
		int nRetM = nM;
		
		// Adds the offset, then wraps in steps of 12, so offsets beyond a year also work. For
		// example, month 11 plus 3 is 14, which becomes month 2 of the next year, and month 2
		// minus 3 is -1, which becomes month 11 of the previous year.
		nRetM += nGoMonth;

		while(nRetM > 12) {
			
			nRetM -= 12;
			nRetY++;
		}

		while(nRetM < 1) {
			
			nRetM += 12;
			nRetY--;
		}
		
		return new int[]{ nRetY , nRetM };
	}
}
