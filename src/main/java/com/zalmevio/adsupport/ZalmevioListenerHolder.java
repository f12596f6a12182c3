/*
 * Carries one rewarded-video listener and one interstitial listener, both fixed at construction.
 * An engine's constructor reads each one and passes it to its matching build method. Neither
 * argument is checked for null.
 */
package com.zalmevio.adsupport;

public class ZalmevioListenerHolder {
    private final ZalmevioRewardedVideoListener rewardedVideoListener;
    private final ZalmevioInterstitialListener interstitialListener;

    public ZalmevioListenerHolder(
            ZalmevioRewardedVideoListener rewardedVideoListener,
            ZalmevioInterstitialListener interstitialListener
    ) {
        this.rewardedVideoListener = rewardedVideoListener;
        this.interstitialListener = interstitialListener;
    }

    public ZalmevioRewardedVideoListener getRewardedVideoListener() {
        return rewardedVideoListener;
    }

    public ZalmevioInterstitialListener getInterstitialListener() {
        return interstitialListener;
    }
}
