// Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo: the last fetch's status code.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    int getLastFetchStatus();
}
