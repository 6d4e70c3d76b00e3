/*
 * Shows a web page as a full-size overlay inside the activity's llInsertBalanceSheet container,
 * with a title image chosen by the constructor. init loads a URL by GET with a plain
 * WebViewClient. initPost sends form data by POST with JavaScript turned on and routes link clicks
 * through PopupWebViewClient. That client keeps http and https pages from whitelisted hosts inside
 * the WebView and hands every other link to an external app through actionView. Both close
 * controls ask the activity to close the sub-view.
 */
package com.tellenix.calendar;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellenix.scene.Utility;
import com.tellenix.yunimemo.R;

import java.net.URI;
import java.net.URL;

public class PopupWebView implements View.OnClickListener {

	View vPopupWebView;
	CalendarActivity m_Activity;
	LinearLayout llInsertTo;
	int m_nTitleResource;

	public PopupWebView(CalendarActivity activity, int nTitleResource) {
		this.m_Activity = activity;
		this.m_nTitleResource = nTitleResource;
	}
	
	/**
	 * A plain WebViewClient keeps link clicks inside this WebView with no host check; the
	 * whitelist applies only to initPost.
	 */
	public void init(String strUrl) {

		this.llInsertTo = (LinearLayout) m_Activity.findViewById(R.id.llInsertBalanceSheet);

		LayoutInflater li = m_Activity.getLayoutInflater();
		this.vPopupWebView = li.inflate(R.layout.popup_web_view, null);

		// タイトル背景
		ImageView ivTitle = (ImageView) vPopupWebView.findViewById(R.id.ivPopupWebViewTitle);
		ivTitle.setBackgroundResource(m_nTitleResource);

		ImageButton ibClose = (ImageButton) this.vPopupWebView.findViewById(R.id.ibPopupClose);
		ibClose.setOnClickListener(this);

		WebView wvView = (WebView) vPopupWebView.findViewById(R.id.wvPopupWebView);
		WebChromeClient chromeClient = new WebChromeClient();
		wvView.setWebChromeClient(chromeClient);
		WebViewClient wvClient = new WebViewClient();
		wvView.setWebViewClient(wvClient);
		wvView.loadUrl(strUrl);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		llInsertTo.addView(this.vPopupWebView, params);

		vPopupWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 何もしない・・・
				return true;
			}
		});

	}

	/**
	 * The param string is sent as the body of a POST request, so it should already be
	 * form-encoded.
	 */
	public void initPost(String url, String param) {

		this.llInsertTo = (LinearLayout) m_Activity.findViewById(R.id.llInsertBalanceSheet);

		LayoutInflater li = m_Activity.getLayoutInflater();
		this.vPopupWebView = li.inflate(R.layout.popup_web_view, null);

		// タイトル背景
		ImageView ivTitle = (ImageView) vPopupWebView.findViewById(R.id.ivPopupWebViewTitle);
		ivTitle.setBackgroundResource(m_nTitleResource);

		ImageButton ibClose = (ImageButton) this.vPopupWebView.findViewById(R.id.ibPopupClose);
		ibClose.setOnClickListener(this);

		// This wider close area is wired only on the POST path; init sets up only the button.
		FrameLayout flClose = (FrameLayout) this.vPopupWebView.findViewById(R.id.flPopupClose);
		flClose.setOnClickListener(this);

		WebView wvView = (WebView) vPopupWebView.findViewById(R.id.wvPopupWebView);

		WebChromeClient chromeClient = new WebChromeClient();
		wvView.setWebChromeClient(chromeClient);

		PopupWebViewClient wvClient = new PopupWebViewClient();
		wvView.setWebViewClient(wvClient);

		// WebView設定
		wvView.getSettings().setPluginState(WebSettings.PluginState.ON);
		wvView.getSettings().setGeolocationEnabled(false);
		wvView.getSettings().setJavaScriptEnabled(true);
		wvView.getSettings().setSaveFormData(true);
		wvView.getSettings().setSavePassword(false);
		wvView.getSettings().setUseWideViewPort(true);
		wvView.getSettings().setLoadWithOverviewMode(true);
		wvView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// ページごとハードウェアアクセラレーションを有効
		m_Activity.getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
			WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		wvView.getSettings().setSupportMultipleWindows(false);

		wvView.getSettings().setLoadsImagesAutomatically(true);

		// postの送信
		wvView.postUrl(url, param.getBytes());

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		llInsertTo.addView(this.vPopupWebView, params);

		vPopupWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 何もしない・・・
				return true;
			}
		});

	}
	
	@Override
	public void onClick(View v) {
		int nId = v.getId();

		// Both close controls lead to the same action.
		if( nId == R.id.flPopupClose || nId == R.id.ibPopupClose ) {
			m_Activity.closeSubView();
			
		}
	}

	
	/**
	 * startActivity throws if no app can handle the URI; when called from PopupWebViewClient, that
	 * exception is caught there and the link is dropped.
	 */
	public void actionView(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		m_Activity.startActivity(intent);
	}

	// WebViewClientクラスを継承
	class PopupWebViewClient extends WebViewClient{

		// リンクが選択されたら呼び出される 
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			
			try {
				// Play Store app pages always open externally, before any scheme or host check.
				if( url.startsWith("https://play.google.com/store/apps/") ) {
					// google play処理
					actionView(url);
					return true;
				}
				// A relative or schemeless URL makes getScheme return null, so equals throws, and
				// the outer catch drops the link.
				String scheme = (new URI(url)).getScheme();
				if( scheme.equals("http") || scheme.equals("https") ) {
					
					// ホワイトリストのドメインにマッチしたらWebView内で表示する
					try {
						URL pageurl = new URL(url);
						String strHost = pageurl.getHost();
						// Returning false lets the WebView load the page itself; only whitelisted
						// http and https hosts reach this point.
						if( Utility.isWhiteListHost(strHost) ) {
							return false;
						}
					} catch (Exception e) {
						// urlを分解できない・・・はもはや謎
						e.printStackTrace();
					}
				}

				// ホワイトリスト外はブラウザで開く
				actionView(url);
				return true;
			} 
			// uriが生成できないとかurlがぜんぜん知らんもんはこっち
			catch (Exception e) {
				e.printStackTrace();
				// Returning true here means the WebView loads nothing and no external app is
				// started.
				return true;
			}
		}
	}

}
