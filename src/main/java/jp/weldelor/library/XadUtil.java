/*
 * Static helpers for toasts, opening a URI, a frame-rate counter, reading raw resources, package
 * versions, a vibrator, a seeded pseudo-random generator, big-endian conversions between numbers
 * and bytes, hex encoding, YUV to ARGB conversion and grayscale images. The FPS counters, the
 * random seed and the vibrator are static, so all callers share them. The vibrator must be set by
 * initVibrator before any vibrate or cancel call.
 */
package jp.weldelor.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@SuppressWarnings({"UnusedDeclaration", "deprecation"})
public class XadUtil {

  // Toastコールの超1行処理用

  public static void ToastLONG(Context context, String str) {
    Toast.makeText(context, str, Toast.LENGTH_LONG).show();
  }

  public static void ToastSHORT(Context context, String str) {
    Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
  }

  // ブラウザ呼び出し処理

  public static void WebTo(Context con, String uri) {
    OpenBrowser(con, uri);
  }

  public static void OpenBrowser(Context con, String uri) {
    Uri webpage = Uri.parse(uri);
    // If no app can handle the URI, startActivity throws ActivityNotFoundException.
    con.startActivity(new Intent(Intent.ACTION_VIEW, webpage));
  }

  // The FPS state. initFPS sets m_lTime to 0, so the first checkFPS call opens a new one-second
  // window.
  static long m_lTime;
  static int m_nFPS;
  static int m_nFPSCount;

  public static void initFPS() {
    m_nFPS = 0;
    m_nFPSCount = 0;
    m_lTime = 0;
  }

  public static int checkFPS() {
    // Call this once per frame. Inside a window the count grows. Once 1000 ms have passed, the
    // count becomes the result and a new window opens. With 30 calls in a second, the call that
    // closes the window returns 30. The result stays 0 until the first full window.
    if ((m_lTime + 1000 <= System.currentTimeMillis())) {
      m_nFPS = m_nFPSCount;
      m_nFPSCount = 0;
      m_lTime = System.currentTimeMillis();
    } else {
      m_nFPSCount++;
    }

    return m_nFPS;
  }

  // リソース取り込み

