/*
 * Lists the ad providers an engine can be built for.
 */
package com.zalmevio.adsupport;

public enum ZalmevioAdsEngineType {
    MOPUB,
    IRONSOURCE,
    ADMOB,
}
