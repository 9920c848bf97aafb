// Stand-in for Vungle's event listener (ad services are not rebuilt).
package com.vungle.publisher;

public interface EventListener {
    void onAdPlayableChanged(boolean isAdPlayable);

    void onAdUnavailable(String reason);

    void onAdStart();

    void onAdEnd(boolean wasCallToActionClicked);

    void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);
}
