// Stand-in for Play services ads: a full-screen ad that never loads, so it is never shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private AdListener adListener;
    private String adUnitId;

    public InterstitialAd(Context context) { }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public void setAdListener(AdListener listener) { adListener = listener; }

    /** The listener set at the time hears, on the main thread, that nothing filled. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /**
     * Always false; the real ad returns true once a load has filled.
     */
    public boolean isLoaded() { return false; }

    /** Nothing loaded, nothing to show. */
    public void show() { }
}
