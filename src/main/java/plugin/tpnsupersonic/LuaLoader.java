package plugin.tpnsupersonic;

import android.os.Bundle;
import android.util.Log;

import br.com.draderex.tpnads.IncentivizedInterstitialWrapper;
import br.com.draderex.tpnads.InterstitialWrapper;
import br.com.draderex.tpnads.TPNAdNetwork;
import br.com.draderex.tpnads.TPNIncentivizedInterstitialNetwork;
import br.com.draderex.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

@SuppressWarnings("unused")
public class LuaLoader extends TPNAdNetwork implements TPNInterstitialNetwork, TPNIncentivizedInterstitialNetwork {

    private String mUserId;
    private String mAppKey;
    private InterstitialWrapper interstitialWrapper;
    private IncentivizedInterstitialWrapper incentivizedInterstitialWrapper;
    private boolean hasReward = false;

    @Override
    protected void addWrappers() {
        wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
        wrappers.add(incentivizedInterstitialWrapper = new IncentivizedInterstitialWrapper(this));
    }

    /**
     * Rewarded videos are loaded by the SDK itself. Availability reaches the wrapper through
     * onRewardedVideoAvailabilityChanged.
     */
    @Override
    public void cacheIncentivizedInterstitial() {
        // Não faz nada
    }

    @Override
    public void cacheInterstitial(String placementId) {
        // placementId is not passed on, because IronSource loads a single interstitial for every
        // placement. The result comes back through onInterstitialAdReady or
        // onInterstitialAdLoadFailed.
        IronSource.loadInterstitial();
    }

    RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener() {
        /**
         * Called after a video has been viewed completely and the user is eligible for reward
         * @param placement - the Placement the user completed a video from.
         */
        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            // This callback reports a rewarded close. onRewardedVideoAdClosed reports a close
            // without a reward only when this one has not fired since the show.
            incentivizedInterstitialWrapper.notifyClosed(true);
            hasReward = true;
        }

        /** The rewarded video ad was failed to show.
         * @param error - the reason why show failed
         */
        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError error) {
            incentivizedInterstitialWrapper.notifyFailed();
        }

        /**
         * Invoked when the Rewarded Video ad view has opened.
         * Your Activity will lose focus. Please avoid performing heavy
         * tasks till the video ad will be closed.
         */
        @Override
        public void onRewardedVideoAdOpened() {
        }

        /**
         * Invoked when the user is about to return to the application after closing
         * the RewardedVideo ad.
         */
        @Override
        public void onRewardedVideoAdClosed() {
            if (!hasReward) {
                incentivizedInterstitialWrapper.notifyClosed(false);
            }
        }

        /**
         * Called after rewarded video availability state changed.
         * @param available - shows the new rewarded video availability state.
         *                     true - available.
         *                     false - unavailable.
         */
        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            incentivizedInterstitialWrapper.notifyAvailabilityChanged(available);
        }

        /**
         * Called when rewarded video starts.
         */
        @Override
        public void onRewardedVideoAdStarted() {
        }

        /**
         * Called when rewarded video ends.
         */
        @Override
        public void onRewardedVideoAdEnded() {
        }
    };

    InterstitialListener mInterstitialListener = new InterstitialListener() {
        /**
         * Invoked when Interstitial Ad is ready to be shown after load function was called.
         */
        @Override
        public void onInterstitialAdReady() {
            interstitialWrapper.notifyInterstitialLoaded(true);
        }

        /**
         * invoked when there is no Interstitial Ad available after calling load function.
         */
        @Override
        public void onInterstitialAdLoadFailed(IronSourceError error) {
            interstitialWrapper.notifyInterstitialLoaded(false);
        }

        /**
         * Invoked when the Interstitial Ad Unit has opened, and user left the application screen.
         * This is the impression indication. 
         */
        @Override
        public void onInterstitialAdOpened() {
        }

        /*
         * Invoked when the Interstitial is Closed.
         * When this method is invoked the Interstitial Loading process is starts over.
         * Meaning the developer doesn't need to call loadInterstitial() again in order to cache a new loaded ad.
         */
        @Override
        public void onInterstitialAdClosed() {
            // The SDK restarts interstitial loading after a close, so loadInterstitial is not
            // called again here.
            interstitialWrapper.notifyInterstitialClosed();
        }

        /**
         * Invoked when the ad failed to show.
         * @param error - An object which represents the reason of showInterstitial failure.
         */
        @Override
        public void onInterstitialAdShowFailed(IronSourceError error) {
            // A failed show is reported as a close, so the interstitial wrapper sees the same end
            // of a show whether it played or not.
            interstitialWrapper.notifyInterstitialClosed();
        }

        /*
         * Invoked when end user clicked on the interstitial ad
         */
        @Override
        public void onInterstitialAdClicked() {
            interstitialWrapper.notifyClicked();
        }

        /**
         * Invoked when the current Interstitial ad Show succeeded.
         */
        @Override
        public void onInterstitialAdShowSucceeded() {
        }
    };

    @Override
    public boolean hasIncentivizedInterstitialReady() {
        Log.d("TPSupersonic", "hasIncentivizedInterstitialReady");
        return IronSource.isRewardedVideoAvailable();
    }

    @Override
    public boolean hasInterstitialReady(String placementId) {
        Log.d("TPSupersonic", "hasInterstitialReady");
        // placementId is ignored, so the answer is the same for every placement.
        return IronSource.isInterstitialReady();
    }

    @Override
    protected void init(Bundle b) {
        // A missing bundle key leaves the field null.
        mUserId = b.getString("userId");
        mAppKey = b.getString("appKey");

        // Listeners and user id are set before init, so events raised while the SDK starts are not
        // lost and the id applies from the first request.
        IronSource.setRewardedVideoListener(mRewardedVideoListener);
        IronSource.setInterstitialListener(mInterstitialListener);
        IronSource.setUserId(mUserId);

        IronSource.init(TPNEnvironment.getActivity(), mAppKey, IronSource.AD_UNIT.OFFERWALL, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO);
        IronSource.init(TPNEnvironment.getActivity(), mAppKey);

        // Checks the SDK integration against the current activity and runs on every init.
        IntegrationHelper.validateIntegration(TPNEnvironment.getActivity());

    }

    @Override
    public void onPause() {
        // IronSource needs the activity pause and resume events to track the ad lifecycle.
        super.onPause();
        IronSource.onPause(TPNEnvironment.getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        IronSource.onResume(TPNEnvironment.getActivity());
    }

    @Override
    public void showIncentivizedInterstitial() {
        if (hasIncentivizedInterstitialReady()) {
            Log.d("TPSupersonic", "showIncentivizedInterstitial");
            // Cleared before each show, so hasReward only reflects a reward from this show.
            hasReward = false;
            IronSource.showRewardedVideo();
        }
    }

    @Override
    public void showInterstitial(String placementId) {
        // When nothing is ready the call does nothing, and no wrapper callback is sent.
        if (hasInterstitialReady(placementId)) {
            Log.d("TPSupersonic", "showInterstitial");
            IronSource.showInterstitial();
        }
   }
}
