/*
 * Draws shapes, text and images onto an Android Canvas whose target is either a SurfaceHolder's
 * surface or the bitmap inside an XadImage, chosen by whether m_XImg is null. Every drawing call
 * uses the current font's Paint (m_Font.m_Paint), so colour, alpha, style and stroke width set by
 * one call carry over to later shapes, text and plain image draws. Positions get the origin offset
 * from setOrigin added, and most calls first shift x,y by an anchor mask in which HCENTER beats
 * RIGHT and VCENTER beats BOTTOM. A surface instance has no canvas until lockCanvas, and
 * unlockCanvas posts it; an image instance gets a canvas in its constructor and a fresh one from
 * lock or lockCanvas. Scaled, rotated and mirrored image drawing turns the FLIP_* codes into an
 * angle and mirror factors through getRotAndTurn and builds a Matrix from them.
 */
package jp.weldelor.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceHolder;

/**
 * Holds at most one canvas at a time in m_Canvas; the drawing methods use it without a null check,
 * so it must be set by a constructor or lock before they are called.
 */
public class XadGraphics {
    /** *****************************************************************************
     * 画像サイズ指定用 定義
     ***************************************************************************** */
    /**
     * top direction
     */
    public static final int TOP = 0;
    /**
     * left direction
     */
    public static final int LEFT = 0;
    /**
     * horizontal center
     */
    public static final int HCENTER = 1;
    /**
     * vertical center
     */
    public static final int VCENTER = 2;
    /**
     * right direction
     */
    public static final int RIGHT = 4;
    /**
     * bottom direction
     */
    public static final int BOTTOM = 8;
    /** *****************************************************************************
     * 画像回転,反転用 定義
     ***************************************************************************** */
    /**
     * 回転なし
     */
    public static final int FLIP_NONE = 0;
    /**
     * 左右反転
     */
    public static final int FLIP_HORIZONTAL = 1;
    /**
     * 上下反転
     */
    public static final int FLIP_VERTICAL = 2;
    /**
     * 180度回転
     */
    public static final int FLIP_ROTATE = 3;
    /**
     * 反時計回りに回転(90度)
     */
    public static final int FLIP_ROTATE_LEFT = 4;
    /**
     * 時計回りに回転(90度)
     */
    public static final int FLIP_ROTATE_RIGHT = 5;
    /**
     * 時計回りに回転(90度)して左右反転
     */
    public static final int FLIP_ROTATE_RIGHT_HORIZONTAL = 6;
    /**
     * 時計回りに回転(90度)して上下反転
     */
    public static final int FLIP_ROTATE_RIGHT_VERTICAL = 7;
    /** *****************************************************************************
     * 変数
     ***************************************************************************** */
    /**
     * ホルダー（画面）
     */
    public SurfaceHolder m_Holder;
    /**
     * 描画中のキャンバス
     */
    private Canvas m_Canvas;
    /**
     * 現在のフォント
     */
    private XadFont m_Font;
    /**
     * フォントの高さ
     */
    private int m_nFontH;
    /**
     * 表示オフセット位置
     */
    private int m_nOffsetX, m_nOffsetY;
    /**
     * 画面サイズ
     */
    private int m_nScreenW, m_nScreenH;
    /**
     * 描画色(RGB)
     */
    private int m_nR, m_nG, m_nB;
    /**
     * 描画色(Alpha)
     */
    private int m_nAlpha;
    /**
     * クリップ位置
     */
    private int m_nClipX, m_nClipY;
    /**
     * クリップサイズ
     */
    private int m_nClipW, m_nClipH;
    /**
     * XadImageのキャンバス
     */
    private XadImage m_XImg;

    int nTest=0;

    /** *****************************************************************************
     * SurfaceViewのキャンバス及びOffscreenを扱うクラス
     *
     * @param holder ホルダ(SurfaceView)
     *
     ***************************************************************************** */
    public XadGraphics(SurfaceHolder holder) {
        // Screen and clip sizes stay 0 until setWidthHeight is called, so clearDisplay fills an
        // empty rectangle and clearClip sets an empty clip until then.
        m_Holder = holder;  // ホルダ
        m_Canvas = null;
        // The font must be set before setColor below, because setColor writes the colour into this
        // font's Paint.
        m_Font = XadFont.getFont(1);  // フォント設定
        m_nFontH = m_Font.getHeight();  // 高さ
        m_nOffsetX = m_nOffsetY = 0; // 表示位置
        m_nScreenW = m_nScreenH = 0;
        // Alpha is set before setColor so the starting colour is opaque black.
        m_nAlpha = 255;  // 色
        setColor(0, 0, 0);
        m_nClipX = m_nClipY = 0;  // クリップ位置
        m_nClipW = m_nClipH = 0;  // クリップサイズ
        m_XImg = null;
    }

    /** *****************************************************************************
     * イメージでキャンバスを操作する時に呼び出す。
     *
     * @param image イメージ
     ***************************************************************************** */
    public XadGraphics(XadImage image) {
        // No holder here, so lockCanvas and unlockCanvas take their image branches and nothing is
        // ever posted.
        m_Holder = null;
        m_Canvas = null;
        m_Font = XadFont.getFont(1);  // フォント設定
        m_nFontH = m_Font.getHeight();  // 高さ
        m_nOffsetX = m_nOffsetY = 0; // 表示位置
        // Screen and clip extents start as the image size, so clearDisplay and clearClip cover the
        // whole bitmap.
        m_nScreenW = image.getWidth();
        m_nScreenH = image.getHeight();
        m_nAlpha = 255;  // 色
        setColor(0, 0, 0);
        m_nClipX = m_nClipY = 0;  // クリップ位置
        m_nClipW = image.getWidth();  // クリップサイズ
        m_nClipH = image.getHeight();
        m_XImg = image;
        // The canvas exists from construction, so drawing can begin without calling lock; it draws
        // straight into the image's bitmap.
        m_Canvas = new Canvas(m_XImg.getImage());
        // PaintFlagsDrawFilter removes its first mask and adds its second, so every paint used on
        // this canvas draws with dithering turned off.
        m_Canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
    }

