/*
 * Implements an AdColony ad network for the host, serving one interstitial zone and one rewarded
 * zone. init reads the app id and both zone ids from a Bundle and configures AdColony on the UI
 * thread. The cache calls request an ad, and the listeners store the filled ad with a ready flag
 * and report load, click and close events through the two wrappers. show only plays a stored ad,
 * and a close clears the flag, so each ad must be cached again before the next show.
 */
package plugin.tpnadcolony;

import android.os.Bundle;
import android.util.Log;

import br.com.draderex.tpnads.IncentivizedInterstitialWrapper;
import br.com.draderex.tpnads.InterstitialWrapper;
import br.com.draderex.tpnads.TPNAdNetwork;
import br.com.draderex.tpnads.TPNIncentivizedInterstitialNetwork;
import br.com.draderex.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;

public class LuaLoader extends TPNAdNetwork implements TPNInterstitialNetwork, TPNIncentivizedInterstitialNetwork {

    private String appId;
    private String interstitialZoneID;
    private String rewardedZoneID;

    /**
     * Created in addWrappers and used by the listeners to report events back to the host.
     */
    private InterstitialWrapper interstitialWrapper;
    private IncentivizedInterstitialWrapper incentivizedInterstitialWrapper;

    private AdColonyInterstitial ad;
    /**
     * Set when an interstitial request fills and cleared when that ad closes; hasInterstitialReady
     * returns only this flag.
     */
    private boolean hasAd = false;
    private AdColonyReward rwAdObj;
    private boolean hasRwAd = false;
    private AdColonyInterstitial rwAd;

	@Override
	protected void addWrappers() {
		// Each wrapper goes into the inherited wrappers list and is also kept in a field for the
		// listeners' notifications.
		wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
        wrappers.add(incentivizedInterstitialWrapper = new IncentivizedInterstitialWrapper(this));
	}

	@Override
	public void onCreate() {
	}
    
	@Override
	public void onStart() {
	}
    
    @Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}
    
    @Override
    protected void init(Bundle bundle) {
        appId = bundle.getString("appId");
        interstitialZoneID = bundle.getString("interstitialZoneID");
        rewardedZoneID = bundle.getString("rewardedZoneID");

        TPNEnvironment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The rewarded zone id is passed before the interstitial zone id; both are read
                // from the bundle before this runs.
                AdColony.configure(TPNEnvironment.getActivity(), appId, rewardedZoneID, interstitialZoneID);
            }
        });
    }

    @Override
    public void cacheIncentivizedInterstitial() {
        // The reward listener is set each time before the request. Its onReward reports the
        // rewarded ad as closed, with reward.success() as the outcome.
        AdColony.setRewardListener(new IncentivisedInterstitialListener());
        AdColony.requestInterstitial(rewardedZoneID, new RewardListener());
    }
    
    @Override
    public boolean hasIncentivizedInterstitialReady() {
        return hasRwAd;
    }
    
    @Override
    public void showIncentivizedInterstitial() {
        if (hasIncentivizedInterstitialReady()) {
            rwAd.show();
        }
    }

	@Override
	public void cacheInterstitial(String pos) {
        // pos is ignored, so every position shares the single interstitial zone.
        AdColony.requestInterstitial(interstitialZoneID, new InterstitialListener());
	}

	@Override
	public boolean hasInterstitialReady(String pos) {
		return hasAd;
	}

	@Override
	public void showInterstitial(String pos) {
		if (hasInterstitialReady(pos)) {
            ad.show();
        } else {
            // With no ad ready, the wrapper is told at once that the interstitial closed, so a
            // caller waiting on close still gets the event.
            interstitialWrapper.notifyInterstitialClosed();
        }
	}

    private class IncentivisedInterstitialListener implements AdColonyRewardListener {
        @Override
        public void onReward(AdColonyReward reward) {
            // The rewarded close is reported here rather than in RewardListener.onClosed, which
            // only clears hasRwAd.
            incentivizedInterstitialWrapper.notifyClosed(reward.success());
            rwAdObj = reward;
        }
    }

	private class InterstitialListener extends AdColonyInterstitialListener {
        @Override
        public void onClicked(AdColonyInterstitial adColonyInterstitial) {
            interstitialWrapper.notifyClicked();
        }
        
        @Override
        public void onClosed(AdColonyInterstitial adColonyInterstitial) {
            interstitialWrapper.notifyInterstitialClosed();
            hasAd = false;
        }
        
        @Override
        public void onExpiring(AdColonyInterstitial adColonyInterstitial) {}
        
        @Override
        public void onIAPEvent(AdColonyInterstitial adColonyInterstitial, String s, int i) {}
        
        @Override
        public void onLeftApplication(AdColonyInterstitial adColonyInterstitial) {}
        
        @Override
        public void onOpened(AdColonyInterstitial adColonyInterstitial) {}
        
        @Override
        public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
            ad = adColonyInterstitial;
            hasAd = true;
            interstitialWrapper.notifyInterstitialLoaded(true);
        }
        
        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            // A failed fill leaves hasAd unchanged and reports a load result of false.
            Log.e("AdColony", "Could not get add for zone" + zone.toString());
            interstitialWrapper.notifyInterstitialLoaded(false);
        }
	}

    private class RewardListener extends AdColonyInterstitialListener {
        @Override
        public void onClicked(AdColonyInterstitial rwAd) {
            incentivizedInterstitialWrapper.notifyClicked();
        }
        
        @Override
        public void onClosed(AdColonyInterstitial rwAd) {
            hasRwAd = false;
        }
        
        @Override
        public void onExpiring(AdColonyInterstitial rwAd) {}
        
        @Override
        public void onIAPEvent(AdColonyInterstitial rwAd, String s, int i) {}
        
        @Override
        public void onLeftApplication(AdColonyInterstitial rwAd) {}
        
        @Override
        public void onOpened(AdColonyInterstitial rwAd) {}
        
        @Override
        public void onRequestFilled(AdColonyInterstitial rwAd) {
            // The parameter shadows the field, so the outer instance is named explicitly to store
            // the ad.
            LuaLoader.this.rwAd = rwAd;
            hasRwAd = true;
            incentivizedInterstitialWrapper.notifyLoaded(true);
        }
        
        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            Log.e("AdColony", "Could not get add for zone" + zone.toString());
            incentivizedInterstitialWrapper.notifyLoaded(false);
        }
    }
}
