/*
 * Drives MainActivity from WebView page events and decides where each link opens. Page start and
 * page finish sync cookies and update the activity's loading indicator and browser buttons, and a
 * load error switches to a bundled error page. shouldOverrideUrlLoading leaves navigation to the
 * WebView until the logo is gone and the whitelist is loaded, then routes by URL. Game-top pages
 * go to callSubActivity, custom schemes to logout, GPS or app-launch handling, and whitelisted
 * hosts stay inside the WebView. Most other links go to an external app through actionView.
 * Basic-auth challenges are answered only for whitelisted hosts.
 */
package com.tellenix.scene;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;

public class MyWebViewClient extends WebViewClient {

	//===================================================================
	MainActivity		m_Activity;

	//===================================================================
	// MyWebViewClient
	public MyWebViewClient(MainActivity activity) {

        m_Activity = activity;

    }

	//===================================================================
	// onPageStarted
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {

		// CookieSyncManager.getInstance throws IllegalStateException if the manager was never
		// created, so each cookie call is wrapped and its failure ignored.
		try{
			CookieSyncManager.getInstance().startSync();
		}catch(Exception e){

		}

		m_Activity.setDebugMessage("onPageStarted:" + url);
		m_Activity.onPageStarted(view, url, favicon);
		m_Activity.showLoading();

		// ブラウザ用ボタンの表示
		m_Activity.checkBrowserButtons(view);
		
	}

	//===================================================================
	// onPageFinished
	@Override
	public void onPageFinished(WebView view, String url) {

		try{
			CookieSyncManager.getInstance().sync();
		}catch(Exception e){

		}

		try{
			CookieSyncManager.getInstance().stopSync();
		}catch(Exception e){

		}

		m_Activity.setDebugMessage("onPageFinished");

		m_Activity.onPageFinished(view, url);
		m_Activity.hideLoading();

		// ブラウザ用ボタンの表示
		m_Activity.checkBrowserButtons(view);

	}

	//===================================================================
	// onReceivedError
	@Override 
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		m_Activity.setDebugMessage("Error:" + errorCode + ":" + description + ":" + failingUrl);

		// The error dialog appears only once the whitelist has been fetched, while the fallback
		// page loads in every case.
		if(m_Activity.m_fGetWhiteList){
			
			// 白リスト取得済み
			m_Activity.m_adWebViewError.show();

		}

