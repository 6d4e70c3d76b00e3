/*
 * Receives ad-load callbacks for an ad view owned by AdgMain and logs each event. After a failed
 * load it asks the owning AdgMain to start loading again, except for the three error codes listed
 * in the switch.
 */
package com.tellenix.adgeneration;

import android.util.Log;

import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

public class AdgListener extends ADGListener {
    private static final String TAG = "ADGListener";

    private AdgMain _adgMain;

    public AdgListener(AdgMain adgMain) {
        _adgMain = adgMain;
    }

    /********************************************************************
     * ADGListener
     */
    @Override
    public void onReceiveAd() {
        Log.d(TAG, "Received an ad.");
    }

    @Override
    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
        Log.d(TAG, "Failed to receive an ad.");

        // 以下のエラーの場合は再リクエストを行わない
        switch (code) {
            case NO_AD:                 // 広告なし
            case EXCEED_LIMIT:          // インプレッション超過
            case NEED_CONNECTION:       // 接続エラー
                break;
            // Every other error code restarts loading through the owner at once; the null check
            // covers a listener constructed with a null AdgMain.
            default:
                if(_adgMain != null){
                    _adgMain.start();
                }
                break;
        }
    }

    @Override
    public void onClickAd() {
        Log.d(TAG, "Did click ad.");
    }

}
