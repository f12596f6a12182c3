package com.zalmevio.adsupport;

public final class R {
    private R() {}
}
