/*
 * Holds app-wide constants and shared static state: preference file names, JavaScript commands for
 * footer links, the web view timeout, the QR URL prefixes checked by CameraActivity, and the debug
 * switch. It also keeps the latest location, filled by setGpsData from
 * CameraActivity.onLocationChanged and read back through the getters. runFinish waits on GPS_F and
 * calls resetGpsData. Several URL fields are non-final and start empty. All state is static, so
 * every caller sees one shared copy.
 */
package com.tellenix.scene;

public class Define {

    // 履歴の最大数
    public static int HISTORY_MAX = 30;

    final static public String SP_NAME = "unimemo_sp";

    final static public String PUSH_SETTING_NAME = "push_setting";

    final static public String HISTORY_SP_NAME = "qr_history";

    final static public String FB_PUSH_ON = "YUNIMEMO_PUSH_ON";
    final static public String FB_PUSH_OFF = "YUNIMEMO_PUSH_OFF";




    final static public String INIT_APP_SP_NAME = "init_app";

    public static final String COOKIE_SP_NAME = "cookie_data";

    final static public String FOOTER_TOTAL_HISTORY = "javascript:NativeConnect.load('total_history');";
    final static public String FOOTER_PLAY_HISTORY = "javascript:NativeConnect.load('play_history');";
    final static public String FOOTER_MISSION_LIST = "javascript:NativeConnect.load('mission_list');";
    final static public String FOOTER_RANKING = "javascript:NativeConnect.load('ranking');";
    final static public String FOOTER_PASSWORD = "javascript:NativeConnect.load('password');";

    // Webviewのタイムアウト時間
    final static public int WEBVIEW_TIMEOUT = 10000;
    public static final String MAIL_ADDRESS = "support@memo-service.example";
    public static final String MAIL_SUBJECT = "【ユニメモ】ユニメモ関連お問い合わせ";
    public static final String SCHEMA_MAIL_ADDRESS = "mailto:"+ MAIL_ADDRESS;

    // URL
    public static String URL_FROM_WEB = "";

    public static String URL_VERSION_CHECK = "";

    public static String URL_CALENDAR2 = "";


    public static final String URL_VERSION = "?device=android&version=3";

    public static String URL_GPS_FRIEND_SEARCH = "";


    // 実際の運用の記述
    public static String URL_LIST_URL = "https://memo-service.example/act/url_list.php";

    public static String URL_MAIN2 = "";


    public static String[] WHITE_LIST_MATCH_URLS;

    public static String WHITE_LIST_URL2 = "";


    /**
     * Text of CameraActivity's error dialog, shown when a scanned code matches none of the
     * MATCH_QR_URL prefixes.
     */
    public static final String qrErrorDialogTitle = "エラー";
    public static final String qrErrorDialogMessage = "読み取ったQRコードはユニメモのものではありません。";
    public static final String qrErrorDialogButtonText = "OK";

    // QR Match
    public static final String[] MATCH_QR_URL = {
            "http://memo-service.example/",
            "https://memo-service.example/",
            "http://dev.memo-service.example/",
            "https://dev.memo-service.example/",
            "http://dev2023.memo-service.example/",
            "https://dev2023.memo-service.example/",
            "http://memo2017.vendor.example",
            "https://memo2017.vendor.example",
            "http://app.vendor.example",
            "https://app.vendor.example",
            "https://memo.aws.vendor.example",
            "http://memo.aws.vendor.example",
            "https://dev-memo.aws.vendor.example",
            "http://dev-memo.aws.vendor.example"
    };

    /**
     * Non-final, so it can be changed at run time. It controls which debug views CameraActivity
     * shows.
     */
    public static boolean DEBUG_MODE = false;
    public static String AUTH_BASIC_ID = "";
    public static String AUTH_BASIC_PASS = "";

    public static int CALENDAR_PAGE_MAX = 3;

    /**
     * True after any setGpsData call and false after resetGpsData.
     */
    private static boolean GPS_F=false;
    /**
     * Slot 0 holds the latest fix from the "gps" provider and slot 1 from any other provider.
     */
    private static double[] bufLatitude = new double[2];
    private static double[] bufLongitude = new double[2];
    private static double[] bufAltitude = new double[2];
    private static double GPS_LATITUDE=0.0;
    private static double GPS_LONGITUDE=0.0;
    private static double GPS_ALTITUDE=0.0;


    public static double getLatitude(){
        return GPS_LATITUDE;
    }

    public static boolean getGPS_F(){
        return GPS_F;
    }

    public static double getLongitude(){
        return GPS_LONGITUDE;
    }

    public static double getAltitude(){
        return GPS_ALTITUDE;
    }

    /**
     * Replaces the buffers and zeroes the published values, so the next setGpsData starts from
     * empty slots.
     */
    public static void resetGpsData(){
        GPS_F=false;
        bufLatitude = new double[2];
        bufLongitude = new double[2];
        bufAltitude = new double[2];
        GPS_LATITUDE=0.0;
        GPS_LONGITUDE=0.0;
        GPS_ALTITUDE=0.0;
    }

    /**
     * Stores the fix in its provider's slot, then publishes one slot to the GPS_ getters.
     */
    public static void setGpsData(String provider, double latitude, double longitude, double altitude){
        if("gps".equals(provider)){
            bufLatitude[0] = latitude;
            bufLongitude[0] = longitude;
            bufAltitude[0] = altitude;
        } else {
            bufLatitude[1] = latitude;
            bufLongitude[1] = longitude;
            bufAltitude[1] = altitude;
        }

        // The condition reduces to slot 0 latitude being non-zero, and a latitude of exactly 0
        // counts as empty. A GPS fix wins and clears both slots. For example, a network fix is
        // published, then a gps fix replaces it and clears both slots, and a later network fix is
        // published again.
        if((bufLatitude[0] != 0 && bufLatitude[1] != 0) || (bufLatitude[0] != 0 && bufLatitude[1] == 0)) {
            GPS_LATITUDE = bufLatitude[0];
            GPS_LONGITUDE = bufLongitude[0];
            GPS_ALTITUDE = bufAltitude[0];
            bufLatitude[1] = 0;
            bufLatitude[0] = 0;
            bufLongitude[1] = 0;
            bufLongitude[0] = 0;
            bufAltitude[1] = 0;
            bufAltitude[0] = 0;
        } else {
            GPS_LATITUDE = bufLatitude[1];
            GPS_LONGITUDE = bufLongitude[1];
            GPS_ALTITUDE = bufAltitude[1];
        }
        // Set even when the published values came from an empty slot and are 0.
        GPS_F=true;
    }

    public static String uniopCookie = "";
}
