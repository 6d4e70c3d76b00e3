/*
 * Startup screen that downloads a JSON list of service URLs, stores them in Define and through
 * Utility.writeMainUrls, then downloads version info and either asks the user to update or opens
 * MainActivity. Both downloads use one XadNewConnect, and the shared finish callback tells them
 * apart by m_nState: 0 for the URL list and 1 for the version check. onCreate posts startUrlList,
 * a parsed list calls startVersionCheck, and the version reply reaches checkVersion whether it
 * parsed or not. A failed connection in either step, or an unparsable list, shows a retry dialog
 * that repeats the step m_nState names. onResume separately copies a login cookie and a rebuilt
 * page URL from a VIEW intent into Define.
 */
package com.tellenix.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.tellenix.yunimemo.R;

import java.util.Iterator;
import java.util.Map;

import jp.weldelor.library.XadDisplay;
import jp.weldelor.library.XadNewConnect;
import jp.weldelor.library.XadNewConnectListener;
import jp.weldelor.library.XadUtil;

import org.json.JSONObject;

public class VersionCheckActivity extends Activity implements View.OnClickListener, XadNewConnectListener {
	VersionCheckActivity m_This;

	XadNewConnect xadConnect;

	/**
	 * Names the request in flight, 0 for the URL list and 1 for the version check;
	 * xadNewConnectFinish and the retry dialog both branch on it.
	 */
	int m_nState = 0;
	/**
	 * Server version code; it falls back to -999 when the reply cannot be parsed, so any installed
	 * version code above -999 then leads to MainActivity.
	 */
	int nServerVersion = -999;
	String strVersionUpURL = new String("");

	/**
	 * The lock and the flag let checkVersion act only once, so a repeated finish callback cannot
	 * show a second dialog or start MainActivity twice.
	 */
	Object objHandler = new Object();
	boolean fCheck = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_This = this;

		// URLを設定
		Define.URL_LIST_URL = new String(getString(R.string.url_list_url));

		// BASIC認証の設定
		Define.AUTH_BASIC_ID = "";
		Define.AUTH_BASIC_PASS = "";

