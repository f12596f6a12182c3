// Stand-in for Firebase Auth's email-link settings. No mail leaves this machine, so the stand-in
// has no use for them.
package com.google.firebase.auth;

public class ActionCodeSettings {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setDynamicLinkDomain(String dynamicLinkDomain) {
            return this;
        }

        public Builder setUrl(String url) {
            return this;
        }

        public Builder setHandleCodeInApp(boolean handleCodeInApp) {
            return this;
        }

        public Builder setIOSBundleId(String iOSBundleId) {
            return this;
        }

        public Builder setAndroidPackageName(String packageName, boolean installIfNotAvailable, String minimumVersion) {
            return this;
        }

        public ActionCodeSettings build() {
            return new ActionCodeSettings();
        }
    }
}
