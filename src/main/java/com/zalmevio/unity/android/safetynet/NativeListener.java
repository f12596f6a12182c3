/*
 * Receives a reply that names the method, its success and a response string.
 */
package com.zalmevio.unity.android.safetynet;

public interface NativeListener {
	void onAndroidReply(String methodName, boolean success, String response);
}