		// Google Playサービスの利用可否チェック
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int isAvailable = api.isGooglePlayServicesAvailable(this);
		boolean isUserRecoverable = api.isUserResolvableError(isAvailable);
		api.getErrorString(isAvailable);
		// When Play services report an error the user can resolve, the dialog's button opens the
		// Play services store page and closes this activity; the return skips the layout and the
		// URL download.
		if (isUserRecoverable) {
			// Google Playサービスが利用できない可能性があるので、その旨ダイアログ表示しダウンロード画面へ遷移させる
			Utility.createGooglePlayServiceDialog(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
					startActivity(intent);
					finish();
				}
			}).show();
			return;
		}


		// Windowの設定
		XadDisplay xadDisplay = new XadDisplay(this);
		xadDisplay.setNoTitle();
		setContentView(R.layout.version_up_check);
		Button btn = (Button) findViewById(R.id.btnVersionUp);
		btn.setOnClickListener(m_This);
		// The update button and its text stay hidden until the user taps the update dialog's
		// button, so after returning from the store the link can be opened again.
		btn.setVisibility(View.GONE);
		TextView textView = (TextView) findViewById(R.id.tvVersionUpText);
		textView.setVisibility(View.GONE);

		// URL List取得の開始
		Handler handler = new Handler();
		// Posting defers the first download until onCreate has returned and the layout is in
		// place.
		handler.post(new Runnable() {
			@Override
			public void run() {
				startUrlList();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// インテントからの起動かチェック
		try {
			Intent intent = getIntent();

			if(Intent.ACTION_VIEW.equals(intent.getAction())) {
				Uri uriData = intent.getData();
				String host = uriData.getHost();
				String path = uriData.getPath();
				String query = uriData.getQuery();
				String u = uriData.getQueryParameter("u");
				String mid = uriData.getQueryParameter("mid");

				Uri uriDomain = Uri.parse(getString(R.string.cookie_domain_url));
				String hostConfirm = uriDomain.getHost();

				// The intent is used only when path, query and the u and mid parameters are all
				// non-empty and its host equals the host of cookie_domain_url.
				if (path != null && path.equals("") == false
						&& query != null && query.equals("") == false
						&& u != null && u.equals("") == false
						&& mid != null && mid.equals("") == false
						&& hostConfirm.equals(host)) {
					try {
						Define.uniopCookie = uriData.getQueryParameter("login_cookie");

					} catch ( Exception e ) {
						Define.uniopCookie = "";
					}
					// A missing login_cookie parameter gives null, turned into an empty string so
					// Define.uniopCookie is never null after this block.
					if (Define.uniopCookie == null) Define.uniopCookie = "";


					// login_cookieを除いたクエリを再構築
					Map<String, String> mapTable = Utility.parseQuery(query);

					String strQuery = "";
					// Rebuilds the query without login_cookie, in the map's key order; i counts
					// only appended pairs, so u=1&login_cookie=x&mid=2 yields u=1 and mid=2 joined
					// by a single '&' with no leading one.
					Iterator<String> iterator = mapTable.keySet().iterator();
					int i = 0;
					while (iterator.hasNext()) {
						String key = iterator.next();
						if ( key.equals("login_cookie") ) continue;
						if (i > 0) strQuery += "&";
						strQuery += key + "=" + mapTable.get(key);
						i++;
					}

					// The stored address always uses https, whatever scheme the intent carried.
					Define.URL_FROM_WEB = new String("https://" + host + path + "?" + strQuery);
				}
			}

		} catch ( Exception e ) {
			// Any exception while reading the intent clears the cookie but leaves URL_FROM_WEB as
			// it was.
			Define.uniopCookie = "";
		}
	}

	// URLリストの取得
	public void startUrlList() {
		// The state is set before the connection starts, so the finish callback treats the reply
		// as the URL list; any previous connection is released before a new one is made.
		m_nState = 0;

		if(xadConnect != null) {
			xadConnect.release();
		}

		xadConnect = new XadNewConnect(m_This);
		xadConnect.setListener(m_This);

		// Basic認証下り用
		xadConnect.setBasicAuth(Define.AUTH_BASIC_ID, Define.AUTH_BASIC_PASS);

		String strPostData = "";
		xadConnect.startConnect(Define.URL_LIST_URL, strPostData);
	}

	// バージョンチェックの開始
	public void startVersionCheck() {
		// Same sequence as startUrlList, but state 1 routes the reply to the version branch.
		m_nState = 1;

		if (xadConnect != null) {
			xadConnect.release();
		}

		xadConnect = new XadNewConnect(m_This);
		xadConnect.setListener(m_This);

		// Basic認証下り用
		xadConnect.setBasicAuth(Define.AUTH_BASIC_ID, Define.AUTH_BASIC_PASS);

		String strPostData = "";
		xadConnect.startConnect(Define.URL_VERSION_CHECK, strPostData);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
									String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 999:
				for ( int i = 0; i < grantResults.length; i ++ ) {

				}

				// Request code 999 restarts the URL download regardless of the grant results.
				startUrlList();

				break;
		}
	}

	// エラーダイアログを出す
	public void connectErrorDialog()
	{
		// The dialog is posted through a Handler; its button repeats the URL download when
		// m_nState is 0 and the version check otherwise.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				Utility.createConnectErrorDialog(m_This, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (m_nState != 0) {
							// バージョンアップチェック
							startVersionCheck();
						} else {
							// URLリストの取得
							startUrlList();
						}
					}
				}).show();
			}
		} );
	}

	@Override
	public void xadNewConnectStart( XadNewConnect xadConnectIn ) {
	}

	@Override
	public void xadNewConnectProc( XadNewConnect xadConnectIn, int nMax, int nNow ) {
	}

	@Override
	public void xadNewConnectFinish( XadNewConnect xadConnectIn ) {
		if( xadConnectIn.getState() == XadNewConnect.WEB_STATE_COMPLETE )
		{
			if( m_nState == 0 ) {
				// 正常にURLリスト取得
				try {
					String strTemp = new String(xadConnect.getData());
					JSONObject jsonData = new JSONObject(strTemp);

					// URLの更新
					Define.URL_VERSION_CHECK = new String(jsonData.getString("android_version_act_url"));
					Define.WHITE_LIST_URL2 = new String(jsonData.getString("domain_list_act_url"));

					Define.URL_MAIN2 = new String(jsonData.getString("page_url"));
					Define.URL_CALENDAR2 = new String(jsonData.getString("calendar_act_url"));
					Define.URL_GPS_FRIEND_SEARCH = new String(jsonData.getString("gps_friend_search_url"));

					// URLを保存
					Utility.writeMainUrls(m_This);

					// バージョンアップチェック
					startVersionCheck();
				} catch (Exception e) {
					// JSONの解析に失敗
					connectErrorDialog();
				}

			} else if( m_nState == 1 ) {
				// 正常にバージョンチェック
				try {
					String strTemp = new String(xadConnect.getData());
					JSONObject jsonData = new JSONObject(strTemp);
					// The version arrives as a string; a non-numeric value throws and is handled
					// like a missing key.
					nServerVersion = Integer.parseInt(jsonData.getString("version"));
					strVersionUpURL = new String(jsonData.getString("url"));

					// バージョンを確認
					checkVersion();

				} catch( Exception e ) {
					// JSONの解析に失敗
					// 取得失敗とする
					nServerVersion = -999;
					// On failure -999 and an empty URL still go to checkVersion, so the app
					// continues instead of stopping at this screen.
					strVersionUpURL = new String("");

					// バージョンを確認
					checkVersion();
				}
			}
		} else {
			// 通信エラーにて取得不能
			connectErrorDialog();
		}
	}

	// バージョンチェック
	public void checkVersion() {
		synchronized (objHandler) {
			// アップは1度切り
			if (fCheck) return;
			// fCheck is set inside the lock before posting, so later calls return at once even
			// while the first Runnable is still pending.
			fCheck = true;

			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					// バージョンを確認
					if ( XadUtil.getVersionCode(m_This) < nServerVersion ) {
						// アップが必要
						AlertDialog.Builder builder = new AlertDialog.Builder(m_This);
						// The dialog cannot be cancelled, leaving the update button as the only
						// way out; for example, installed code 38 against server 39 shows it,
						// while 39 against 39 opens MainActivity and finishes this activity.
						builder.setCancelable(false);
						builder.setTitle("お知らせ");
						builder.setMessage("新しいバージョンが公開されています。\nStoreで更新を行ってください。");
						builder.setPositiveButton("更新する", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 遷移させる
								Uri uri = Uri.parse(strVersionUpURL);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								m_This.startActivity(intent);

								Button btn = (Button)findViewById(R.id.btnVersionUp);
								btn.setVisibility(View.VISIBLE);
								TextView textView = (TextView)findViewById(R.id.tvVersionUpText);
								textView.setVisibility(View.VISIBLE);
							}
						});
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						// メイン画面へ遷移
						Intent intent = new Intent(getApplicationContext(), MainActivity.class);

						startActivity(intent);
						finish();
					}
				}
			});
		}
	}


	@Override
	protected void onDestroy() {
		// 通信中なら止めて、閉じた画面にダイアログを出さない
		if (xadConnect != null) {
			xadConnect.release();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// The revealed update button opens strVersionUpURL again with a VIEW intent.
		int viewid = view.getId();
		if( viewid == R.id.btnVersionUp )
		{
			// 遷移させる
			Uri uri = Uri.parse( strVersionUpURL );
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			m_This.startActivity(intent);
		}
	}

}