    /** *****************************************************************************
     * キャンバスのロック
     *
     * @return m_Canvas キャンバス
     ***************************************************************************** */
    public Canvas lockCanvas() {
        // ロック処理
        try {
            // The target is chosen by m_XImg, not by m_Holder: an image instance never touches the
            // holder.
            if (m_XImg == null) {
                // SurfaceHolder.lockCanvas can return null when the surface cannot be locked; that
                // null is stored and returned to the caller as is.
                m_Canvas = m_Holder.lockCanvas();
            } else {
                // A new canvas replaces the old one, which also drops any clip and save state that
                // setClip or clearClip had set.
                m_Canvas = new Canvas(m_XImg.getImage());
                m_Canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
            }
            // The same canvas is both returned and kept in m_Canvas for the drawing methods.
            return m_Canvas;
        } catch (Exception ex) {
            // If locking throws, null is returned and m_Canvas keeps its previous value because
            // the assignment never completed.
            return null;
        }
    }

    /** *****************************************************************************
     * キャンバスのアンロック
     ***************************************************************************** */
    public void unlockCanvas() {
        // Only a surface canvas is posted; an image already holds what was drawn. The null check
        // skips posting when lockCanvas gave back null.
        if (m_XImg == null && m_Canvas != null) {
            // 画面へ反映
            m_Holder.unlockCanvasAndPost(m_Canvas);
        }
        // Cleared for both targets, so drawing after this fails until lockCanvas, lock or a new
        // instance supplies a canvas.
        m_Canvas = null;
    }

    /** *****************************************************************************
     * キャンバスのロック
     ***************************************************************************** */
    public void lock() {
        // Only image instances get a canvas here; for a surface this does nothing and lockCanvas
        // must be used instead.
        if (m_XImg != null) {
            m_Canvas = new Canvas(m_XImg.getImage());
            m_Canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
        }
    }

    /***
     * キャンバスのアンロック
     *
     * @param autofit 画面フィット指定
     */
    public void unlock(boolean autofit) {
        // Only an image canvas is dropped; a surface canvas stays set so unlockCanvas can still
        // post it.
        if (m_XImg != null) {
            m_Canvas = null;
        }
    }

    /** *****************************************************************************
     * フォント設定
     *
     * @param font フォントのインスタンス
     ***************************************************************************** */
    public void setFont(XadFont font) {
        // The new font brings its own Paint, so the colour, alpha and style set before do not move
        // over; call setColor again if they must carry on.
        m_Font = font;  // フォント設定
        // The cached height is what drawString uses for vertical anchoring.
        m_nFontH = font.getHeight();  // 高さ
    }

    /** *****************************************************************************
     * クリッピング設定（座標＋サイズ）
     *
     * @param x 原点x座標
     * @param y 原点y座標
     * @param w 幅
     * @param h 高さ
     ***************************************************************************** */
    public void setClip(int x, int y, int w, int h) {
        // クリッピング領域設定
        m_nClipX = x + m_nOffsetX;  // クリップ位置
        // The clip is kept in canvas coordinates with the origin offset added, e.g.
        // setOrigin(10,20) then setClip(0,0,50,30) clips to x 10..60 and y 20..50. A later
        // setOrigin does not move a clip already set.
        m_nClipY = y + m_nOffsetY;
        m_nClipW = w;  // クリップサイズ
        m_nClipH = h;
        // 一旦クリアされるようなので
        if (m_Canvas != null) {
            // Restoring first drops the clip set by an earlier call. clipRect alone can only
            // narrow the current clip, so without this a new clip would be intersected with the
            // old one. The save keeps an unclipped state for the next restore.
            m_Canvas.restoreToCount(1);     // ロード
            m_Canvas.save();
            // クリップを指定する
            m_Canvas.clipRect(m_nClipX, m_nClipY, m_nClipX + m_nClipW, m_nClipY + m_nClipH);
        }
    }

    /** *****************************************************************************
     * クリッピングをクリア
     ***************************************************************************** */
    public void clearClip() {
        // クリッピング領域のクリア
        m_nClipX = m_nClipY = 0;  // クリップ位置
        // Uses the size from the image constructor or setWidthHeight; with a surface before
        // setWidthHeight this is 0 by 0, which clips away every pixel.
        m_nClipW = m_nScreenW;  // クリップサイズ
        m_nClipH = m_nScreenH;
        // 一旦クリアされるようなので
        if (m_Canvas != null) {
            // Same restore and save sequence as setClip, but the full-screen clip starts at canvas
            // 0,0 with no origin offset added.
            m_Canvas.restoreToCount(1);   // ロード
            m_Canvas.save();
            // クリップを指定する
            m_Canvas.clipRect(m_nClipX, m_nClipY, m_nClipX + m_nClipW, m_nClipY + m_nClipH);
        }
    }

    /** *****************************************************************************
     * フォントの高さ
     *
     * @return フォントの高さ
     ***************************************************************************** */
    public int getFontHeight() {
        // Reads the font directly rather than the cached m_nFontH that drawString uses.
        return m_Font.getHeight();
    }

    /** *****************************************************************************
     * 文字サイズを返す
     *
     * @param str 文字列
     * @return 文字サイズ
     ***************************************************************************** */
    public int stringWidth(String str) {
        // Measured with the current font, which is the same width drawString uses for HCENTER and
        // RIGHT anchoring.
        return m_Font.stringWidth(str);
    }

    /** *****************************************************************************
     * 色の設定
     *
     * @param argb アルファ＋色
     ***************************************************************************** */
    public void setColor(int argb) {
        // The alpha byte of the argument is thrown away and the current m_nAlpha is kept, e.g.
        // 0x80FF0000 becomes R 0xFF, G 0, B 0 drawn at the existing alpha. setAColor is the path
        // that also changes alpha.
        argb &= 0x00ffffff;
        m_nR = argb >> 0x10 & 0xff;
        m_nG = argb >> 0x08 & 0xff;
        m_nB = argb & 0xff;
        // The colour goes into the shared Paint, so shapes, text and the font-Paint image draws
        // all use it; drawBitmap applies the Paint's alpha to the bitmap.
        m_Font.m_Paint.setColor(Color.argb(m_nAlpha, m_nR, m_nG, m_nB));
    }

