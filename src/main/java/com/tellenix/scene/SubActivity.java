/*
 * Hosts a full-screen WebView that opens the game URL string resource and locks the screen to
 * landscape or portrait depending on which game page has just finished loading. It stores that
 * page's URL so that a configuration change reloads it. The WebViewClient routes each link. Member
 * top page links close the activity, and file, http and https links stay in the WebView. unim-app
 * links are decoded with Utility.getUnimApp and open another app's URI, or that app's store page
 * if it is missing. Any other scheme goes to the system as an ACTION_VIEW intent.
 */
package com.tellenix.scene;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellenix.yunimemo.R;

import java.net.URLDecoder;

import jp.weldelor.library.XadDisplay;

public class SubActivity extends Activity {

	public WebView subWebView;
	public SubActivity m_This;
	/**
	 * Set only in onPageFinished when a game page loads, so it stays null until the first of those
	 * pages finishes.
	 */
	private String bufferUrl;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the last orientation-locked game page.
        subWebView.loadUrl(bufferUrl);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lets the anonymous WebViewClient pass this Activity to Utility.checkPackageName.
		m_This = this;
		new XadDisplay(this).setNoTitle();
		setContentView(R.layout.activity_list_sub);
		subWebView = (WebView) findViewById(R.id.webView2);
		WebSettings s = subWebView.getSettings();
		// Together with the wide viewport, this zooms out pages laid out wider than the screen so
		// they fit its width.
		s.setLoadWithOverviewMode(true);
		s.setUseWideViewPort(true);
		subWebView.getSettings().setJavaScriptEnabled(true);
		subWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url){
				super.onPageFinished(view, url);
				Log.e("SubActivity",url);
				if( url.contains("unimemo/unigame/minigame.html")){
					//横向き固定
					bufferUrl = url;
					// bufferUrl is assigned before the rotation request, so onConfigurationChanged
					// reloads this page if the rotation reaches it.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				if( url.contains("unimemo/game_event/game_result.php")
						|| url.contains("unimemo/game_event/game_top.php")) {
					//縦向き固定
					bufferUrl = url;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {


		    	// Returning true cancels the navigation, and finish() closes this screen instead
		    	// of showing the member top page.
		    	if( url.startsWith( "https://dev.service-one.example/sp/unimemo/member_top.php" )
		    		|| url.startsWith( "https://dev2023.service-one.example/sp/unimemo/member_top.php" )
		    		|| url.startsWith( "https://host-2017.vendor.example/sp/unimemo/member_top.php")
		    		|| url.startsWith("https://service-one.example/sp/unimemo/member_top.php")
		    		|| url.startsWith("https://service.aws.vendor.example/sp/unimemo/member_top.php")
		    		|| url.startsWith("https://dev-service.aws.vendor.example/sp/unimemo/member_top.php")
) {
		    		finish();
		    		return true;
		    	}
	    		if( url.startsWith( "file:" ) ||
	    			url.startsWith( "http:" ) ||
	    			url.startsWith( "https:" ) ){
		    		// The default WebViewClient returns false here, so the WebView loads these
		    		// URLs itself.
		    		return super.shouldOverrideUrlLoading(view, url);
	    		}

				if (url.startsWith("unim-app://")) {
		        	// pkg[0] is the URL-encoded package name and pkg[1] is the URL-encoded target
		        	// URI. If decoding either one throws, the raw text is used.
		        	String[] pkg = Utility.getUnimApp(url);
		        	if( pkg != null ){
	    				String pname = "";
						try {
							pname = URLDecoder.decode(pkg[0], "UTF-8");
						} catch( Exception e ){
							pname = pkg[0];
						}
	    				String uri = "";
						try {
							uri = URLDecoder.decode(pkg[1], "UTF-8");
						} catch( Exception e ){
							uri = pkg[1];
						}
	    				// If the package is not installed, its store details page opens instead
	    				// and the URI is not launched.
	    				if( Utility.checkPackageName(m_This, pname ) == false ){
		    				Intent intent = new Intent(Intent.ACTION_VIEW);
		    				intent.setData(Uri.parse("market://details?id="+pname));
							try {
								startActivity(intent);
							} catch(Exception e ){
								e.printStackTrace();
							}
		    				return true;
        				}

						try {
		    				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		    				// Loading stops before the hand-off, so the WebView does not keep
		    				// working on the custom-scheme navigation.
		    				subWebView.stopLoading();
		    				startActivity(intent);
						} catch(Exception e ){
							e.printStackTrace();
						}
	    				return true;

		        	}
		        	return super.shouldOverrideUrlLoading(view, url);
	    		}
		    	// Any other scheme, such as tel: or mailto:, goes to whatever app handles it. A
		    	// launch failure is only printed, and the link is still consumed.
		    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    	subWebView.stopLoading();
				try {
					view.getContext().startActivity(intent);
				} catch(Exception e ){
					e.printStackTrace();
				}
		        return true;
			}
		});

		subWebView.loadUrl( getString(R.string.GAME_URL));
	}

	@Override
    public void onResume() {
		super.onResume();
	}

	@Override
    public void onPause() {
        super.onPause();
	}

}
