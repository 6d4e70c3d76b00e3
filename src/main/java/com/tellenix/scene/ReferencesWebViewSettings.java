/*
 * Holds on/off switches for a WebView and its WebSettings and persists them as booleans in
 * SharedPreferences, keyed by entries of strSpKey. readSharedPreferences and
 * writeSharedPreferences move the fields to and from storage. getSettingName, getFlag and setFlag
 * expose names and values by integer index. An out-of-range index gives an empty name, false, or
 * no change.
 */
package com.tellenix.scene;

import android.content.SharedPreferences;

public class ReferencesWebViewSettings {

	// WebView
	public boolean wv_fEnabled;
	public boolean wv_fClickable;
	public boolean wv_fWebViewClient;
	public boolean wv_fWebChromeClient;

	// WebSettings
	public boolean ws_fPluginsEnabled;
	public boolean ws_fBuiltInZoom;
	public boolean ws_fGeolocationEnabled;
	public boolean ws_fJavaScriptEnabled;
	public boolean ws_fSaveFormData;
	public boolean ws_fSavePassword;
	public boolean ws_fUseWideViewPort;


	/**
	 * These strings serve both as display names and as preference keys, and the read, write and
	 * index methods below use their positions directly.
	 */
	private final String[] strSpKey = {

			"----------------",			//  0  WebViewに関する設定
			"WebChromeClient",			//  1
			"Clickable",				//  2

			"----------------",			//  3  WebSettingsに関する設定
			"PluginsEnabled",			//  4
			"BuiltInZoom",				//  5
			"GeolocationEnabled",		//  6
			"JavaScriptEnabled",		//  7
			"SaveFormData",				//  8
			"SavePassword",				//  9
			"UseWideViewPort",			// 10

	};



	public int getSetingLength() {

		return strSpKey.length;

	}


	/**
	 * An out-of-range index throws inside the try, is caught, and yields "".
	 */
	public String getSettingName(int nIndex) {

		try{

			return strSpKey[nIndex];

		}catch(Exception e){

		}

		return "";

	}


	public boolean getFlag(int nIndex) {

		// The array is built fresh on each call, so it reflects current field values; a negative
		// index or one of 11 or more is caught and gives false.
		boolean flag[] = {wv_fWebViewClient, wv_fWebChromeClient, wv_fClickable, wv_fEnabled, ws_fPluginsEnabled, 
				ws_fBuiltInZoom, ws_fGeolocationEnabled, ws_fJavaScriptEnabled, ws_fSaveFormData, ws_fSavePassword, ws_fUseWideViewPort};

		try{
			return flag[nIndex];
		}catch(Exception e){

		}

		return false;

	}



	public void readSharedPreferences(SharedPreferences sp) {

		// Every key defaults to true when absent, so before anything has been saved, all settings
		// read here come back enabled.
		wv_fWebViewClient = sp.getBoolean(strSpKey[0], true);
		wv_fWebChromeClient =  sp.getBoolean(strSpKey[1], true);
		wv_fClickable = sp.getBoolean(strSpKey[2], true);

		ws_fPluginsEnabled = sp.getBoolean(strSpKey[4], true);
		ws_fBuiltInZoom = sp.getBoolean(strSpKey[5], true);
		ws_fGeolocationEnabled = sp.getBoolean(strSpKey[6], true);
		ws_fJavaScriptEnabled = sp.getBoolean(strSpKey[7], true);
		ws_fSaveFormData = sp.getBoolean(strSpKey[8], true);
		ws_fSavePassword = sp.getBoolean(strSpKey[9], true);
		ws_fUseWideViewPort = sp.getBoolean(strSpKey[10], true);

	}


	public boolean writeSharedPreferences(SharedPreferences sp) {

		SharedPreferences.Editor sv = sp.edit();

		sv.putBoolean(strSpKey[0], wv_fWebViewClient);
		sv.putBoolean(strSpKey[1], wv_fWebChromeClient);
		sv.putBoolean(strSpKey[2], wv_fClickable);

		sv.putBoolean(strSpKey[4], ws_fPluginsEnabled);
		sv.putBoolean(strSpKey[5], ws_fBuiltInZoom);
		sv.putBoolean(strSpKey[6], ws_fGeolocationEnabled);
		sv.putBoolean(strSpKey[7], ws_fJavaScriptEnabled);
		sv.putBoolean(strSpKey[8], ws_fSaveFormData);
		sv.putBoolean(strSpKey[9], ws_fSavePassword);
		sv.putBoolean(strSpKey[10], ws_fUseWideViewPort);

		// commit writes synchronously; its result is not checked, and true is always returned.
		sv.commit();
		return true;

	}


	public void setFlag(int nIndex, boolean fFlag) {

		// An index outside 0 to 10 matches no case and changes nothing.
		switch(nIndex) {

		case 0:
			wv_fWebViewClient = true;
			break;

		case 1:
			wv_fWebChromeClient = fFlag;
			break;

		case 2:
			wv_fClickable = fFlag;
			break;

		case 3:
			wv_fEnabled = false;
			break;

		case 4:
			ws_fPluginsEnabled = fFlag;
			break;

		case 5:
			ws_fBuiltInZoom = fFlag;
			break;

		case 6:
			ws_fGeolocationEnabled = fFlag;
			break;

		case 7:
			ws_fJavaScriptEnabled = fFlag;
			break;

		case 8:
			ws_fSaveFormData = fFlag;
			break;

		case 9:
			ws_fSavePassword = fFlag;
			break;

		case 10:
			ws_fUseWideViewPort = fFlag;
			break;

		}

	}

}
