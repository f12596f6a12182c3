/*
 * Runs a SafetyNet attestation for a nonce and forwards the signed result to a verification
 * server, reporting back through NativeListener. attest moves to the UI thread to check Play
 * Services, then starts a worker thread that calls the SafetyNet client. On success, a second
 * thread posts hid, nonce and the signed JWS as JSON to checkAttestationUrl. Replies use the
 * method name "AndroidSafetynetHandler.attest". A success reply carries the decoded payload and
 * the server body; failure replies carry a JSON error holding the quoted stack trace.
 */
package com.zalmevio.unity.android.safetynet;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.unity3d.player.UnityPlayer;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidSafetynetHandler {
	private final static String TAG = "AndroidSafetynetHandler";

	public static void attest(final Context context, final NativeListener listener,
							  final String apiKey, final String hid, final String nonce, final String checkAttestationUrl) {

		// The context must be an Activity, or this cast throws before any reply is sent.
		Activity activity = (Activity)context;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "attest - hid:" + hid + ", nonce:" + nonce + ", checkAttestationUrl:" + checkAttestationUrl);

				// Availability is checked against UnityPlayer.currentActivity's application
				// context, not the passed context.
				if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UnityPlayer.currentActivity.getApplicationContext())== ConnectionResult.SUCCESS) {
					Log.d(TAG, "GoogleApiAvailability: ConnectionResult.SUCCESS");

					// The SafetyNet call starts off the UI thread. Its success and failure
					// listeners are added without an executor, so they run on the main thread.
					new Thread(new Runnable() {
						public void run() {
							try {
								Log.d(TAG, "SafetyNet thread run");
	
								SafetyNet
									.getClient(UnityPlayer.currentActivity.getApplicationContext())
									.attest(nonce.getBytes(StandardCharsets.UTF_8), apiKey)
									.addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
										@Override
										public void onSuccess(SafetyNetApi.AttestationResponse response) {
											Log.d(TAG,"SafetyNet.success: " + response.getJwsResult());
	
											final String jwsResult = response.getJwsResult();
											String[] parts = jwsResult.split("\\.");
											// A JWS is header, payload and signature joined by
											// dots, each URL-safe Base64, and only the payload is
											// decoded. Any other shape sends no reply.
											if (parts.length == 3) {
												// new String uses the platform default charset,
												// which is UTF-8 on Android. The decoded payload is
												// later spliced into the reply as is.
												final String safetyNetResponse = new String(Base64.decode(parts[1], Base64.URL_SAFE));
												Log.d(TAG,"SafetyNet - RESPONSE: " + safetyNetResponse);

												// The POST runs on its own thread because this
												// listener runs on the main thread, where Android
												// forbids network access.
												new Thread(new Runnable() {
													public void run() {
														HttpURLConnection conn = null;
														try {
															URL url = new URL(checkAttestationUrl);
															conn = (HttpURLConnection) url.openConnection();
															conn.setRequestMethod("POST");
															conn.setRequestProperty("Content-Type", "application/json");
															conn.setRequestProperty("Accept","application/json");
															conn.setDoOutput(true);
															conn.setDoInput(true);
									
															JSONObject jsonParam = new JSONObject();
															try {
																jsonParam.put("hid", hid);
																jsonParam.put("nonce", nonce);
																jsonParam.put("signedAttestation", jwsResult);
									
															} catch (JSONException e) {
																Log.v(TAG, e.getMessage(), e.getCause());
																listener.onAndroidReply("AndroidSafetynetHandler.attest", false, "{\"error\":" + JSONObject.quote(Arrays.toString(e.getStackTrace())) + "}");
															}
															
															Log.d(TAG,"json: " + jsonParam.toString());
									
															// writeBytes sends only the low 8 bits of each char,
															// so characters outside ASCII in hid or nonce are
															// not sent as UTF-8.
															DataOutputStream os = new DataOutputStream(conn.getOutputStream());
															os.writeBytes(jsonParam.toString());
									
															os.flush();
															os.close();
									
															// getResponseCode sends the request and waits for
															// the status. For a status of 400 or above, the
															// later getInputStream throws, so control reaches
															// the catch and a failure reply is sent.
															Log.d(TAG,"status: " + conn.getResponseCode());
									
															Log.d(TAG,"msg: " + conn.getResponseMessage());
									
															// "\\A" delimits nothing but the start, so the body is
															// one token, its spaces and newlines kept.
															Scanner inStream = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
															StringBuilder resultBuilder = new StringBuilder();
									
									
															// An empty body yields no token and leaves the
															// builder empty.
															while (inStream.hasNext()) {
																resultBuilder.append(inStream.next());
															}
															inStream.close();
															String responseStr = resultBuilder.toString();
									
															Log.d(TAG, "result: " + resultBuilder.toString());

															// Payload and server body are inserted unquoted, so
															// the reply is JSON only if each is JSON text. For
															// example, {"a":1} and {"ok":true} give
															// {"safetyNetResponse":{"a":1},
															// "serverVerifyResponse":{"ok":true}}.
															listener.onAndroidReply("AndroidSafetynetHandler.attest", true, "{\"safetyNetResponse\":" + safetyNetResponse + ", \"serverVerifyResponse\":" + responseStr + "}");

									
															conn.disconnect();
														} catch (Exception e) {
															Log.v(TAG, e.getMessage(), e.getCause());
															listener.onAndroidReply("AndroidSafetynetHandler.attest", false, "{\"error\":" + JSONObject.quote(Arrays.toString(e.getStackTrace())) + "}");
														} finally {
															if (conn != null) {
																conn.disconnect();
															}
														}
									
													}
												}).start();
	
											}
										}
									})
									.addOnFailureListener(new OnFailureListener() {
										@Override
										public void onFailure(Exception e) {
											Log.v(TAG, e.getMessage(), e.getCause());
											// A SafetyNet failure replies with the quoted stack
											// trace, not the exception message.
											listener.onAndroidReply("AndroidSafetynetHandler.attest", false, "{\"error\":" + JSONObject.quote(Arrays.toString(e.getStackTrace())) + "}");
										}
									});
							} catch (Exception e) {
								Log.v(TAG, e.getMessage(), e.getCause());
								listener.onAndroidReply("AndroidSafetynetHandler.attest", false, "{\"error\":" + JSONObject.quote(Arrays.toString(e.getStackTrace())) + "}");
							}
						}
					}).start();
				} else {
					// Any result other than SUCCESS takes this branch, not only an outdated app.
					Log.d(TAG, "Google Play Services app not up to date!");
					listener.onAndroidReply("AndroidSafetynetHandler.attest", false, "{\"error\":\"Google Play Services app not up to date!\"}");
				}
			}
		});
	}
}
