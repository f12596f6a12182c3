/*
 * Base class for one ad provider back end. The constructor stores the provider type, user and ad
 * unit identifiers, activity and context. It then asks the subclass to wrap the holder's two
 * callback interfaces into provider listener objects, typed only as Object. Subclasses supply init
 * plus the availability, load and show steps for rewarded video and interstitial ads. The logging
 * and production flags are static, so every engine shares them.
 */
package com.zalmevio.adsupport;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class ZalmevioAdsEngine {
    private final static String CLASS_NAME = "ZalmevioAdsEngine";
    protected final Context context;
    protected final Activity activity;
    protected final ZalmevioAdsEngineType type;
    protected final String adUnitId;
    protected final String userId;
    protected final ZalmevioListenerHolder listenerHolder;
    /**
     * Static, and overwritten by every constructor call, so the most recently built engine decides
     * logging for all instances.
     */
    protected static boolean SHOULD_LOG = true;
    protected static boolean PROD = false;
    protected final Object rewardedVideoListener;
    protected final Object interstitialListener;

    protected void log(String str) {
        if(SHOULD_LOG)
            Log.i(CLASS_NAME, str);
    }

    public ZalmevioAdsEngine(
            ZalmevioAdsEngineType type,
            ZalmevioListenerHolder listenerHolder,
            final String userId,
            final String adUnitId,
            final Activity activity,
            final Context context,
            boolean shouldLog,
            boolean prod
    ) {
        this.type = type;
        this.listenerHolder = listenerHolder;
        this.userId = userId;
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.context = context;

        ZalmevioAdsEngine.SHOULD_LOG = shouldLog;
        ZalmevioAdsEngine.PROD = prod;

        // Both build methods run inside this constructor, before the subclass's own field
        // initialisers and constructor body, so an override must not read subclass fields.
        // listenerHolder must be non-null or this line throws.
        this.rewardedVideoListener = buildRewardedVideoListener(listenerHolder.getRewardedVideoListener());
        this.interstitialListener = buildInterstitialListener(listenerHolder.getInterstitialListener());
    }

    public abstract Object buildRewardedVideoListener(ZalmevioRewardedVideoListener listener);
    public abstract Object buildInterstitialListener(ZalmevioInterstitialListener listener);

    public abstract void init();
    public abstract boolean hasVideo();
    public abstract void loadVideo();
    public abstract void showVideo();
    public abstract boolean hasInterstitial();
    public abstract void loadInterstitial();
    public abstract void showInterstitial(String placement);
}