    /** *****************************************************************************
     * 色の設定
     *
     * @param r 赤
     * @param g 緑
     * @param b 青
     ***************************************************************************** */
    public void setColor(int r, int g, int b) {
        // Components are masked, not clamped, so 256 becomes 0 and -1 becomes 255.
        m_nR = r & 0xff;
        m_nG = g & 0xff;
        m_nB = b & 0xff;
        m_Font.m_Paint.setColor(Color.argb(m_nAlpha, m_nR, m_nG, m_nB));
    }

    /** *****************************************************************************
     * 色の設定
     *
     * @param argb アルファ＋色
     ***************************************************************************** */
    public void setAColor(int argb) {
        // The top byte becomes alpha, e.g. 0x80336699 gives alpha 128 and then R 0x33, G 0x66, B
        // 0x99; the mask keeps alpha in 0..255 even though the shift of a negative int keeps its
        // sign.
        m_nAlpha = argb >> 24 & 0xff;
        setColor(argb & 0x00ffffff);
    }

    /** *****************************************************************************
     * 色の設定
     *
     * @param a アルファ
     * @param r 赤
     * @param g 緑
     * @param b 青
     ***************************************************************************** */
    public void setColor(int a, int r, int g, int b) {
        // Alpha must be stored first because setColor(r,g,b) builds the Paint colour from
        // m_nAlpha.
        m_nAlpha = a & 0xff;
        setColor(r, g, b);
    }

    /** *****************************************************************************
     * 画面クリア
     *
     * @param r 赤
     * @param g 緑
     * @param b 青
     ***************************************************************************** */
    public void clearDisplay(int r, int g, int b) {
        // 画面クリア
        setColor(0xff, r, g, b);
        // Forces alpha to 255, and that alpha and the clear colour stay as the drawing colour
        // afterwards. The fill goes through fillRect, so the origin offset moves it and the
        // current clip limits it.
        fillRect(0, 0, m_nScreenW, m_nScreenH);
    }

    /** *****************************************************************************
     * 長方形を塗りつぶし
     *
     * @param x 座標x
     * @param y 座標y
     * @param w 幅
     * @param h 高さ
     ***************************************************************************** */
    public void fillRect(int x, int y, int w, int h) {
        // TOP and LEFT are both 0, so the anchored overload shifts nothing and x,y is the top-left
        // corner.
        fillRect(x, y, w, h, XadGraphics.TOP | XadGraphics.LEFT);
    }

    /** *****************************************************************************
     * 長方形を塗りつぶし
     *
     * @param x 座標x
     * @param y 座標y
     * @param w 幅
     * @param h 高さ
     * @param anchor 基準
     ***************************************************************************** */
    public void fillRect(int x, int y, int w, int h, int anchor) {
        // 中心位置補正
        if ((anchor & XadGraphics.HCENTER) != 0) {
            // When both bits are set HCENTER wins over RIGHT; w>>1 rounds down, e.g. x=100, w=51
            // gives a left edge of 75.
            x -= (w >> 1);
        } else // 右側原点位置補正
        if ((anchor & XadGraphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & XadGraphics.VCENTER) != 0) {
            // Same rule vertically: VCENTER wins over BOTTOM, and BOTTOM with y=200, h=40 puts the
            // top edge at 160.
            y -= (h >> 1);
        } else // 下側原点位置補正
        if ((anchor & XadGraphics.BOTTOM) != 0) {
            y -= h;
        }
        // The offset is added after anchoring, so anchors work in caller coordinates and the whole
        // result moves with the origin.
        x += m_nOffsetX;  // 表示位置調整
        y += m_nOffsetY;
        // FILL stays set on the shared Paint after this call, so later text and unstroked draws
        // inherit it.
        m_Font.m_Paint.setStyle(Paint.Style.FILL);
        Rect rc = new Rect(x, y, x + w, y + h);
        m_Canvas.drawRect(rc, m_Font.m_Paint);
    }

    /** *****************************************************************************
     * 長方形を描画
     *
     * @param x 座標x
     * @param y 座標y
     * @param w 幅
     * @param h 高さ
     ***************************************************************************** */
    public void drawRect(int x, int y, int w, int h) {
        drawRect(x, y, w, h, XadGraphics.TOP | XadGraphics.LEFT);
    }

    /** *****************************************************************************
     * 長方形を描画
     *
     * @param x 座標x
     * @param y 座標y
     * @param w 幅
     * @param h 高さ
     * @param anchor 基準
     ***************************************************************************** */
    public void drawRect(int x, int y, int w, int h, int anchor) {
        // 中心位置補正
        if ((anchor & XadGraphics.HCENTER) != 0) {
            x -= (w >> 1);
        } else // 右側原点位置補正
        if ((anchor & XadGraphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & XadGraphics.VCENTER) != 0) {
            y -= (h >> 1);
        } else // 下側原点位置補正
        if ((anchor & XadGraphics.BOTTOM) != 0) {
            y -= h;
        }
        x += m_nOffsetX;  // 表示位置調整
        y += m_nOffsetY;
        // 単線
        float strokeWidth = m_Font.m_fStroke;
        // The outline is always 1 pixel wide whatever the font's stored width is.
        m_Font.m_Paint.setStrokeWidth(1);
        m_Font.m_Paint.setStyle(Paint.Style.STROKE);
        Rect rc = new Rect(x, y, x + w, y + h);
        m_Canvas.drawRect(rc, m_Font.m_Paint);
        // The width put back is m_Font.m_fStroke, so the Paint ends at the font's stored width
        // rather than at whatever width it held before this call.
        m_Font.m_Paint.setStrokeWidth(strokeWidth);
    }

