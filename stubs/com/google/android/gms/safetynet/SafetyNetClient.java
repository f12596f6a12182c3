// Stand-in for Google Play services' SafetyNet client (Google's attestation service): attest fails
// without an API key, else answers a JWS header.payload.signature, each part Base64, whose payload
// carries the nonce (Base64), the app's package name and a timestamp.
package com.google.android.gms.safetynet;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

public class SafetyNetClient {
    private final Context context;

    SafetyNetClient(Context context) {
        this.context = context;
    }

    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) {
            return new Task<>(null, new IllegalArgumentException("API key is empty"));
        }
        try {
            String header = encode("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8));
            JSONObject payload = new JSONObject()
                    .put("nonce", encode(nonce))
                    .put("apkPackageName", context.getPackageName())
                    .put("timestampMs", System.currentTimeMillis());
            String body = header + "." + encode(payload.toString().getBytes(StandardCharsets.UTF_8));
            String signature = encode(MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8)));
            return new Task<>(new SafetyNetApi.AttestationResponse(body + "." + signature), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
