package br.com.draderex.tpnads;

/**
 * A network that shows interstitials, driven by {@link InterstitialWrapper}.
 */
public interface TPNInterstitialNetwork {
    void showInterstitial(String screen);

    void cacheInterstitial(String screen);

    boolean hasInterstitialReady(String screen);
}
