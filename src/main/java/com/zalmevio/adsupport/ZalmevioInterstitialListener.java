/*
 * Callbacks for an interstitial ad, from load result through showing, clicking and closing.
 */
package com.zalmevio.adsupport;

public interface ZalmevioInterstitialListener {
    void onInterstitialAdReady();
    void onInterstitialAdLoadFailed();
    void onInterstitialAdOpened();
    void onInterstitialAdClosed();
    void onInterstitialAdShowSucceeded();
    void onInterstitialAdShowFailed();
    void onInterstitialAdClicked();
}
