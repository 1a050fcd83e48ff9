// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings
// (com.google.firebase.remoteconfig): developer mode is off.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    FirebaseRemoteConfigSettings() {
    }

    public boolean isDeveloperModeEnabled() {
        // Always false here, while Firebase's reports the value set through its builder.
        return false;
    }
}
