// Stand-in for MediaBrix's ad event listener (ad services are not rebuilt): each event names its
// zone.
package com.mediabrix.android.api;

public interface IAdEventsListener {
    void onAdClicked(String zone);

    void onAdClosed(String zone);

    void onAdReady(String zone);

    void onAdRewardConfirmation(String zone);

    void onAdShown(String zone);

    void onAdUnavailable(String zone);

    void onStarted(String zone);
}
