/*
 * Checks the ads engine base class through a minimal subclass. The constructor passes the holder's
 * listeners through the two build methods and keeps what they return in rewardedVideoListener and
 * interstitialListener. Engine returns its argument, so those fields must be the very objects
 * given to the holder. Logging and production flags set by any constructor hold for every engine,
 * which the log count shows.
 */
package com.zalmevio.adsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZalmevioAdsEngineTest {
    /** A backend whose builders hand back the listeners they are given. */
    static class Engine extends ZalmevioAdsEngine {
        Engine(ZalmevioListenerHolder holder, boolean shouldLog, boolean prod) {
            // The two activity arguments are null, so this engine must not touch an activity.
            super(ZalmevioAdsEngineType.IRONSOURCE, holder, "user", "unit", null, null, shouldLog, prod);
        }

        @Override
        public Object buildRewardedVideoListener(ZalmevioRewardedVideoListener listener) {
            return listener;
        }

        @Override
        public Object buildInterstitialListener(ZalmevioInterstitialListener listener) {
            return listener;
        }

        @Override public void init() { log("init"); }
        @Override public boolean hasVideo() { return false; }
        @Override public void loadVideo() { }
        @Override public void showVideo() { }
        @Override public boolean hasInterstitial() { return false; }
        @Override public void loadInterstitial() { }
        @Override public void showInterstitial(String placement) { }
    }

    private static <T> T listener(Class<T> type) {
        // Each method returns null, which is enough because the test never calls these listeners;
        // a method with a primitive return would fail on unboxing.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> null));
    }

    @Test
    public void buildersGetTheHoldersListenersAndTheNewestFlagsHoldForAll() {
        ZalmevioRewardedVideoListener rewarded = listener(ZalmevioRewardedVideoListener.class);
        ZalmevioInterstitialListener interstitial = listener(ZalmevioInterstitialListener.class);
        Engine first = new Engine(new ZalmevioListenerHolder(rewarded, interstitial), true, false);
        assertSame(rewarded, first.rewardedVideoListener);
        assertSame(interstitial, first.interstitialListener);
        first.init();
        // With logging on, init writes one line under the base class's tag.
        assertEquals(1, ShadowLog.getLogsForTag("ZalmevioAdsEngine").size());

        // Only constructed: its flags turn logging off for first too, so first's second init adds
        // no line, and PROD is now true.
        new Engine(new ZalmevioListenerHolder(rewarded, interstitial), false, true);
        first.init();
        assertEquals(1, ShadowLog.getLogsForTag("ZalmevioAdsEngine").size());
        assertTrue(ZalmevioAdsEngine.PROD);
    }
}
