/*
 * Measures its own laid-out width in dp and scales a 320x50 dp banner to fill that width, exposing
 * the scale factor and the scaled size.
 */
package com.tellenix.adgeneration;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerAdContainer extends FrameLayout {
    private static final int BANNER_BASE_WIDTH  = 320;
    private static final int BANNER_BASE_HEIGHT = 50;
    private Context  context;
    private float    dpHeight;
    private float    dpWidth;
    private float    expandRate;

    public BannerAdContainer(Context context) {
        super(context);
        this.context = context;
    }

    public BannerAdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    // Viewのサイズが決定されたら呼び出す
    public void updateExpandRate() {
        float scale = context.getResources().getDisplayMetrics().density;
        dpWidth = getWidth() / scale;
        expandRate = dpWidth / BANNER_BASE_WIDTH;
        dpHeight = BANNER_BASE_HEIGHT * expandRate;
    }

    public int getDpHeight() {
        return (int) dpHeight;
    }

    public int getDpWidth() {
        return (int) dpWidth;
    }

    public float getExpandRate() {
        // BannerAdContainerのwidthから算出したバナー広告の拡大率
        return expandRate;
    }

}