    /** *****************************************************************************
     * 円を塗りつぶし
     *
     * @param x 座標x
     * @param y 座標y
     * @param r 半径
     ***************************************************************************** */
    public void fillCircle(int x, int y, int r) {
        // No anchor: x,y is the centre after the origin offset is added, and r is the radius in
        // pixels.
        x += m_nOffsetX;  // 表示位置調整
        y += m_nOffsetY;
        m_Font.m_Paint.setStyle(Paint.Style.FILL);
        // Fill and stroke circles use the Paint's current stroke width unchanged, unlike drawRect
        // and drawLine, which force a width.
        m_Canvas.drawCircle(x, y, r, m_Font.m_Paint);
    }

    /** *****************************************************************************
     * 円を描画
     *
     * @param x 座標x
     * @param y 座標y
     * @param r 半径
     ***************************************************************************** */
    public void drawCircle(int x, int y, int r) {
        x += m_nOffsetX;  // 表示位置調整
        y += m_nOffsetY;
        // STROKE stays set on the shared Paint after the call.
        m_Font.m_Paint.setStyle(Paint.Style.STROKE);
        m_Canvas.drawCircle(x, y, r, m_Font.m_Paint);
    }

    /** *****************************************************************************
     * 多角形を塗りつぶし
     *
     * @param xpoints 各頂点のx座標
     * @param ypoints 各頂点のy座標
     * @param npoints 頂点数
     ***************************************************************************** */
    public void fillPolygon(int[] xpoints, int[] ypoints, int npoints) {
        // Offsets go into copies so the caller's arrays are left unchanged.
        int[] nX = new int[xpoints.length];
        int[] nY = new int[ypoints.length];
        Path polygonPath = new Path();

        // 表示位置調整
        for (int i = 0; i < xpoints.length; i++) {
            nX[i] = xpoints[i] + m_nOffsetX;
        }
        // 表示位置調整
        for (int i = 0; i < ypoints.length; i++) {
            nY[i] = ypoints[i] + m_nOffsetY;
        }
        float strokeWidth = m_Font.m_fStroke;
        // Stroke width does not change a FILL path; it is set to 1 and then reset to
        // m_Font.m_fStroke, leaving the Paint at the font's stored width.
        m_Font.m_Paint.setStrokeWidth(1);
        m_Font.m_Paint.setStyle(Paint.Style.FILL);
        // At least one vertex is needed because index 0 is read directly; the vertex count comes
        // from xpoints.length, so ypoints must be at least that long.
        int nCp = nX[0];
        int nSp = nY[0];
        polygonPath.moveTo(nCp, nSp);
        // 前の頂点からの相対位置で辺を引く
        for (int i = 1; i < xpoints.length; i++) {
            int nC = nX[i];
            // Each edge is drawn relative to the previous vertex; the checks only turn an equal
            // coordinate into 0, so each delta is just the change, e.g. (10,10) to (30,10) gives
            // rLineTo(20,0).
            int nF = nCp != nC ? nC - nCp : 0;
            int nS = nY[i];
            polygonPath.rLineTo(nF, nSp != nS ? nS - nSp : 0);
            nCp = nC;
            nSp = nS;
        }
        // close adds the edge from the last vertex back to the first, so callers do not repeat the
        // first point.
        polygonPath.close();
        m_Canvas.drawPath(polygonPath, m_Font.m_Paint);
        m_Font.m_Paint.setStrokeWidth(strokeWidth);
    }

    /** *****************************************************************************
     * 多角形を描画
     *
     * @param xpoints 各頂点のx座標
     * @param ypoints 各頂点のy座標
     * @param npoints 頂点数
     ***************************************************************************** */
    public void drawPolygon(int[] xpoints, int[] ypoints, int npoints) {
        // Builds the same relative path as fillPolygon, with the same length rule on the arrays,
        // but strokes it 1 pixel wide instead of filling it.
        int[] nX = new int[xpoints.length];
        int[] nY = new int[ypoints.length];
        Path polygonPath = new Path();

        // 表示位置調整
        for (int i = 0; i < xpoints.length; i++) {
            nX[i] = xpoints[i] + m_nOffsetX;
        }
        // 表示位置調整
        for (int i = 0; i < ypoints.length; i++) {
            nY[i] = ypoints[i] + m_nOffsetY;
        }
        float strokeWidth = m_Font.m_fStroke;
        m_Font.m_Paint.setStrokeWidth(1);
        // STROKE stays on the shared Paint after this call.
        m_Font.m_Paint.setStyle(Paint.Style.STROKE);
        int nCp = nX[0];
        int nSp = nY[0];
        polygonPath.moveTo(nCp, nSp);
        // 前の頂点からの相対位置で辺を引く
        for (int i = 1; i < xpoints.length; i++) {
            int nC = nX[i];
            int nF = nCp != nC ? nC - nCp : 0;
            int nS = nY[i];
            // Deltas from the previous vertex, e.g. (30,10) to (30,40) gives rLineTo(0,30).
            polygonPath.rLineTo(nF, nSp != nS ? nS - nSp : 0);
            nCp = nC;
            nSp = nS;
        }
        polygonPath.close();
        m_Canvas.drawPath(polygonPath, m_Font.m_Paint);
        m_Font.m_Paint.setStrokeWidth(strokeWidth);
    }

    /** *****************************************************************************
     * 直線を描画
     *
     * @param x1 開始座標x
     * @param y1 開始座標y
     * @param x2 終了座標x
     * @param y2 終了座標y
     ***************************************************************************** */
    public void drawLine(int x1, int y1, int x2, int y2) {
        // Only the width is put back, and to the font's stored value; STROKE stays set afterwards.
        float strokeWidth = m_Font.m_fStroke;
        // 単線
        m_Font.m_Paint.setStrokeWidth(1);
        m_Font.m_Paint.setStyle(Paint.Style.STROKE);
        x1 += m_nOffsetX;  // 表示位置調整
        x2 += m_nOffsetX;
        y1 += m_nOffsetY;
        y2 += m_nOffsetY;
        // Both endpoints get the origin offset; no anchor applies to lines.
        m_Canvas.drawLine(x1, y1, x2, y2, m_Font.m_Paint);
        m_Font.m_Paint.setStrokeWidth(strokeWidth);
    }

