// Stand-in for MoPub's rewarded video reward (ad services are not rebuilt): whether it was earned.
package com.mopub.common;

public class MoPubReward {
    private final boolean successful;

    public MoPubReward(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    @Override
    public String toString() {
        return successful ? "reward earned" : "no reward";
    }
}
