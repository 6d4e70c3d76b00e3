/*
 * Static helpers shared by the app's screens. It builds non-cancelable AlertDialogs whose button
 * actions come from the caller. It reads and writes values in the private "unimemo_sp" preferences
 * file: a first-run flag, a push setting, a cookie string and server URLs. It also matches hosts
 * against the whitelist in Define, formats signed prices, and parses unim-app links and query
 * strings. The URL helpers work in pairs: write*Urls saves static fields of Define or
 * CalendarActivity, and check*Urls restores those fields from preferences only while one of them
 * is empty.
 */
package com.tellenix.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.tellenix.yunimemo.R;
import com.tellenix.calendar.CalendarActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * ライブラリ
 */
public class Utility {

    /**
     * setCancelable(false) forces a button choice, and the caller's listeners decide what each
     * button does. The dialog is returned unshown.
     */
    public static AlertDialog createNotifDialog(Activity act, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative ){
    	String strMessage = new String( act.getString(R.string.app_name) + "はあなたにプッシュ通知を送信します。よろしいですか？");
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setCancelable(false);
		builder.setTitle("");
		builder.setMessage( strMessage);
		builder.setPositiveButton("OK", positive );
		builder.setNegativeButton("許可しない", negative );
		return builder.create();
    }

    public static AlertDialog createEndDialog(Activity act, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative ){
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setCancelable(false);
		builder.setTitle("");
		builder.setMessage("このアプリを終了しますか？");
		builder.setPositiveButton(" はい ", positive );
		builder.setNegativeButton("いいえ", negative );
		return builder.create();
    }

    public static AlertDialog createConnectErrorDialog(Activity act, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative ){
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setCancelable(false);
		builder.setTitle("通信エラー");
		builder.setMessage("通信エラーが発生しました。電波状況を確認してリトライしてください。");
		builder.setPositiveButton("リトライ", positive );
		builder.setNegativeButton("　終了　", negative );
		return builder.create();
    }

    /**
     * One-button variant for cases with no exit choice.
     */
    public static AlertDialog createConnectErrorDialog(Activity act, DialogInterface.OnClickListener positive ){
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setCancelable(false);
		builder.setTitle("通信エラー");
		builder.setMessage("通信エラーが発生しました。電波状況を確認してリトライしてください。");
		builder.setPositiveButton("リトライ", positive );
		return builder.create();
    }

    public static AlertDialog createWebViewErrorDialog(Activity act, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative ){
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setCancelable(false);
		builder.setTitle("通信エラー");
		builder.setMessage("通信エラーが発生しました。電波状況を確認してリトライしてください。");
		builder.setPositiveButton("リトライ", positive );
		return builder.create();
    }

    /**
     * In the three permission dialogs the positive slot holds the back button and the negative
     * slot holds the settings button.
     */
    public static AlertDialog createFilePermissionDialog(Activity act, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative ){
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setCancelable(false);
		builder.setTitle("");
		builder.setMessage("ストレージの使用が許可されていません。端末の設定をご確認ください。");
		builder.setPositiveButton("戻る", positive );
		builder.setNegativeButton("設定", negative );
		return builder.create();
    }

    public static AlertDialog createCameraPermissionDialog(Activity act, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative ){
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setCancelable(false);
		builder.setTitle("");
		builder.setMessage("カメラの使用が許可されていません。端末の設定をご確認ください。");
		builder.setPositiveButton("戻る", positive );
		builder.setNegativeButton("設定", negative );
		return builder.create();
    }

    public static AlertDialog createGpsPermissionDialog(Activity act, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative ){
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setCancelable(false);
		builder.setTitle("");
		builder.setMessage("位置情報の使用が許可されていません。端末の設定をご確認ください。");
		builder.setPositiveButton("戻る", positive );
		builder.setNegativeButton("設定", negative );
		return builder.create();
    }

    public static AlertDialog createGooglePlayServiceDialog(Activity act, DialogInterface.OnClickListener positive ){
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setCancelable(false);
		builder.setTitle("Google Play開発者サービスの入手");
		builder.setMessage("このアプリの実行には、Google Play開発者サービスの更新が必要です。");
		builder.setPositiveButton("更新", positive );
		return builder.create();
    }

    public static AlertDialog createGetGpsDialog(Activity act, DialogInterface.OnClickListener positive ){
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setCancelable(false);
		builder.setTitle("");
		builder.setMessage("位置情報の取得に失敗しました。");
		builder.setPositiveButton("戻る", positive );
		return builder.create();
    }