    /** *****************************************************************************
     * 直線を描画
     *
     * @param x1     開始座標x
     * @param y1     開始座標y
     * @param x2     終了座標x
     * @param y2     終了座標y
     * @param stroke 線の太さ
     ***************************************************************************** */
    public void drawLine(int x1, int y1, int x2, int y2, int stroke) {
        float strokeWidth = m_Font.m_fStroke;
        // 指定の太さ
        m_Font.m_Paint.setStrokeWidth(stroke);
        m_Font.m_Paint.setStyle(Paint.Style.STROKE);
        x1 += m_nOffsetX;  // 表示位置調整
        x2 += m_nOffsetX;
        y1 += m_nOffsetY;
        y2 += m_nOffsetY;
        m_Canvas.drawLine(x1, y1, x2, y2, m_Font.m_Paint);
        m_Font.m_Paint.setStrokeWidth(strokeWidth);
    }

    /** *****************************************************************************
     * 文字描画（基準左上）
     *
     * @param str 文字列
     * @param x   描画位置x
     * @param y   描画位置y
     ***************************************************************************** */
    public void drawString(String str, int x, int y) {
        // TOP|LEFT is 0, so x,y is used as given after the ascent adjustment in the anchored
        // overload.
        drawString(str, x, y, XadGraphics.TOP | XadGraphics.LEFT);  // 文字描画（基準左上）
    }

    /** *****************************************************************************
     * 文字描画（基準指定）
     *
     * @param str    文字列
     * @param x      描画位置x
     * @param y      描画位置y
     * @param anchor 基準
     ***************************************************************************** */
    public void drawString(String str, int x, int y, int anchor) {
        // 文字サイズ
        int nSW = m_Font.stringWidth(str);
        // Uses the height cached by setFont or the constructor, not a fresh read from the font.
        int nSH = m_nFontH;
        // Canvas.drawText places the baseline at y, so y is moved by the font's ascent first; the
        // anchor shifts below then apply to that adjusted value.
        y += m_Font.getAscent();

        // アンカー位置補正
        if ((anchor & XadGraphics.HCENTER) != 0) {
            x -= nSW >> 1;
        } else if ((anchor & XadGraphics.RIGHT) != 0) {
            x -= nSW;
        }
        if ((anchor & XadGraphics.VCENTER) != 0) {
            // VCENTER moves up by half the cached height, e.g. 20 gives 10; BOTTOM moves up by the
            // full height.
            y -= nSH >> 1;
        } else if ((anchor & XadGraphics.BOTTOM) != 0) {
            y -= nSH;
        }
        x += m_nOffsetX;  // 表示位置調整
        y += m_nOffsetY;
        // Text uses the shared Paint, so its style is whatever the last shape call left and its
        // colour is the last setColor.
        m_Canvas.drawText(str, x, y, m_Font.m_Paint);
    }

    /** *****************************************************************************
     * 画像描画（基準左上）
     *
     * @param img 画像
     * @param x   描画位置x
     * @param y   描画位置y
     ***************************************************************************** */
    public void drawImage(XadImage img, int x, int y) {
        // Drawn at native size with the font's Paint, so the current draw alpha fades the image.
        x += m_nOffsetX;  // 表示位置調整
        y += m_nOffsetY;
        m_Canvas.drawBitmap(img.getImage(), x, y, m_Font.m_Paint);
    }

    /** *****************************************************************************
     * 画像描画（基準指定）
     *
     * @param img    画像
     * @param x      描画位置x
     * @param y      描画位置y
     * @param anchor 基準
     ***************************************************************************** */
    public void drawImage(XadImage img, int x, int y, int anchor) {
        if ((anchor & XadGraphics.HCENTER) != 0) {
            // Anchoring uses the image's own size, e.g. a 64 wide image with HCENTER at x=100
            // starts at x=68.
            x -= img.getWidth() >> 1;
        } else if ((anchor & XadGraphics.RIGHT) != 0) {
            x -= img.getWidth();
        }
        if ((anchor & XadGraphics.VCENTER) != 0) {
            y -= img.getHeight() >> 1;
        } else if ((anchor & XadGraphics.BOTTOM) != 0) {
            y -= img.getHeight();
        }

        x += m_nOffsetX;  // 表示位置調整
        y += m_nOffsetY;
        m_Canvas.drawBitmap(img.getImage(), x, y, m_Font.m_Paint);
    }

    /** *****************************************************************************
     * 画像描画（基準＋ｗｈ指定）
     *
     * @param img    画像
     * @param x      描画位置x
     * @param y      描画位置y
     * @param w      描画幅
     * @param h      描画高さ
     * @param anchor 基準
     ***************************************************************************** */
    public void drawImage(XadImage img, int x, int y, int w, int h, int anchor) {
        if ((anchor & XadGraphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & XadGraphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & XadGraphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & XadGraphics.BOTTOM) != 0) {
            y -= h;
        }

        x += m_nOffsetX;  // 表示位置調整
        y += m_nOffsetY;
        // The whole image is stretched into w by h; the anchor uses this target size, not the
        // image size.
        Rect rc = new Rect(x, y, x + w, y + h);
        // The source rectangle is always the full image.
        Rect rs = new Rect(0, 0, img.getWidth(), img.getHeight());
        m_Canvas.drawBitmap(img.getImage(), rs, rc, m_Font.m_Paint);
    }

