/*
 * Adapts Vungle's single shared ad player to both the interstitial and the incentivized wrappers,
 * so every availability check for either format asks the same isAdPlayable question. The show
 * methods set two flags before calling playAd, and the private event listener reads those flags to
 * send close, click and reward events to the right wrapper. Player setup and listener registration
 * are posted to the UI thread from init.
 */
package plugin.tpnvungle;

import android.os.Bundle;

import br.com.draderex.tpnads.IncentivizedInterstitialWrapper;
import br.com.draderex.tpnads.InterstitialWrapper;
import br.com.draderex.tpnads.TPNAdNetwork;
import br.com.draderex.tpnads.TPNIncentivizedInterstitialNetwork;
import br.com.draderex.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

@SuppressWarnings("unused")
public class LuaLoader extends TPNAdNetwork implements TPNInterstitialNetwork, TPNIncentivizedInterstitialNetwork {
    private InterstitialWrapper interstitialWrapper;
    private IncentivizedInterstitialWrapper incentivizedInterstitialWrapper;

    /**
     * Obtained once when the loader is built; every method and the listener use this same player.
     */
    private VunglePub vg = VunglePub.getInstance();
    /**
     * True after an incentivized show and false after an interstitial show; onAdEnd uses it to
     * pick the wrapper that gets close and click events.
     */
    private boolean shownIncentivized = false;
    /**
     * Set only by the incentivized show and cleared by onVideoView, so a rewarded close is sent at
     * most once for each incentivized show.
     */
    private boolean giveReward = false;

    @Override
    protected void addWrappers() {
        wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
        wrappers.add(incentivizedInterstitialWrapper = new IncentivizedInterstitialWrapper(this));
    }

    @Override
    public void cacheIncentivizedInterstitial() {
        // Apenas informa a disponibilidade atual
        incentivizedInterstitialWrapper.notifyLoaded(vg.isAdPlayable());
    }

    @Override
    public void cacheInterstitial(String placementId) {
        // Apenas informa a disponibilidade atual
        interstitialWrapper.notifyInterstitialLoaded(vg.isAdPlayable());
    }

    @Override
    public boolean hasIncentivizedInterstitialReady() {
        return vg.isAdPlayable();
    }

    @Override
    public boolean hasInterstitialReady(String placementId) {
        return vg.isAdPlayable();
    }

    @Override
    protected void init(Bundle b) {
        final String appId = b.getString("appId");

        // appId is final so the runnable can capture it; the listener is attached only after the
        // player is initialised inside the same runnable.
        TPNEnvironment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vg.init(TPNEnvironment.getActivity(), appId);
                vg.setEventListeners(new VungleEventListener());
            }
        });
    }

    @Override
    public void onCreate() {}

    @Override
    public void onStart() {}

    @Override
    public void onResume() {
        vg.onResume();
    }

    @Override
    public void onPause() {
        vg.onPause();
    }

    @Override
    public void onStop() {}

    @Override
    public void showIncentivizedInterstitial() {
        if (vg.isAdPlayable()) {
            AdConfig config = new AdConfig();
            config.setIncentivized(true);

            // Both flags must be set before playAd because the listener callbacks read them while
            // the ad plays.
            shownIncentivized = true;
            giveReward = true;
            vg.playAd(config);
        }
    }

    @Override
    public void showInterstitial(String placementId) {
        if (vg.isAdPlayable()){
            shownIncentivized = false;
            vg.playAd();
        }
        else {
            // With nothing playable, the interstitial reports closed at once so the caller sees
            // the show end instead of waiting for events that will not come.
            interstitialWrapper.notifyInterstitialClosed();
        }
    }

    private class VungleEventListener implements EventListener {

        /**
         * Called when the ad playability changes
         */
        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {
            // Only the incentivized wrapper takes availability updates. Losing playability
            // invalidates both wrappers because they share one ad.
            incentivizedInterstitialWrapper.notifyAvailabilityChanged(isAdPlayable);

            if (!isAdPlayable){
                interstitialWrapper.notifyInterstitialInvalidated();
                incentivizedInterstitialWrapper.notifyInvalidated();
            }
        }

        @Override
        public void onAdUnavailable(String imReason) {}

        @Override
        public void onAdStart() {
            notifyVideoStarted();
        }

        @Override
        public void onAdEnd(boolean wasCallToActionClicked) {
            // An interstitial gets its close here, then its click if the call to action was
            // tapped. An incentivized ad gets only the click here; its close comes from
            // onVideoView with the completion flag.
            if (!shownIncentivized){
                interstitialWrapper.notifyInterstitialClosed();

                if (wasCallToActionClicked)
                    interstitialWrapper.notifyClicked();

            }
            else if (wasCallToActionClicked)
                incentivizedInterstitialWrapper.notifyClicked();

            notifyVideoEnded();
        }

        /**
         * Optional Callback
         *
         * Provides access to viewing information, supplied after each completed ad.  Use
         * 'isCompletedView' boolean as a sign to determine whether or not the user
         * watched the ad completely or not.
         */
        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis,
                                int videoDurationMillis) {
            // Example: an incentivized show sets giveReward, then onVideoView(true, ...) sends
            // notifyClosed(true) and clears the flag. A later view without a new incentivized show
            // sends nothing.
            if (giveReward)
                incentivizedInterstitialWrapper.notifyClosed(isCompletedView);

            giveReward = false;
        }
    }
}
