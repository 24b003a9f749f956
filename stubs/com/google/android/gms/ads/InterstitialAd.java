// Stand-in for the ads SDK's full-screen ad. It is loaded once loadAd was called; show() stands for
// an ad that is shown and closed at once, so it is no longer loaded and its listener's onAdClosed
// runs. No network and no real ads.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private boolean mLoaded;
    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        mLoaded = true;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        mLoaded = false;
        if (mAdListener != null) {
            mAdListener.onAdClosed();
        }
    }
}
