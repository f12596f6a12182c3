// Stand-in for Firebase's app registry (Firebase is not served): one app per name, made when first
// asked for.
package com.google.firebase;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static final Map<String, FirebaseApp> APPS = new HashMap<>();

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp getInstance(String name) {
        return APPS.computeIfAbsent(name, key -> new FirebaseApp());
    }
}