  public static byte[] readRawResource(Activity _Act, int _nID) {
    // Returns null if opening or reading fails.
    byte[] buff = null;

    try {
      InputStream fp = _Act.getResources().openRawResource(_nID);
      // Reads in chunks until the end; available() may report less than the whole resource.
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int len;
      while ((len = fp.read(chunk)) != -1) bs.write(chunk, 0, len);
      fp.close();
      buff = bs.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return buff;
  }

  // バージョンコード格納

  public static int getVersionCode(Context context) {
    PackageManager packageManager = context.getPackageManager();
    PackageInfo packageInfo = null;

    try {
      // versionCode is the deprecated int field, which the class-level suppression covers. A
      // missing package returns -1.
      packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return -1;
    }

    return packageInfo.versionCode;
  }

  // バージョン名格納

  public static String getVersionName(Context context) {
    PackageManager packageManager = context.getPackageManager();
    PackageInfo packageInfo = null;

    try {
      // A missing package returns an empty string.
      packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return "";
    }

    String strVersion = new String(packageInfo.versionName);

    return strVersion;
  }

  // バイブレーター/乱数処理

  static long m_nSeed = 0;
  // Null until initVibrator runs, and every vibrate or cancel call goes through it.
  static Vibrator m_Vib;

  public static void initVibrator(Context context) {
    m_Vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
  }

  static public void startVibrator(long ms) {
    m_Vib.vibrate(ms);
  }

  // nRepeat is the pattern index to loop from, or -1 to play the pattern once.
  static public void startVibrator(long[] lpVibes, int nRepeat) {
    m_Vib.vibrate(lpVibes, nRepeat);
  }

  static public void stopVibrator() {
    m_Vib.cancel();
  }

  // Advances the 48-bit seed, then takes its upper 32 bits, which are never negative, modulo nMax,
  // giving 0 to nMax-1. When nMax is 0 or less, it returns 0 and leaves the seed unchanged.
  // Without SetSeed, the seed starts at 0, so every run gives the same sequence.
  static public int GetMyRand(int nMax) {
    int nRet;
    if (nMax <= 0) nRet = 0;
    else {
      m_nSeed = (m_nSeed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
      nRet = (int) ((m_nSeed >> 16) % nMax);
    }
    return nRet;
  }

  static public int GetMyRand(int nMin, int nMax) {
    int nRet;
    // Both ends are inclusive. For (3, 5), nWid is 3, which gives 0 to 2, and then 3 to 5. When
    // nMax is below nMin, nWid is 0 or less, so the result is nMin.
    int nWid = (nMax - nMin + 1);

    nRet = GetMyRand(nWid) + nMin;

    return nRet;
  }

  // Intのバイトアレイコンバート

  public static int ByteArrayToInt(byte[] _Buff) {
    // Big-endian, and it reads only the first four bytes. Masking with 0xFF stops sign extension,
    // so {0,0,1,2} gives 258.
    return (_Buff[0] & 0xFF) << 24 |
            (_Buff[1] & 0xFF) << 16 |
            (_Buff[2] & 0xFF) << 8 |
            (_Buff[3] & 0xFF);
  }

  // Shortのバイトアレイコンバート

  public static short ByteArrayToShort(byte[] _Buff) {
    // Big-endian over the first two bytes. For example, {1,0} gives 256.
    return (short) (((short) (_Buff[0] & 0xFF) << 8) |
            ((short) (_Buff[1] & 0xFF)));
  }

  public static byte[] FloatToByteArray(float _Val) {
    // Writes the float's raw IEEE bits as four big-endian bytes. ByteArrayToFloat reverses this.
    return IntToByteArray(Float.floatToIntBits(_Val));
  }

  public static float ByteArrayToFloat(byte[] _Buff) {
    return Float.intBitsToFloat(ByteArrayToInt(_Buff));
  }

  // バイト列を16進数文字列に変換

  public static String asHex(byte bBuff[]) {
    // Emits two lowercase hex digits per byte. Values below 0x10 get a leading zero, so 5 gives
    // "05" and -1 gives "ff".
    StringBuffer sbuf = new StringBuffer(bBuff.length * 2);
    int i;

    for (i = 0; i < bBuff.length; i++) {
      int value = bBuff[i] & 0xFF;

      if (value < 0x10) {
        sbuf.append("0");
      }

      sbuf.append(Integer.toHexString(value));
    }

    return sbuf.toString();
  }

  // 16進数文字列をバイト列に変換

  public static byte[] asByteArray(String strSrc) {
    // Reads the string in pairs of characters, and an odd final character is ignored. Non-hex text
    // throws NumberFormatException. "ff" parses to 255, which the cast turns into -1.
    int nSize = strSrc.length();
    int nIdx = nSize / 2;
    byte[] bRet = new byte[nIdx];

    for (int i = 0; i < nIdx; i++) {
      bRet[i] = (byte) Integer.parseInt(strSrc.substring(i * 2, (i + 1) * 2), 16);
    }

    return bRet;
  }

  // Intからバイトアレイに変換

  public static byte[] IntToByteArray(int _Val) {
    // Puts the high byte first, the inverse of ByteArrayToInt.
    byte[] ba = new byte[4];
    int i = 0;

    ba[i++] = (byte) ((_Val >> 24) & 0xFF);
    ba[i++] = (byte) ((_Val >> 16) & 0xFF);
    ba[i++] = (byte) ((_Val >> 8) & 0xFF);
    ba[i++] = (byte) ((_Val) & 0xFF);

    return ba;
  }

  public static void SetSeed(long nVal) {
    // Mixes the value with the multiplier and keeps 48 bits, which sets where GetMyRand's sequence
    // starts.
    m_nSeed = (nVal ^ 0x5DEECE66DL) & ((1L << 48) - 1);
  }

  public static byte[] ShortToByteArray(short _Val) {
    byte[] ba = new byte[2];
    int i = 0;
    ba[i++] = (byte) ((_Val >> 8) & 0xFF);
    ba[i++] = (byte) ((_Val) & 0xFF);

    return ba;
  }


  static int m_anCosTable[] = new int[360];
  static long m_anATAN2Table[] = new long[(1 << 6)];

  // YUV画像の色変換

  public static final void decodeYUV420SP(int[] rgba, byte[] yuv420sp, int width, int height) {
    // Expects width*height Y bytes, followed by interleaved V,U pairs at half resolution. yuv420sp
    // needs at least 1.5 times frameSize bytes, and rgba needs frameSize entries.
    final int frameSize = width * height;

    for (int j = 0, yp = 0; j < height; j++) {
      // Each chroma row serves two pixel rows and holds width bytes, which is width/2 pairs.
      int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
      for (int i = 0; i < width; i++, yp++) {
        int y = (0xFF & yuv420sp[yp]) - 16;
        if (y < 0) y = 0;
        // An even column loads a new V,U pair, and the odd column after it reuses that pair.
        if ((i & 1) == 0) {
          v = (0xFF & yuv420sp[uvp++]) - 128;
          u = (0xFF & yuv420sp[uvp++]) - 128;
        }

        // These are fixed-point products. Clamping to 262143 keeps each channel within 18 bits,
        // and the top 8 of those bits become the output byte.
        int y1192 = 1192 * y;
        int r = (y1192 + 1634 * v);
        int g = (y1192 - 833 * v - 400 * u);
        int b = (y1192 + 2066 * u);

        if (r < 0) r = 0;
        else if (r > 262143) r = 262143;
        if (g < 0) g = 0;
        else if (g > 262143) g = 262143;
        if (b < 0) b = 0;
        else if (b > 262143) b = 262143;

        // (r<<6)&0xff0000 equals (r>>10)<<16, and (g>>2)&0xff00 equals (g>>10)<<8. For example,
        // Y=235 with neutral chroma gives y=219, and 1192*219=261048, which shifted right by 10 is
        // 254, so the pixel is 0xFFFEFEFE.
        rgba[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
      }
    }
  }

  public static final void decodeYUV420MONO(int[] rgba, byte[] yuv, int width, int height) {
    // A threshold of -1 turns off binarization.
    decodeYUV420MONO(rgba, yuv, width, height, -1);
  }

  // Builds gray from the Y plane alone: each channel gets Y minus 16, clamped at 0, so values run
  // from 0 to 239.
  public static final void decodeYUV420MONO(int[] rgba, byte[] yuv, int width, int height, int nThreshold) {
    final int frameSize = width * height;

    for (int j = 0, yp = 0; j < height; j++) {
      int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
      for (int i = 0; i < width; i++, yp++) {
        int y = (0xFF & yuv[yp]) - 16;
        if (y < 0) y = 0;
        if ((i & 1) == 0) {
          v = (0xFF & yuv[uvp++]);
          u = (0xFF & yuv[uvp++]);
        }

        if (nThreshold >= 0) {
          // With a threshold of 100, a Y byte of 120 gives y=104, which becomes white. A Y byte of
          // 116 or less becomes black.
          y = (y > nThreshold) ? 0xFF : 0;
        }

        rgba[yp] = 0xff000000 | ((y << 16) & 0xff0000) | ((y << 8) & 0xff00) | (y & 0xff);
      }
    }
  }

  // カラー画像のモノトーン化処理

  public static final int[] decodeMono(int[] rgba, int nWidth, int nHeight) {
    return decodeMono(rgba, nWidth, nHeight, -1);
  }

  // The output is a new array of nWidth*nHeight entries. A pixel that cannot be read from rgba is
  // logged and comes out black.
  public static final int[] decodeMono(int[] rgba, int nWidth, int nHeight, int nThreshold) {
    int[] rgb = new int[(nWidth * nHeight)];

    int nSize = rgba.length;

    for (int j = 0; j < nHeight; j++) {
      for (int i = 0; i < nWidth; i++) {
        int idx = nWidth * j + i;

        float rVal = 0;
        float gVal = 0;
        float bVal = 0;

        try {
          int dot = rgba[idx];

          rVal = (float) ((dot >> 16) & 0xFF);
          gVal = (float) ((dot >> 8) & 0xFF);
          bVal = (float) ((dot >> 0) & 0xFF);
        } catch (Exception e) {
          e.printStackTrace();
        }

        // The weights add up to 1. For example, pure red 255 gives 76.2, which the cast turns into
        // 76.
        float data = rVal * 0.299f + gVal * 0.587f + bVal * 0.114f;
        data = (nThreshold >= 0) ? ((data > nThreshold) ? 255.f : 0.0f) : data;

        int rval = (int) data;
        // The + binds tighter than |, so the three shifted channels are summed and then combined
        // with alpha. They cannot overlap, because data never exceeds 255.
        int nDat = 0xff000000 | (rval << 16) + (rval << 8) + rval;

        try {
          rgb[idx] = nDat;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    return rgb;
  }

  // --------------------------------------------------------------

  // LinearLayout用レイアウトパラメータの生成処理

  public static LinearLayout.LayoutParams createLayoutParams(int width, int height) {
    // width and height can be pixel sizes or the MATCH_PARENT and WRAP_CONTENT constants.
    return new LinearLayout.LayoutParams(width, height);
  }
}
