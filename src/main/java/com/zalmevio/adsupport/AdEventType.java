/*
 * Names each rewarded-video and interstitial ad event and pairs it with a short string code;
 * rewarded codes start with "r_" and interstitial codes with "i_".
 */
package com.zalmevio.adsupport;

public enum AdEventType {
	REWARDED_VIDEO_LOAD_SUCCESS("r_loadSuccess"),
	REWARDED_VIDEO_LOAD_FAILURE("r_loadFailure"),
	REWARDED_VIDEO_STARTED("r_started"),
	REWARDED_VIDEO_PLAYBACK_ERROR("r_playbackError"),
	REWARDED_VIDEO_CLOSED("r_closed"),
	REWARDED_VIDEO_COMPLETED_REWARD("r_completedReward"),
	REWARDED_VIDEO_CLICKED("r_clicked"),
	
	INTERSTITIAL_READY("i_ready"),
	INTERSTITIAL_LOAD_FAILED("i_loadFailed"),
	INTERSTITIAL_OPENED("i_opened"),
	INTERSTITIAL_CLOSED("i_closed"),
	INTERSTITIAL_SHOW_SUCCEEDED("i_showSucceeded"),
	INTERSTITIAL_SHOW_FAILED("i_showFailed"),
	INTERSTITIAL_CLICKED("i_clicked");

	/**
	 * Set once per constant by the constructor and returned unchanged by getCode.
	 */
	private String code;

	AdEventType(String code) {
		this.code = code;
	}

	public String getCode() { return code; }
}
