/*
 * Reads device, window and settings state for one activity: the keep-screen-on flag, the Android
 * release, the Android ID, telephony identifiers, memory figures, and several settings checks.
 * Instance methods use the services fetched once by the Activity constructor. The static checks
 * take an activity on each call and return -1 when the read throws.
 */
package jp.weldelor.library;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

public class XadSystem {

  private Activity m_Act;
  private ContentResolver contentResolver = null;
  private TelephonyManager telephonyManager = null;
  private ActivityManager activityManager = null;
  /**
   * One MemoryInfo is shared by all the memory getters, and each getter refills it before reading.
   * The object returned by getMemoryInfo is therefore overwritten by any later memory call.
   */
  private MemoryInfo memoryInfo;

  /**
   * Leaves every service field and memoryInfo null, so the instance getters need the Activity
   * constructor.
   */
  protected XadSystem() {
    m_Act = null;
    contentResolver = null;
    telephonyManager = null;
    activityManager = null;
  }

  public XadSystem(Activity _Act) {
    m_Act = _Act;
    contentResolver = m_Act.getContentResolver();
    telephonyManager = (TelephonyManager) m_Act.getSystemService(Context.TELEPHONY_SERVICE);
    activityManager = (ActivityManager) m_Act.getSystemService(Context.ACTIVITY_SERVICE);
    memoryInfo = new MemoryInfo();
  }

  // スリープ禁止

  public void setBackLightON() {
    // Keeps the screen on while this window is visible, until clearBackLightON removes the flag.
    m_Act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  // スリープ許可

  public void clearBackLightON() {
    m_Act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  // ANDROIDバージョン取得

  public static String getAndroidVersion() {
    return android.os.Build.VERSION.RELEASE;
  }

  // ANDROIDID取得

  public String getANDROIDID() {
    // Reads the Settings.Secure key "android_id" through the resolver saved by the constructor.
    return android.provider.Settings.Secure.getString(contentResolver, "android_id");
  }

  // Device ID (IMEI) を返す

  public String getDeviceId() {
    // These telephony getters need the phone-state permission. Without it, the platform throws
    // SecurityException.
    return telephonyManager.getDeviceId();
  }

  // 端末ソフトウェアバージョンを返す

  public String getDeviceSoftwareVersion() {
    return telephonyManager.getDeviceSoftwareVersion();
  }

  // SIMシリアル番号を返す

  public String getSimSerialNumber() {
    return telephonyManager.getSimSerialNumber();
  }

  public String getSerialNumber() {
    return telephonyManager.getSimSerialNumber();
  }

  // GSM加入者番号を返す

  public String getSubscriberId() {
    return telephonyManager.getSubscriberId();
  }

  // メモリ情報取得

  public MemoryInfo getMemoryInfo() {
    // Refills the shared memoryInfo and returns that same object.
    activityManager.getMemoryInfo(memoryInfo);
    return memoryInfo;
  }

  // システム全体の利用可能メモリを取得

  public long getAvailMemory() {
    activityManager.getMemoryInfo(memoryInfo);
    return memoryInfo.availMem;
  }

  // システムが低メモリ状態と判断されているか否かを取得

  public boolean getLowMemory() {
    activityManager.getMemoryInfo(memoryInfo);
    return memoryInfo.lowMemory;
  }

  // lowMemoryが近似されているメモリの値を取得

  public long getThreshold() {
    activityManager.getMemoryInfo(memoryInfo);
    return memoryInfo.threshold;
  }

  // root化確認処理

  public static int checkRoot(Activity act) {
    // Returns 1 when launching "su -v" does not throw, and 0 otherwise. The process is destroyed
    // at once, and its output is never read.
    Boolean bool = false;
    try {
      Process process = Runtime.getRuntime().exec("su -v");
      bool = true;

      process.destroy();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return bool ? 1 : 0;
  }

  // デバッグモード確認処理

  public static int isDebugMode(Activity act) {
    // The default of 0 means an unset value reads as 0. The result is -1 only if the read throws.
    int nRet = -1;

    try {
      ContentResolver cr = act.getContentResolver();
      nRet = Settings.Secure.getInt(cr, Settings.Secure.ADB_ENABLED, 0);
    } catch (Exception e) {
    }

    return nRet;
  }

  // 充電中スリープしない設定の確認処理

  public static int isStayOnWhilePluggedIn(Activity act) {
    // parseInt throws when the setting is absent or not a number, which leaves -1. A nonzero
    // result means the screen stays on while charging.
    int nRet = -1;

    try {
      ContentResolver cr = act.getContentResolver();
      nRet = Integer.parseInt(Settings.System.getString(cr, Settings.Global.STAY_ON_WHILE_PLUGGED_IN));
    } catch (Exception e) {
    }

    return nRet;
  }

  // 偽位置情報許可確認処理

  public static int isAllowMockLocation(Activity act) {
    int nRet = -1;

    try {
      ContentResolver cr = act.getContentResolver();
      // Reads "mock_location" with a default of 0. An exception leaves -1.
      nRet = Settings.Secure.getInt(cr, "mock_location", 0);
    } catch (Exception e) {
    }

    return nRet;
  }
}
