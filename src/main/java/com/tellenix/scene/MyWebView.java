/*
 * A WebView that sets MainActivity's mEnableSwipeRefresh flag whenever the page over-scrolls.
 * m_Activity must be assigned before any scrolling, or onOverScrolled fails with a
 * NullPointerException.
 */
package com.tellenix.scene;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebView extends WebView {

	public MainActivity m_Activity;
	
    public MyWebView(Context context) {
        super(context);
    }
    
    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public MyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
 
	@Override
    protected  void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)  {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        
        m_Activity.mEnableSwipeRefresh = true;
        
    }

}