    /** *****************************************************************************
     * 等倍画像描画（基準＋ｘｙｗｈ指定）
     *
     * @param img    画像
     * @param dx     描画位置x
     * @param dy     描画位置y
     * @param sx     画像元位置x
     * @param sy     画像元位置y
     * @param w      画像幅
     * @param h      画像高さ
     * @param anchor 基準
     ***************************************************************************** */
    public void drawImage(XadImage img, int dx, int dy, int sx, int sy, int w, int h, int anchor) {
        // Source and destination use the same w and h, so the region is copied at 1:1; the anchor
        // uses the region size.
        if ((anchor & XadGraphics.HCENTER) != 0) {
            dx -= w >> 1;
        } else if ((anchor & XadGraphics.RIGHT) != 0) {
            dx -= w;
        }
        if ((anchor & XadGraphics.VCENTER) != 0) {
            dy -= h >> 1;
        } else if ((anchor & XadGraphics.BOTTOM) != 0) {
            dy -= h;
        }

        dx += m_nOffsetX;  // 表示位置調整
        dy += m_nOffsetY;
        Rect rd = new Rect(dx, dy, dx + w, dy + h);
        // sx,sy give the region's top-left inside the image; the region should lie inside the
        // bitmap.
        Rect rs = new Rect(sx, sy, sx + w, sy + h);
        m_Canvas.drawBitmap(img.getImage(), rs, rd, m_Font.m_Paint);
    }

    /** *****************************************************************************
     * 画像の拡大・縮小・回転・反転描画（画像のペイントを使用）
     *
     * @param scaleX 横拡大率(%)
     * @param scaleY 縦拡大率(%)
     * @param trans  回転・反転指定(FLIP_*)
     * @param anchor 基準
     ***************************************************************************** */
    public void drawImage(XadImage img, int dx, int dy, int sx, int sy, int sw, int sh, int scaleX, int scaleY, int trans, int anchor) {
        // Passes the image's own Paint, so setColor and its alpha have no effect on this overload.
        drawImage(img.getImage(), dx, dy, sx, sy, sw, sh, scaleX, scaleY, trans, img.getPaint(), anchor);
    }

    // **********************************************************************
    // 拡大縮小回転対応
    // **********************************************************************

    void drawImage(Bitmap bmp, int dx, int dy, int sx, int sy, int sw, int sh, int scaleX, int scaleY, int trans, Paint p, int anchor) {
        Matrix mtx;
        // 拡大率は絶対値で扱う
        scaleX = Math.abs(scaleX);
        scaleY = Math.abs(scaleY);
        // Fast path with no matrix: the anchor uses the source size sw,sh and the region is drawn
        // 1:1.
        if (scaleX == 100 && scaleY == 100 && trans == 0) {
            // 等倍で回転や反転しないのなら、そのまま描画
            // 表示縦
            if ((anchor & XadGraphics.VCENTER) != 0) {
                dy -= (sh >> 1);
            } else if ((anchor & XadGraphics.BOTTOM) != 0) {
                dy -= sh;
            }
            // 表示横
            if ((anchor & XadGraphics.HCENTER) != 0) {
                dx -= (sw >> 1);
            } else if ((anchor & XadGraphics.RIGHT) != 0) {
                dx -= sw;
            }

            dx += m_nOffsetX;  // 表示位置調整
            dy += m_nOffsetY;
            Rect rd = new Rect(dx, dy, dx + sw, dy + sh);
            Rect rs = new Rect(sx, sy, sx + sw, sy + sh);
            m_Canvas.drawBitmap(bmp, rs, rd, p);

        } else {
            int iW = bmp.getWidth();
            int iH = bmp.getHeight();

            // r is {angle in degrees, x mirror, y mirror} from getRotAndTurn.
            int r[] = getRotAndTurn(trans);
            // Scales are percentages, e.g. 150 gives 1.5.
            float fw = scaleX / 100.0f;
            float fh = scaleY / 100.0f;
            mtx = new Matrix();
            // Whole-image path: scale, then move the scaled centre to the origin, rotate and
            // mirror about that centre, then move it to the anchored spot. Example: a 100x60 image
            // with scaleX 200, scaleY 50 and HCENTER|VCENTER at (50,50) gives dw=200, dh=30,
            // dx=-50, dy=35, and a final translate of (50,50), so the image centre lands on (50,50).
            if (sx == 0 && sy == 0 && sw == iW && sh == iH) {
                // 画像全体なら中心を原点にして変換し、そのまま描画
                int dw = iW * scaleX / 100;
                // Integer division truncates, e.g. a 33 wide image at 50% gives dw 16 while the
                // matrix scales to 16.5; centring and anchoring use the truncated values.
                int dh = iH * scaleY / 100;
                mtx.postScale(fw, fh);
                int hw = dw / 2;
                int hh = dh / 2;
                mtx.postTranslate(-hw, -hh);
                // 回転
                mtx.postRotate(r[0], 0, 0);
                // 反転
                mtx.postScale(r[1], r[2]);
                // 表示縦
                if ((anchor & XadGraphics.VCENTER) != 0) {
                    // The anchor uses the scaled size before rotation, so after a 90 or 270 turn
                    // the on-screen width and height are swapped relative to dw and dh.
                    dy -= (dh >> 1);
                } else if ((anchor & XadGraphics.BOTTOM) != 0) {
                    dy -= dh;
                }
                // 表示横
                if ((anchor & XadGraphics.HCENTER) != 0) {
                    dx -= (dw >> 1);
                } else if ((anchor & XadGraphics.RIGHT) != 0) {
                    dx -= dw;
                }
                // Adding hw,hh back puts the image centre at the anchored top-left plus half the
                // scaled size, with the origin offset added.
                mtx.postTranslate(hw + (dx + m_nOffsetX), hh + (dy + m_nOffsetY));
                // The matrix path draws the bitmap directly without creating a copy.
                m_Canvas.drawBitmap(bmp, mtx, p);
            } else {
                // 一部切り抜きは変換済みのBitmapを生成して等倍描画
                mtx.postScale(fw, fh);
                // 回転
                mtx.postRotate(r[0]);
                // 反転
                mtx.postScale(r[1], r[2]);

                // createBitmap applies the matrix to the sw by sh region and returns a new bitmap
                // sized to the transformed bounds, so the rotated result starts at 0,0; true asks
                // for filtered scaling. The region must lie inside bmp, or createBitmap throws.
                bmp = Bitmap.createBitmap(bmp, sx, sy, sw, sh, mtx, true);
                // The recursion ends at once: scale 100 and trans 0 select the fast path, where
                // the anchor uses the new bitmap's size.
                drawImage(bmp, dx, dy, 0, 0, bmp.getWidth(), bmp.getHeight(), 100, 100, 0, p, anchor);
            }
        }
    }

