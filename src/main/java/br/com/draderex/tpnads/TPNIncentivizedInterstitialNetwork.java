package br.com.draderex.tpnads;

/**
 * A network that shows rewarded interstitials, driven by {@link IncentivizedInterstitialWrapper}.
 */
public interface TPNIncentivizedInterstitialNetwork {
    void cacheIncentivizedInterstitial();

    void showIncentivizedInterstitial();

    boolean hasIncentivizedInterstitialReady();
}
