/*
 * Wraps an anti-aliased Paint sized from one of four pixel sizes and caches its ascent, descent
 * and line height as positive ints for text layout.
 */
package jp.weldelor.library;

import android.graphics.Paint;

public class XadFont {

	public static final int FACE_SYSTEM = 0;
	public static final int FACE_MONOSPACE = 0;
	public static final int FACE_PROPORTIONAL = 0;
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BOLD = 0;
	public static final int STYLE_ITALIC = 0;
	public static final int STYLE_BOLDITALIC = 0;
	/**
	 * SIZE_ values index the size table in the constructor: LARGE is 30, MEDIUM 24, SMALL 16 and
	 * TINY 12 px. Any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static final int SIZE_LARGE = 0;
	public static final int SIZE_MEDIUM = 1;
	public static final int SIZE_SMALL = 2;
	public static final int SIZE_TINY = 3;



	public static final int FONT_SIZE_L = 30;
	public static final int FONT_SIZE_M = 24;
	public static final int FONT_SIZE_S = 16;
	public static final int FONT_SIZE_TINY = 12;

	public Paint m_Paint = null;
	public float m_fStroke;

	int m_nFontFlag;
	int m_nAscent;
	int m_nDescent;
	int m_nFontH;
	
	public final static int TYPE_DEFAULT = 0;
	public final static int TYPE_HEADING = 0;
	
	public static XadFont getFont (int size) {
		return new XadFont(size); 
	}
	private XadFont(int size) {
		int[] fontSize = new int[] {FONT_SIZE_L, FONT_SIZE_M, FONT_SIZE_S, FONT_SIZE_TINY}; 
		m_Paint = new Paint();
		m_Paint.setAntiAlias(true);
		m_fStroke = m_Paint.getStrokeWidth();
		m_nFontFlag = size;
		m_Paint.setTextSize(fontSize[size]);
		// Paint ascent is negative above the baseline, so both metrics are cast to int and made
		// positive before they are summed into the height.
		m_nAscent = (int)m_Paint.ascent();
		m_nDescent = (int)m_Paint.descent();
		if (m_nAscent < 0)  m_nAscent = -m_nAscent;
		if (m_nDescent < 0) m_nDescent = -m_nDescent;
		m_nFontH = m_nAscent + m_nDescent;
		
		m_nDefaultFlag = SIZE_TINY;
	}
	private XadFont() {
		this(SIZE_MEDIUM);
	}
	int m_nDefaultFlag;
	
	/**
	 * Builds a SIZE_MEDIUM font, which is 24 px.
	 */
	public static XadFont getDefaultFont() {
		return new XadFont();
	}
	
	/**
	 * Every constructed font has m_nDefaultFlag set to SIZE_TINY and this method copies it, so
	 * this font becomes 12 px. m_Paint is replaced, so Paint references taken earlier no longer
	 * match this font.
	 */
	public void setDefaultFont(XadFont font) {
		int[] fontSize = new int[] {FONT_SIZE_L, FONT_SIZE_M, FONT_SIZE_S, FONT_SIZE_TINY}; 
		int size = font.m_nDefaultFlag;
		m_nFontFlag = m_nDefaultFlag = size;
		
		m_Paint = new Paint();
		m_Paint.setAntiAlias(true);
		m_Paint.setTextSize(fontSize[m_nFontFlag]);
		m_fStroke = m_Paint.getStrokeWidth();
		m_nAscent = (int)m_Paint.ascent();
		m_nDescent = (int)m_Paint.descent();
		if (m_nAscent < 0)  m_nAscent = -m_nAscent;
		if (m_nDescent < 0) m_nDescent = -m_nDescent;
		m_nFontH = m_nAscent + m_nDescent;
	}

	public int stringWidth(String str) {
		return (int)m_Paint.measureText(str);
	}
	public int getAscent() {
		return m_nAscent;
	}
	public int getDescent() {
		return m_nDescent;
	}
	public int getHeight() {
		return m_nFontH;
	}
}
