// Stand-in for Vungle's ad configuration (ad services are not rebuilt): whether the ad is
// incentivized.
package com.vungle.publisher;

public class AdConfig {
    private boolean incentivized;

    public void setIncentivized(boolean incentivized) {
        this.incentivized = incentivized;
    }

    @Override
    public String toString() {
        return incentivized ? "incentivized" : "not incentivized";
    }
}