    // 角度，ミラーリング，画像スケールの関係

    /**
     * 回転角度と反転倍率を取得
     *
     * @param iC 回転・反転指定(FLIP_*)
     * @return {回転角度, 左右倍率, 上下倍率}
     */
    protected int[] getRotAndTurn(int iC) {
        // Any code outside the listed cases, FLIP_NONE included, yields {0, 1, 1}: no turn and no
        // mirror.
        int r[] = new int[3];
        switch (iC) {
            case FLIP_HORIZONTAL:
                // x,y, LR=-1 TD= 1
                r[0] = 0;
                r[1] = -1;
                r[2] = 1;
                break;
            case FLIP_VERTICAL:
                // x,y, LR= 1 TD=-1
                r[0] = 0;
                r[1] = 1;
                r[2] = -1;
                break;
            case FLIP_ROTATE:
                // 180度回転
                r[0] = 180;
                r[1] = 1;
                r[2] = 1;
                break;
            // 270 degrees clockwise is the same turn as 90 counter-clockwise, which is how the
            // FLIP_ROTATE_LEFT code is carried out.
            case FLIP_ROTATE_LEFT:   // 270度回転
                r[0] = 270;
                r[1] = 1;
                r[2] = 1;
                break;
            case FLIP_ROTATE_RIGHT:   // 90度回転
                r[0] = 90;
                r[1] = 1;
                r[2] = 1;
                break;
            // The mirror is applied after the rotation in drawImage, so it flips the already
            // turned image on screen.
            case FLIP_ROTATE_RIGHT_HORIZONTAL:   // 90度回転 LR=-1 TD= 1
                r[0] = 90;
                r[1] = -1;
                r[2] = 1;
                break;
            case FLIP_ROTATE_RIGHT_VERTICAL:   // 90度回転 LR= 1 TD=-1
                r[0] = 90;
                r[1] = 1;
                r[2] = -1;
                break;

            // A return value is always filled in, so callers never get a partly set array.
            default:
                r[0] = 0;
                r[1] = 1;
                r[2] = 1;
                break;
        }
        return r;
    }

    /** *****************************************************************************
     * 行列指定で画像描画
     *
     * @param img    画像
     * @param matrix 縮尺,拡大画配列
     ***************************************************************************** */
    public void drawImage(XadImage img, Matrix matrix) {
        // postTranslate changes the caller's Matrix itself, so passing the same Matrix again adds
        // the origin offset a second time.
        matrix.postTranslate(m_nOffsetX, m_nOffsetY);
        m_Canvas.drawBitmap(img.getImage(), matrix, m_Font.m_Paint);
    }
    // **********************************************************************
    // 拡大縮小回転対応
    // **********************************************************************

    /** *****************************************************************************
     * 画像の拡大・縮小・回転描画（中心指定）
     *
     * @param scaleX  横拡大率(%)
     * @param scaleY  縦拡大率(%)
     * @param x       中心位置x
     * @param y       中心位置y
     * @param angle   回転角度
     * @param flipH   左右反転
     * @param flipV   上下反転
     ***************************************************************************** */
    public void drawImage(XadImage img, int scaleX, int scaleY, int x, int y, int angle, boolean flipH, boolean flipV) {
        // 変換行列
        Matrix mtx = new Matrix();
        // #### 縮小率変換
        float ssx = Math.abs(scaleX);
        // Absolute values again: mirroring comes only from flipH and flipV.
        float ssy = Math.abs(scaleY);
        float fw = ssx / 100.0f;
        float fh = ssy / 100.0f;
        // 拡大後のサイズ
        int iX = (int) (img.getWidth() * fw);
        int iY = (int) (img.getHeight() * fh);
        // ### 拡大・縮小
        mtx.postScale(fw, fh);

        // The scaled size is truncated to int, e.g. 101 wide at 50% gives 50, and half of it moves
        // the centre to the origin.
        mtx.postTranslate(-(iX / 2), -(iY / 2));
        // 回転
        mtx.postRotate(angle, 0, 0);
        // Flips come after the rotation, so they mirror the turned image on screen about its
        // centre.
        if (flipH)    // 左右反転
        {
            mtx.postScale(-1, 1);
        }
        if (flipV)    // 上下反転
        {
            mtx.postScale(1, -1);
        }

        // x,y is the on-screen centre of the image plus the origin offset; no anchor applies.
        mtx.postTranslate(x + m_nOffsetX, y + m_nOffsetY);
        // Uses the font's Paint, so the current draw alpha applies, unlike the FLIP_* overload,
        // which uses the image's own Paint.
        m_Canvas.drawBitmap(img.getImage(), mtx, m_Font.m_Paint);
    }

    /** *****************************************************************************
     * 画像拡大・縮小描画(テスト用のみ)・拡大、縮小・角度と鏡像時のデータ計算あり
     * @param bmp    画像
     * @param dx     描画位置x
     * @param dy     描画位置y
     * @param sx     画像元位置x
     * @param sy     画像元位置y
     * @param sw     画像幅
     * @param sh     画像高さ
     * @param scaleX 横拡大率(%)
     * @param scaleY 縦拡大率(%)
     * @param trans  回転・反転指定(FLIP_*)
     * @param p      ペイント
     * @param anchor 基準点
     ***************************************************************************** */

