/*
 * Callbacks for a rewarded video's load result, playback start or error, reward, click and close.
 */
package com.zalmevio.adsupport;

public interface ZalmevioRewardedVideoListener {
    void onRewardedVideoLoadSuccess();
    void onRewardedVideoLoadFailure();
    void onRewardedVideoStarted();
    void onRewardedVideoClosed();
    void onRewardedVideoCompletedReward();
    void onRewardedVideoClicked();
    void onRewardedVideoPlaybackError();
}
