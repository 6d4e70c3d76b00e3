/*
 * Wraps an Android Bitmap, caching its width and height at creation, with a Paint that carries the
 * image's alpha for drawing. The factory methods are the only way to build one: from a resource,
 * from encoded bytes, from a blank size or from another Bitmap.
 */
package jp.weldelor.library;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

public class XadImage {
  private Bitmap m_Img = null;
	private int m_nHeight = 0;
	private int m_nWidth = 0;
	private int m_nAlpha;
	private Paint m_Paint = new Paint();

	/**
	 * Images start fully opaque.
	 */
	private XadImage() {
		m_Paint.setAlpha(255);
		m_nAlpha = 255;
	}

	public static XadImage createImage(Resources resources, int resId) {
		XadImage bmp = new XadImage();
		bmp.m_Img = BitmapFactory.decodeResource(resources, resId);
  	bmp.m_nWidth = bmp.m_Img.getWidth();
  	bmp.m_nHeight = bmp.m_Img.getHeight();
		return bmp;
	}
	
	public static XadImage createImage(byte[] buf) {
		return createImage(buf, 0, buf.length);
	}
	
	/**
	 * Returns null when the bytes cannot be decoded, so callers must check the result before use.
	 */
	public static XadImage createImage(byte[] buf, int offset, int len) {
		XadImage bmp = new XadImage();
  	bmp.m_Img = BitmapFactory.decodeByteArray(buf, offset, len);
		if (bmp.m_Img == null) return null;
  	bmp.m_nWidth = bmp.m_Img.getWidth();
  	bmp.m_nHeight = bmp.m_Img.getHeight();
		return bmp;
	}
	public static XadImage createImage(int width, int height) {
		BitmapDrawable bm = new BitmapDrawable();
		Bitmap.Config configBmp;
		// Uses ARGB_8888 unless the empty drawable reports itself opaque, in which case RGB_565,
		// which has no alpha, is used.
		if (bm.getOpacity() != android.graphics.PixelFormat.OPAQUE) {
			configBmp = Bitmap.Config.ARGB_8888;
		} else {
			configBmp = Bitmap.Config.RGB_565;
		}
System.out.println("" + bm);
System.out.println("" + configBmp);
		XadImage bmp = new XadImage();
  	bmp.m_Img = Bitmap.createBitmap(width, height, configBmp);
  	bmp.m_nWidth = bmp.m_Img.getWidth();
  	bmp.m_nHeight = bmp.m_Img.getHeight();
		return bmp;
	}
	
	public static XadImage createImage(Bitmap src) {
		XadImage bmp = new XadImage();
  	bmp.m_Img = Bitmap.createBitmap(src);
  	bmp.m_nWidth = bmp.m_Img.getWidth();
  	bmp.m_nHeight = bmp.m_Img.getHeight();
		return bmp;
	}

	/**
	 * Each call makes a new XadGraphics around this image.
	 */
	public XadGraphics getGraphics() {
		return new XadGraphics(this);
	}
	
	/**
	 * Clamps to 0..255 before storing, so 300 becomes 255 and -5 becomes 0.
	 */
	public void setAlpha(int alpha) {
		if (alpha < 0) {
			alpha = 0;
		}else if (alpha > 255) {
			alpha = 255;
		}
		m_Paint.setAlpha(alpha);
		m_nAlpha = alpha;
	}
	public int getAlpha() {
		return m_nAlpha;
	}
	public int getHeight() {
		return m_nHeight;
	}

	public Bitmap getImage() {
		return m_Img;		
	}
	public Paint getPaint() {
		return m_Paint;
	}
	public int getWidth() {
		return m_nWidth;
	}
	
}