    void drawImage2(Bitmap bmp, int dx, int dy, int sx, int sy, int sw, int sh, int scaleX, int scaleY, int trans, Paint p, int anchor) {

        // サイズ取得
        int iW = bmp.getWidth();
        // The full bitmap size is read for the whole-image comparison in drawImage, not here;
        // these values only describe the source bitmap.
        int iH = bmp.getHeight();

        // 拡大率は絶対値で扱う
        if(scaleX<0)scaleX=-scaleX;
        // Negative scales become positive, as in drawImage, so mirroring can only come through
        // trans.
        if(scaleY<0)scaleY=-scaleY;

        Rect rd = new Rect(dx, dy, dx + sw, dy + sh);
        // rs is the source region for the 1:1 path.
        Rect rs = new Rect(sx, sy, sx + sw, sy + sh);

        // 縮小，反転＿ミラー設定あるか
        if (scaleX == 100 && scaleY == 100 && trans == 0) {
            // 等倍で回転や反転しないのなら、そのまま描画
            // 表示縦
            if ((anchor & XadGraphics.VCENTER) != 0) {
                dy -= sh >> 1;
            } else if ((anchor & XadGraphics.BOTTOM) != 0) {
                dy -= sh;
            }
            // 表示横
            if ((anchor & XadGraphics.HCENTER) != 0) {
                dx -= sw >> 1;
            } else if ((anchor & XadGraphics.RIGHT) != 0) {
                dx -= sw;
            }

            dx += m_nOffsetX;  // 表示位置調整
            dy += m_nOffsetY;
            rd = new Rect(dx, dy, dx + sw, dy + sh);

            // Same as the fast path of drawImage: the anchor uses sw,sh and the region is drawn
            // 1:1 with the given Paint.
            m_Canvas.drawBitmap(bmp, rs, rd, p);

        } else {

            // 拡大率
            float fw = scaleX / 100.0f;
            // Scales are percentages, e.g. 50 gives 0.5.
            float fh = scaleY / 100.0f;

            // 回転，Matrixを作成
            Matrix mtx = new Matrix();

            // 回転
            switch (trans) {
                // Each case scales first and then rotates or mirrors; an unknown code adds nothing
                // to the matrix, so the region is copied at its original size.
                case XadGraphics.FLIP_NONE:
                    mtx.postScale(fw, fh);
                    mtx.postRotate(0);
                    break;
                case XadGraphics.FLIP_HORIZONTAL:
                    mtx.postScale(fw, fh);
                    // 左右反転
                    mtx.postScale(-1, 1);
                    break;
                case XadGraphics.FLIP_VERTICAL:
                    mtx.postScale(fw, fh);
                    // 上下反転
                    mtx.postScale(1, -1);
                    break;
                // This and the following turns match getRotAndTurn's angles, but here every case
                // goes through createBitmap, even for the whole image.
                case XadGraphics.FLIP_ROTATE:
                    mtx.postScale(fw, fh);
                    mtx.postRotate(180);
                    break;
                case XadGraphics.FLIP_ROTATE_LEFT:
                    mtx.postScale(fw, fh);
                    mtx.postRotate(270);
                    break;
                case XadGraphics.FLIP_ROTATE_RIGHT:
                    mtx.postScale(fw, fh);
                    mtx.postRotate(90);
                    break;
                case XadGraphics.FLIP_ROTATE_RIGHT_HORIZONTAL:
                    mtx.postScale(fw, fh);
                    mtx.postRotate(90);
                    // 左右反転
                    mtx.postScale(-1, 1);
                    break;
                case XadGraphics.FLIP_ROTATE_RIGHT_VERTICAL:
                    mtx.postScale(fw, fh);
                    mtx.postRotate(90);
                    // 上下反転
                    mtx.postScale(1, -1);
                    break;
                default:
                    break;
            }
            // 新規データの作成
            bmp = Bitmap.createBitmap(bmp, sx, sy, sw, sh, mtx, true);
            // 再計算
            drawImage(bmp, dx, dy, 0, 0, bmp.getWidth(), bmp.getHeight(), 100, 100, 0, p, anchor);
        }
    }

    public void test(Bitmap ima, Bitmap imb) {
        Bitmap.Config conf;
        BitmapDrawable bmd = new BitmapDrawable(ima);
        // ARGB_8888 is chosen when BitmapDrawable does not report the first bitmap as opaque; an
        // opaque one gets the 16-bit RGB_565 format.
        if (bmd.getOpacity() != PixelFormat.OPAQUE) {
            conf = Bitmap.Config.ARGB_8888;
        } else {
            conf = Bitmap.Config.RGB_565;
        }

        Bitmap bitmap = Bitmap.createBitmap(ima.getWidth(), ima.getHeight(), conf);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
        canvas.drawBitmap(ima, 0, 0, null);
        canvas.drawBitmap(imb, 100, 0, null);

        // The composed bitmap is drawn at 0,100 in raw canvas coordinates; the origin offset is
        // not added here.
        m_Canvas.drawBitmap(bitmap, 0, 100, null);

    }

    /** *****************************************************************************
     * canvasをgetする
     *
     * @return m_Canvas キャンバス
     ***************************************************************************** */
    public Canvas getCanvas() {
        // Null before lockCanvas on a surface and after unlockCanvas or unlock on an image.
        return m_Canvas;
    }

    /** *****************************************************************************
     * フォントを取得
     *
     * @return m_Font
     ***************************************************************************** */
    public XadFont getFont() {
        return m_Font;
    }

    /** *****************************************************************************
     * 表示位置のＸオフセット
     *
     * @return m_nOffsetX;
     ***************************************************************************** */
    public int getOffsetX() {
        return m_nOffsetX;
    }

    /** *****************************************************************************
     * 表示位置のＹオフセット
     *
     * @return m_nOffsetY
     ***************************************************************************** */
    public int getOffsetY() {
        return m_nOffsetY;
    }

    /** *****************************************************************************
     * XadGraphicsのオフセットを設定する
     *
     * @param offX x座標
     * @param offY y座標
     ***************************************************************************** */
    public void setOrigin(int offX, int offY) {
        // Only later drawing calls move; a clip already set keeps the offset that was in force
        // when setClip ran.
        m_nOffsetX = offX;
        m_nOffsetY = offY;
    }

    /**
     * 画面サイズ設定（クリップサイズも同じ値にする）
     *
     * @param w 幅
     * @param h 高さ
     */
    public void setWidthHeight(int w, int h) {
        // The clip size is reset here, but the canvas clip does not change until setClip or
        // clearClip is called.
        m_nScreenW = m_nClipW = w;  // 幅
        m_nScreenH = m_nClipH = h;  // 高さ
    }
}