		view.loadUrl("file:///android_asset/billy_error.html");
		// A transparent background lets the activity's views show behind the error page.
		view.setBackgroundColor(Color.parseColor("#00000000"));

	}


	/**
	 * Returning false lets the WebView load the URL itself, so while the logo is showing or before
	 * the whitelist is parsed, every link stays inside it.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// ロゴ表示中
		if(m_Activity.m_fShowLogo)
			return false;

		// 白リスト解析完了前
		if(!m_Activity.m_fGetWhiteList)
			return false;

		// log処理
		m_Activity.setDebugMessage("url:" + url);

		// A URL starting with any of these game-top prefixes hands control to callSubActivity and
		// cancels the WebView load.
		if(url.startsWith("https://dev.site.example/sp/unimemo/game_event/game_top.php") 
			|| url.startsWith("https://dev2023.site.example/sp/unimemo/game_event/game_top.php")
			|| url.startsWith("https://old2017.host.example/sp/unimemo/game_event/game_top.php")
			|| url.startsWith("https://site.example/sp/unimemo/game_event/game_top.php")
			|| url.startsWith("https://aws.host.example/sp/unimemo/game_event/game_top.php")
			|| url.startsWith("https://dev-aws.host.example/sp/unimemo/game_event/game_top.php")){

			// callback処理へ移行
			m_Activity.callSubActivity();

			return true;

		}

		try{

			if(url.startsWith("https://play.google.com/store/apps/")){

				actionView(url);

				return true;

			}

			if(url.equals("unim-gps://"))
				url += "unim-gps";

			URI uri = new URI(url);

			String scheme = uri.getScheme();

			// getScheme is null for a URL without a scheme, and the resulting NullPointerException
			// falls to the outer catch, which returns false.
			if(scheme.equals("rmc")){

				m_Activity.showLoading();
				m_Activity.checkBrowserButtons(view);
				m_Activity.logout();
				m_Activity.m_fLogoutClearHistory = true;
				m_Activity.loadUrl();
				return true;

			}else if(scheme.equals("footer")){

				// footer and psn links are consumed with no action.
				return true;

			}else if(scheme.equals("unibrowser")){

				url = url.replace("unibrowser://", "https://");
				actionView(url);

				return true;

			}else if(scheme.equals("http") || scheme.equals("https")){
				// WEBサイト表示
				
				try{

					URL oUrl = new URL(url);
					boolean fMatch = false;
					String strHost = oUrl.getHost();
					
					// A host matches when it ends with any listed entry.
					for(int i=0; i<Define.WHITE_LIST_MATCH_URLS.length; i++){

						if(strHost.endsWith(Define.WHITE_LIST_MATCH_URLS[i])){
							fMatch = true;
							break;
						}

					}

					if(fMatch){
						
						// The logout check looks at the second path segment: "/sp/logout.php"
						// splits into ["", "sp", "logout.php"], so index 2 is "logout.php". Other
						// paths on whitelisted hosts, including shorter ones, load in the WebView.
						String[] strPath = oUrl.getPath().split("/");

						// ログアウトURL確認
						if(strPath.length >= 3){
							if(strPath[2].equals("logout.php")){
								
								m_Activity.showLoading();
								m_Activity.checkBrowserButtons(view);
								m_Activity.logout();
								m_Activity.m_fLogoutClearHistory = true;
								// The reload is posted so that it runs after this callback has
								// returned true.
								new Handler().post(new Runnable() {
									@Override public void run() {
										m_Activity.loadUrl();
									}
								});
								return true;

							}else{
								
								return false;
								
							}
						}

						return false;

					}else{
						
						actionView(url);

						return true;
						
					}

				}catch(Exception e){
					
					// A URL that java.net.URL cannot parse, or any failure in the host check,
					// opens externally instead.
					actionView(url);

					return true;
					
				}

			}else if(scheme.equals("psn")){

				return true;

			}else if(scheme.equals("unim-gps")){

				// 位置情報発信
				Define.resetGpsData();
				m_Activity.checkGpsSend();
				
				return true;
				
			}else if(scheme.equals("unim-app")){ 

				// getUnimApp supplies an app id and a URL, each URL-decoded as UTF-8, with the raw
				// value kept if decoding fails; a null result lets the WebView load the link.
				String[] astrData = Utility.getUnimApp(url);

				if(astrData == null) return false;

				String strAppId = null;
				String strUrl = null;
				
				try{
					strAppId = URLDecoder.decode(astrData[0], "UTF-8");
				}catch(Exception e){
					strAppId = astrData[0];
				}

				try{
					strUrl = URLDecoder.decode(astrData[1], "UTF-8");
				}catch(Exception e){
					strUrl = astrData[1];
				}

				// If the package is not installed, its store page opens through a market: link
				// instead of the target URL.
				boolean fAppCheck = Utility.checkPackageName(m_Activity, strAppId);
				if(fAppCheck == false){

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + strAppId));
					m_Activity.startActivity(intent);
					return true;
					
				}

				try{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// Clearing component and selector leaves resolution to the system by action,
					// category and data, and NEW_TASK starts the target in its own task.
					intent.setComponent(null);
					intent.setSelector(null);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					m_Activity.hideLoading();
					m_Activity.startActivity(intent);
				}catch(Exception e){
					e.printStackTrace();
				}
				return true;

			}else{

				actionView(url);
				return true;

			}


		}catch(Exception e){
			
			e.printStackTrace();
			return false;
			
		}
	}
	
	/**
	 * Opens the URL in whatever app handles ACTION_VIEW for it. Inside shouldOverrideUrlLoading, a
	 * failure here ends in the outer catch, which returns false.
	 */
	public void actionView(String url){

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW , uri);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
		m_Activity.startActivity(intent);

	}

	//=====================================================
	// onReceivedHttpAuthRequest (Basic Auth)
	@Override 
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

		// Stored credentials are sent only when a basic-auth ID is configured and
		// Utility.isWhiteListHost accepts the host; otherwise the request is cancelled.
		if(!Define.AUTH_BASIC_ID.equals("") && Utility.isWhiteListHost(host)){
			handler.proceed(Define.AUTH_BASIC_ID, Define.AUTH_BASIC_PASS);
		} else {
			handler.cancel();
		}

	}

}
