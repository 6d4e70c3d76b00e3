/*
 * Stand-in for the ad SDK's banner view, which no registry serves here. It is not the SDK: it
 * shows an empty banner and tells its listener that there is no ad.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.widget.FrameLayout;

public class ADG extends FrameLayout {

    public enum AdFrameSize {
        SP(320, 50),
        FREE(0, 0);

        private int width;
        private int height;

        AdFrameSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public AdFrameSize setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }
    }

    private ADGListener listener;

    public ADG(Context context) {
        super(context);
    }

    public void setLocationId(String locationId) {
    }

    public void setAdFrameSize(AdFrameSize frameSize) {
    }

    public void setAdScale(double scale) {
    }

    public void setAdListener(ADGListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (listener != null) {
            listener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NO_AD);
        }
    }

    public void pause() {
    }

    public void stop() {
    }
}
