/*
 * Connects an ad SDK's two zones, a plain interstitial and a rewarded one, to the game's ad
 * wrappers. init reads the app id and both zone names, resets the ready flags and starts the SDK
 * with a private event listener. The activity's pause, resume and destroy are passed on to the
 * SDK. Cache calls request a load for each zone, and the listener's callbacks set or clear
 * hasInterstitial, hasIncentivized and giveReward and notify the matching wrapper. Show calls act
 * only when that zone's flag is set, and clear it after showing.
 */
package plugin.tpnmediabrix;

import android.os.Bundle;

import br.com.draderex.tpnads.IncentivizedInterstitialWrapper;
import br.com.draderex.tpnads.InterstitialWrapper;
import br.com.draderex.tpnads.TPNAdNetwork;
import br.com.draderex.tpnads.TPNIncentivizedInterstitialNetwork;
import br.com.draderex.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;

import java.util.HashMap;

public class LuaLoader extends TPNAdNetwork
        implements TPNIncentivizedInterstitialNetwork, TPNInterstitialNetwork {
    private InterstitialWrapper interstitialWrapper;
    private IncentivizedInterstitialWrapper incentivizedInterstitialWrapper;
    private String appId;
    private String interstitialZone;
    private String incentivizedZone;
    /**
     * Ready flags per zone: set in onAdReady, and cleared when the ad is shown or reported
     * unavailable.
     */
    private boolean hasInterstitial;
    private boolean hasIncentivized;
    /**
     * Set by a reward confirmation on a non-interstitial zone and used up by the next close of
     * such a zone.
     */
    private boolean giveReward = false;

    @Override
    protected void addWrappers() {
        wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
        wrappers.add(incentivizedInterstitialWrapper = new IncentivizedInterstitialWrapper(this));
    }

    @Override
    public void cacheIncentivizedInterstitial() {
        HashMap<String, String> params = new HashMap<String, String>();
        // This only starts the load; the ready flag is set later by the listener's onAdReady for
        // this zone.
        MediabrixAPI.getInstance().load(TPNEnvironment.getActivity(), incentivizedZone, params);
    }

    @Override
    public void cacheInterstitial(String placement) {
        TPNEnvironment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                MediabrixAPI.getInstance().load(TPNEnvironment.getActivity(), interstitialZone, params);
            }
        });
    }

    @Override
    public boolean hasIncentivizedInterstitialReady() {
        return hasIncentivized;
    }

    @Override
    public boolean hasInterstitialReady(String placement) {
        return hasInterstitial;
    }

    @Override
    protected void init(Bundle bundle) {
        appId = bundle.getString("appId");
        interstitialZone = bundle.getString    ("interstitialZone");
        incentivizedZone = bundle.getString    ("incentivizedZone");

        hasInterstitial = false;
        hasIncentivized = false;

        MediabrixAPI.getInstance().initialize(TPNEnvironment.getActivity(),
                "https://mobile.mediabrix.com/v2/manifest/", appId, new MediaBrixEventListener());

        // The SDK gets a resume right after initialization, as well as from every later onResume.
        MediabrixAPI.getInstance().onResume(TPNEnvironment.getActivity());
    }

    @Override
    public void onDestroy() {
        // The SDK is told first, then the base class handles the lifecycle event; onPause and
        // onResume keep the same order.
        MediabrixAPI.getInstance().onDestroy(TPNEnvironment.getActivity());
        super.onDestroy();
    }

    @Override
    public void onPause() {
        MediabrixAPI.getInstance().onPause(TPNEnvironment.getActivity());
        super.onPause();
    }

    @Override
    public void onResume() {
        MediabrixAPI.getInstance().onResume(TPNEnvironment.getActivity());
        super.onResume();
    }

    @Override
    public void showIncentivizedInterstitial() {
        if (hasIncentivizedInterstitialReady()) {
            MediabrixAPI.getInstance().show(TPNEnvironment.getActivity(), incentivizedZone);

            // The flag is cleared right after the show request, so a second call does nothing
            // until onAdReady fires again for this zone.
            hasIncentivized = false;
        }
    }

    @Override
    public void showInterstitial(String placement) {
        if (hasInterstitialReady(placement)) {
            TPNEnvironment.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MediabrixAPI.getInstance().show(TPNEnvironment.getActivity(), interstitialZone);

                    // Here the flag is cleared inside the UI-thread task, so hasInterstitialReady
                    // still reports true until that task runs.
                    hasInterstitial = false;
                }
            });
        }
    }

    private class MediaBrixEventListener implements IAdEventsListener {

        @Override
        public void onAdClicked(String zone) {
            // Any zone other than interstitialZone is treated as the rewarded one, so only these
            // two zones are told apart; the other callbacks follow the same rule.
            if (zone.equals(interstitialZone)) {
                interstitialWrapper.notifyClicked();
            } else {
                incentivizedInterstitialWrapper.notifyClicked();
            }
        }

        @Override
        public void onAdClosed(String zone) {
            if (zone.equals(interstitialZone)) {
                interstitialWrapper.notifyInterstitialClosed();
            } else {
                // The rewarded close passes true only if onAdRewardConfirmation fired since the
                // last close, and the flag is then reset.
                incentivizedInterstitialWrapper.notifyClosed(giveReward);
                giveReward = false;
            }
        }

        @Override
        public void onAdReady(String zone) {
            if (zone.equals(interstitialZone)) {
                interstitialWrapper.notifyInterstitialLoaded(true);
                hasInterstitial = true;
            } else {
                incentivizedInterstitialWrapper.notifyLoaded(true);
                hasIncentivized = true;
            }
        }

        @Override
        public void onAdRewardConfirmation(String zone) {
            // Confirmations on the interstitial zone are ignored, so a plain interstitial never
            // marks a reward.
            if (!zone.equals(interstitialZone)) {
                giveReward = true;
            }
        }

        @Override
        public void onAdShown(String zone) {
        }

        /**
         * The zone's ready flag is cleared, so a zone that was ready is no longer reported or shown.
         */
        @Override
        public void onAdUnavailable(String zone) {
            if (zone.equals(interstitialZone)) {
                interstitialWrapper.notifyInterstitialInvalidated();
                hasInterstitial = false;
            } else {
                incentivizedInterstitialWrapper.notifyInvalidated();
                hasIncentivized = false;
            }
        }

        @Override
        public void onStarted(String zone) {
        }

    }
}
