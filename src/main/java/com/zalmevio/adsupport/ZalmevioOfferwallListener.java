/*
 * Callbacks for offerwall availability, opening, crediting and closing, plus two failure cases.
 */
package com.zalmevio.adsupport;

public interface ZalmevioOfferwallListener {
    void onOfferwallAvailable();
    void onOfferwallOpened();
    void onOfferwallShowFailed();
    void onOfferwallAdCredited();
    void onGetOfferwallCreditsFailed();
    void onOfferwallClosed();
}