    public static AlertDialog createSendGpsErrorDialog(Activity act, DialogInterface.OnClickListener positive ){
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setCancelable(false);
		builder.setTitle("通信エラー");
		builder.setMessage("通信エラーが発生しました。電波状況を確認してください。");
		builder.setPositiveButton("戻る", positive );
		return builder.create();
    }

    /**
     * Returns false if opening the preferences or editing them throws. commit() writes
     * synchronously before returning.
     */
    public static boolean setInitApp( Context c, int on ){
        SharedPreferences prefs = null;
		try {
			prefs = c.getSharedPreferences("unimemo_sp",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("init_app", on);
			editor.commit();
		} catch (Exception e) {
			return false;
		}
		return true;
    }
    public static int getInitApp( Context c){
        SharedPreferences prefs = null;
        int ret = 0;
		try {
			prefs = c.getSharedPreferences("unimemo_sp",Context.MODE_PRIVATE);
			// Yields 0 when the flag was never stored or when reading fails.
			ret = prefs.getInt("init_app",0);
		} catch (Exception e) {
		}
		return ret;
    }

    public static boolean getPushSetting( Context c ){
        SharedPreferences prefs = null;
		prefs = c.getSharedPreferences("unimemo_sp",Context.MODE_PRIVATE);
		prefs.getBoolean("push_setting",true);
		// 保存値に関わらず常に有効を返す
		return true;
    }

    public static void setPushSetting( Context c, boolean on ){
        SharedPreferences prefs = null;
		prefs = c.getSharedPreferences("unimemo_sp",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("push_setting", on);
		editor.commit();
    }
    // 白リストのどれかのドメインにホストが合うか
    public static boolean isWhiteListHost( String host ){
        // A null whitelist means no host matches.
        if ( Define.WHITE_LIST_MATCH_URLS == null ) return false;
        // The first matching domain ends the scan. matchesDomain defines what counts as a match.
        for ( String domain : Define.WHITE_LIST_MATCH_URLS ) {
            if ( matchesDomain(host, domain) ) return true;
        }
        return false;
    }

	// ホストがドメインそのもの、またはそのサブドメインか判定
	public static boolean matchesDomain(String strHost, String strDomain) {
		// An empty domain is rejected here, so a blank whitelist entry cannot match hosts by
		// suffix.
		if( strHost == null || strDomain == null || strDomain.length() == 0 ) {
			return false;
		}
		// A leading dot matches subdomains only: ".example.com" accepts "m.example.com" but
		// not "example.com".
		if( strDomain.startsWith(".") ) {
			return strHost.endsWith(strDomain);
		}
		// Without a dot, "example.com" accepts itself and "m.example.com" but not
		// "badexample.com", because the suffix must start at a label boundary.
		return strHost.equals(strDomain) || strHost.endsWith("." + strDomain);
	}
    public static void removeCookie(Activity act) {
        // Removal runs without a callback, and flush() then persists the cookie store's state.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

	/**
	 * 収支表示Textviewに数値をセットする
 	 **/
	public static void setPriceToTextView(TextView v, int nPrice) {
		// Text and colour both come from numberToPrice.
		PriceData priceData = Utility.numberToPrice(nPrice);
		v.setText(priceData.strPrice);
		v.setTextColor(priceData.nColor);
	}

	/**
 	 * 収支表示用の文字列と色
 	 **/
	public static class PriceData {
		public String strPrice;
		public int nColor;
	}

	/**
 	 * 数値から3桁カンマ区切り、符号付、色付文字列データへ変換する
 	 **/
	public static PriceData numberToPrice( int nPrice ){
		PriceData priceData = new PriceData();
		// "%,d" groups digits using the default locale, so 1234567 becomes "1,234,567" in
		// comma-grouping locales.
		priceData.strPrice = String.format("%,d", nPrice);
		// Example: 0 gives "±0" in black, 1500 gives "+1,500" in blue, and -1500 gives "-1,500" in
		// red, where the minus comes from the format.
		if( nPrice == 0 ){
			priceData.strPrice = "±" + priceData.strPrice;
			priceData.nColor = Color.argb(255, 0, 0, 0);
		}
		else if( nPrice > 0 ){
			priceData.strPrice = "+" + priceData.strPrice;
			priceData.nColor = Color.argb(255, 0, 0, 255);
		}
		else {
			priceData.nColor = Color.argb(255, 255, 0, 0);
		}
		return priceData;
	}

	/**
 	 * 数値から3桁カンマ区切り文字列へ変換する
 	 **/
	public static String numberToPrice2( int nPrice ) {
		// Same grouping as numberToPrice, with no added plus sign and no colour. Negative numbers
		// keep their minus sign.
		String str = String.format("%,d", nPrice);

		return str;
	}

	/**
 	 * 3桁カンマ区切り文字列から数値へ変換する
 	 **/
	public static int priceToNumber( String strPrice ){
		// Only commas are stripped. Integer.parseInt accepts a leading "+", so "+1,500" returns
		// 1500, but "±0" or other grouping characters throw NumberFormatException.
		strPrice = strPrice.replaceAll(",", "");
		int nPrice = Integer.parseInt(strPrice);
		return nPrice;
	}

	/**
	 * ソフトキーボードを閉じる
	 */
	public static void enableKeyboard(Activity activity, View view) {
		// Hides the soft keyboard attached to the view's window. HIDE_NOT_ALWAYS leaves the
		// keyboard up if the user opened it explicitly.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * メインURLをSPに保存
	 */
	public static void writeMainUrls(Activity activity) {
		// Overwrites five keys with the current Define values, each key named after its field.
		SharedPreferences prefs = activity.getSharedPreferences("unimemo_sp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("URL_VERSION_CHECK", Define.URL_VERSION_CHECK);
		editor.putString("WHITE_LIST_URL2", Define.WHITE_LIST_URL2);
		editor.putString("URL_MAIN2", Define.URL_MAIN2);
		editor.putString("URL_CALENDAR2", Define.URL_CALENDAR2);
		editor.putString("URL_GPS_FRIEND_SEARCH", Define.URL_GPS_FRIEND_SEARCH);
		editor.commit();
	}

	/**
	 * メインURLをSPからロード
	 */
	public static void checkMainUrls(Activity activity) {
		// Only the first four URLs are tested, but URL_GPS_FRIEND_SEARCH is reloaded with them. A
		// key that was never written comes back as "".
		if( Define.URL_VERSION_CHECK.equals("") ||
			Define.WHITE_LIST_URL2.equals("") ||
			Define.URL_MAIN2.equals("") ||
			Define.URL_CALENDAR2.equals("") ) {
			SharedPreferences prefs = activity.getSharedPreferences("unimemo_sp", Context.MODE_PRIVATE);
			Define.URL_VERSION_CHECK = new String(prefs.getString("URL_VERSION_CHECK", ""));
			Define.WHITE_LIST_URL2 = new String(prefs.getString("WHITE_LIST_URL2", ""));
			Define.URL_MAIN2 = new String(prefs.getString("URL_MAIN2", ""));
			Define.URL_CALENDAR2 = new String(prefs.getString("URL_CALENDAR2", ""));
			Define.URL_GPS_FRIEND_SEARCH = new String(prefs.getString("URL_GPS_FRIEND_SEARCH", ""));
		}
	}

	/**
	 * カレンダーURLをSPに保存
	 */
	public static void writeCalendarUrls(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("unimemo_sp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Keys carry the class name as a prefix, so they cannot collide with the Define keys in
		// the same file.
		editor.putString("CalendarActivity.URL_PLAY_HISTORY", CalendarActivity.URL_PLAY_HISTORY);
		editor.putString("CalendarActivity.URL_NEWS", CalendarActivity.URL_NEWS);
		editor.putString("CalendarActivity.URL_TOTAL_BALANCE", CalendarActivity.URL_TOTAL_BALANCE);
		editor.putString("CalendarActivity.URL_MYPAGE", CalendarActivity.URL_MYPAGE);
		editor.commit();
	}

	/**
	 * カレンダーURLをSPからロード
	 */
	public static void checkCalendarUrls(Activity activity) {
		// Reloads only when one of the four calendar URLs is empty. A key that was never saved
		// yields "".
		if( CalendarActivity.URL_PLAY_HISTORY.equals("") ||
			CalendarActivity.URL_NEWS.equals("") ||
			CalendarActivity.URL_TOTAL_BALANCE.equals("") ||
			CalendarActivity.URL_MYPAGE.equals("") ) {
			SharedPreferences prefs = activity.getSharedPreferences("unimemo_sp", Context.MODE_PRIVATE);
			CalendarActivity.URL_PLAY_HISTORY = new String(prefs.getString("CalendarActivity.URL_PLAY_HISTORY", ""));
			CalendarActivity.URL_NEWS = new String(prefs.getString("CalendarActivity.URL_NEWS", ""));
			CalendarActivity.URL_TOTAL_BALANCE = new String(prefs.getString("CalendarActivity.URL_TOTAL_BALANCE", ""));
			CalendarActivity.URL_MYPAGE = new String(prefs.getString("CalendarActivity.URL_MYPAGE", ""));

			String url = activity.getString(R.string.url_calendar_https);
			// Any resource value other than the exact text "false" turns HTTPS on. The flag is set
			// only on this reload path.
			CalendarActivity.URL_CALENDAR_HTTPS = !url.equals("false");
		}
	}

	/**
	 * Splits a unim-app link into { package name, target URI }, both still URL-encoded. Returns
	 * null only when the prefix is missing.
	 */
	public static String[] getUnimApp( String url ){
		if( url.startsWith("unim-app://") == false ){
			return null;
		}

		final int nIndex = 0;
		final int nName = 1;
		String[] pkg = new String[] { "", "" };
		String[] queryWords = url.substring(12).split("&");
		String[] queryPkg = new String[queryWords.length];
		int n = 0;
		for( int i = 0; i < queryWords.length; i++ ){
			// The pname parameter moves to slot 0 and its entry is cleared. If pname appears more
			// than once, the last one wins and the earlier ones are dropped.
			if( queryWords[i].startsWith("pname=")){
				queryPkg[nIndex] = queryWords[i];
				queryWords[i] = null;
			}
		}

		for( int i = 0; i < queryWords.length; i++ ){
			if( queryWords[i] == null)
				continue;
			// The remaining parameters fill slots 1 onward in their original order, because n is
			// pre-incremented from 0.
			queryPkg[++n] = queryWords[i];
			queryWords[i] = null;
		}

		pkg[nIndex] = "";
		pkg[nName]  = "";
		for( int i = 0; i < queryPkg.length; i++ ){
			if( i == 0 ){
				// Takes the text between the first and second "=" of the pname parameter.
				pkg[nIndex] = queryPkg[nIndex].split("=")[1];
			} else {
				if( pkg[nName].equals("") ){
					pkg[nName] += queryPkg[i];
				} else {
					pkg[nName] += "&" + queryPkg[i];
				}
			}
		}

		// Removes everything up to the first "=" and rejoins the rest with "=". Example:
		// "uri=http%3A%2F%2Fa" gives "http%3A%2F%2Fa", and "a=1&b=2" gives "1&b=2".
		queryWords = pkg[nName].split("=");
		pkg[nName] = "";
		for( int i = 1; i < queryWords.length; i++ ){
			if( pkg[nName].equals("")){
				pkg[nName] += queryWords[i];
			} else {
				pkg[nName] += "=" + queryWords[i];
			}
		}

		return pkg;
	}

	public static boolean checkPackageName( Activity activity, String pname ){
		PackageManager pm = activity.getPackageManager();
		try {
			// The lookup succeeds only if the package is installed, and NameNotFoundException maps
			// to false.
			pm.getPackageInfo(pname, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void writeHttpCookie( Context context, String cookie ){
		// The preferences key is taken from the cookie_name string resource, so reads and writes
		// must use the same resource.
		String str = context.getString(R.string.cookie_name);
		SharedPreferences prefs = context.getSharedPreferences("unimemo_sp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(str, cookie);
		editor.commit();
	}

	public static String readHttpCookie( Context context ){
		String str = context.getString(R.string.cookie_name);
		SharedPreferences prefs = context.getSharedPreferences("unimemo_sp", Context.MODE_PRIVATE);
		// Returns "" when nothing is stored.
		return prefs.getString(str, "");
	}

	public static void removeHttpCookie( Context context ){
		// Stores an empty string rather than removing the key, and readHttpCookie returns "" in
		// both cases.
		writeHttpCookie( context, "" );
	}

	/**
	 * Parses "k=v&k2=v2" without URL decoding. Example: "a=1&b=&c=2=3" gives only {a=1}, because
	 * pairs that do not split into exactly two parts are skipped. A repeated key keeps its last
	 * value, and a null query is caught and yields an empty map.
	 */
	public static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<String, String>();
		try {
			String[] words = query.split("&");
			for (int i = 0; i < words.length; i++) {
				String[] param = words[i].split("=");
				if (param.length == 2) {
					params.put(param[0], param[1]);
				}
			}
		} catch( Exception e){}
		return params;
	}
}
