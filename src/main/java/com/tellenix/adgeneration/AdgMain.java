/*
 * Wraps one ADG ad view. initAdgMain creates and configures the view and attaches an AdgListener
 * that calls back into start() on retryable failures, while start, pause and stop forward to the
 * view once it exists.
 */
package com.tellenix.adgeneration;

import android.content.Context;

import com.socdm.d.adgeneration.ADG;

public class AdgMain {
    private ADG m_Adg;

    public AdgMain() {
        m_Adg = null;
    }

    public void initAdgMain(Context context, String locationId, ADG.AdFrameSize frameSize) {
        m_Adg = new ADG(context);

        m_Adg.setLocationId(locationId);
        m_Adg.setAdFrameSize(frameSize);

        // 広告が受信できたかどうかのコールバックを受け取るためのcallback設定
        m_Adg.setAdListener(new AdgListener(this));
    }

    /**
     * Needs initAdgMain first, since m_Adg is dereferenced here without a null check.
     */
    public void setFreeFrameSize(int width, int height, double scale)
    {
        m_Adg.setAdFrameSize(ADG.AdFrameSize.FREE.setSize(width, height));
        m_Adg.setAdScale(scale);
    }

    // 広告の読み込みを開始
    public void start() {
        if(m_Adg != null) m_Adg.start();
    }

    // 広告の読み込み一時停止
    public void pause() {
        if(m_Adg != null) m_Adg.pause();
    }

    // 広告の読み込み停止
    public void stop() {
        if(m_Adg != null) m_Adg.stop();
    }

    public ADG getAdg() {
        return m_Adg;
    }
}
