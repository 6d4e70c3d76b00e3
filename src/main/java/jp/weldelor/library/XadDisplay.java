/*
 * Caches an Activity's window, default display and display metrics at construction, and offers
 * window flag helpers and size getters over them. The metrics are read once, so the pixel and
 * density getters return values from construction time, while the Display getters query the
 * display on each call. setNoTitle calls requestWindowFeature, which Android accepts only before
 * the activity sets its content view.
 */
package jp.weldelor.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class XadDisplay {
	Activity			m_Act;
	Window				m_Window;
	Display				m_Display;
	DisplayMetrics		m_DisplayMetrics;

	/**
	 * デフォルトコンストラクタ.
	 *
	 */
	protected XadDisplay() {
		// This constructor leaves every field null, so getters and flag helpers cannot be used on
		// such an instance.
		m_Act	           	= null;
		m_Window			= null;
		m_Display			= null;
		m_DisplayMetrics	= null;
	}
	/**
	 * コンストラクタ.
	 *
	 */
	public XadDisplay( Activity Act ) {
		m_Act				= Act;
		m_Window			= null;
		m_Display			= null;
		m_DisplayMetrics	= null;

		// Displayを取得
		Display disp			= Act.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics	= new DisplayMetrics();
		disp.getMetrics( metrics );

		m_Act				= Act;
		m_Window			= Act.getWindow();
		m_Display			= disp;
		m_DisplayMetrics	= metrics;
	}

	/**
	 * フルスクリーンにする.
	 *
	 */
	public void setFullScreen(){
		m_Window.addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
	}
	/**
	 * フルスクリーンを解除する
	 *
	 */
	public void clearFullScreen(){
		m_Window.clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
	}
	/**
	 * タイトルバーを非表示にする
	 *
	 */
	public void setNoTitle(){
		// NoTitleにする
		m_Act.requestWindowFeature( Window.FEATURE_NO_TITLE );
	}
	/**
	 * 何もしない
	 *
	 */
	public void clearNoTitle(){
	}

	/**
	 * 解像度取得
	 *
	 */
	public float getDpiX(){ return m_DisplayMetrics.xdpi; }
	public float getDpiY(){ return m_DisplayMetrics.ydpi; }
	public int getWidthPixels(){ return m_DisplayMetrics.widthPixels; }
	public int getHeightPixels(){ return m_DisplayMetrics.heightPixels;}
	public float getDensity(){ return m_DisplayMetrics.density; }
	public float getScaledDensity(){ return m_DisplayMetrics.scaledDensity; }

	/**
	 * 旧パラメータ互換用
	 *
	 */
	@SuppressWarnings("deprecation")
	public int getWidth(){ return m_Display.getWidth(); }
	@SuppressWarnings("deprecation")
	public int getHeight(){ return m_Display.getHeight();}
	public int getOrientation(){ return m_Display.getOrientation(); }
	public float getRefreshRate(){ return m_Display.getRefreshRate();}
	public int getPixelFormat(){ return m_Display.getPixelFormat(); }

	/**
	 * ステータスバーの高さを取得
	 *
	 */
	public int getStatusBarHeight()
	{
		// ステータスバーの大きさを測る
		int resId = m_Act.getResources().getIdentifier("stat_notify_sync_noanim", "drawable", "android");
		// The height is taken from the decoded bitmap of the platform drawable
		// stat_notify_sync_noanim, not from the window itself.
		Bitmap bmp = BitmapFactory.decodeResource(m_Act.getResources(), resId);

		return bmp.getHeight();
	}
}
