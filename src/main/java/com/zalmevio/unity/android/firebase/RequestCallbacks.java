/*
 * Reports a request's success, or its failure with a code and a message.
 */
package com.zalmevio.unity.android.firebase;

interface RequestCallbacks {
	void onSuccess();
	void onError(String errorCode, String errorMessage);
}
