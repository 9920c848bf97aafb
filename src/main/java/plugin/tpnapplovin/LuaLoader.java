/*
 * Drives AppLovin banners, interstitials and rewarded (incentivized) interstitials for the TPN ad
 * framework. init must run first, because it sets up the SDK, the activity and the incentivized
 * object that the other methods rely on. A loaded interstitial is kept in cachedInterstitial until
 * its dialog is hidden. hasOffer tracks whether a rewarded ad has been preloaded. During a
 * rewarded show, reward callbacks set shouldGiveReward, and the display listener passes that value
 * on when the ad is hidden.
 */
package plugin.tpnapplovin;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import br.com.draderex.tpnads.BannerWrapper;
import br.com.draderex.tpnads.IncentivizedInterstitialWrapper;
import br.com.draderex.tpnads.InterstitialWrapper;
import br.com.draderex.tpnads.TPNAdNetwork;
import br.com.draderex.tpnads.TPNBannerNetwork;
import br.com.draderex.tpnads.TPNIncentivizedInterstitialNetwork;
import br.com.draderex.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.naef.jnlua.LuaState;

import java.util.Map;

public class LuaLoader extends TPNAdNetwork implements TPNBannerNetwork, TPNInterstitialNetwork, TPNIncentivizedInterstitialNetwork {
	private AppLovinIncentivizedInterstitial incentivized;
	private Activity app;
	private AppLovinSdk sdk;
	private RelativeLayout bannerLayout;
	private BannerWrapper bannerWrapper;
	private AppLovinAdView bannerView;
	private InterstitialWrapper interstitialWrapper;
	/**
	 * Holds the last received interstitial; non-null means ready, and it is cleared when the shown
	 * ad is hidden.
	 */
	private AppLovinAd cachedInterstitial;
	private IncentivizedInterstitialWrapper incentivizedInterstitialWrapper;
	/**
	 * True after a successful rewarded preload; false after a failed one or once a show starts.
	 */
	private boolean hasOffer = false;
	/**
	 * Reset to false at each rewarded show; only a verified reward sets it true.
	 */
	public boolean shouldGiveReward;
	private AppLovinInterstitialAdDialog interstitialDialog;
	
	@Override
	protected void addWrappers() {
		wrappers.add(bannerWrapper = new BannerWrapper(this));
		wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
		wrappers.add(incentivizedInterstitialWrapper = new IncentivizedInterstitialWrapper(this));
	}

	@Override
	public void cacheIncentivizedInterstitial() {
	    // Requires init to have created incentivized; the result lands in
	    // IncentivizedVideoLoadListener.
	    incentivized.preload(new IncentivizedVideoLoadListener());
	}
	private class BannerLoadListener implements AppLovinAdLoadListener
	{

	    
	    public void adReceived(AppLovinAd ad) {
	        bannerWrapper.notifyBannerLoaded(true);
	    }

	    
	    public void failedToReceiveAd(int errorCode) {
	        bannerWrapper.notifyBannerLoaded(false);
	        
	    }
	    
	}
	@Override
	public void cacheInterstitial(final String screenName) {
		// Each call requests a new ad. A success replaces cachedInterstitial, while a failure
		// leaves any earlier cached ad in place.
		sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener()
		{

			
			public void adReceived(AppLovinAd ad) {
				cachedInterstitial = ad;
				interstitialWrapper.notifyInterstitialLoaded(true, null);
			}

			
			public void failedToReceiveAd(int errorCode) {
				interstitialWrapper.notifyInterstitialLoaded(false, null);
				
			}
			
		});
		
	}
	private class IncentivizedVideoLoadListener implements AppLovinAdLoadListener
	{

		
		public void adReceived(AppLovinAd ad) {
			hasOffer = true;
			incentivizedInterstitialWrapper.notifyLoaded(true);
		}

		
		public void failedToReceiveAd(int errorCode) {
			hasOffer = false;
			incentivizedInterstitialWrapper.notifyLoaded(false);
		}
		
	}
	@Override
	public boolean hasIncentivizedInterstitialReady() {
		return hasOffer;
	}
	/**
	 * Of the five outcomes, only userRewardVerified grants the reward; decline, over quota,
	 * rejection and failed validation all clear it.
	 */
	private class AdRewardListener implements AppLovinAdRewardListener
	{

		@Override
		public void userDeclinedToViewAd(AppLovinAd ad) {
			shouldGiveReward = false;
		}

		@Override
		public void userOverQuota(AppLovinAd ad, Map response) {
			shouldGiveReward = false;
		}

		@Override
		public void userRewardRejected(AppLovinAd ad, Map response) {
			shouldGiveReward = false;
		}

		@Override
		public void userRewardVerified(AppLovinAd ad, Map response) {
			shouldGiveReward = true;
		}

		@Override
		public void validationRequestFailed(AppLovinAd ad, int responseCode) {
			shouldGiveReward = false;
		}
		
	}
	private class IncentivizedAdDisplayListener implements AppLovinAdDisplayListener
	{

		@Override
		public void adDisplayed(AppLovinAd ad) {
		}

		@Override
		public void adHidden(AppLovinAd ad) {
			// Reports whatever shouldGiveReward holds at the moment the ad is hidden.
			incentivizedInterstitialWrapper.notifyClosed(shouldGiveReward);
		}
		
	}
	@Override
	public boolean hasInterstitialReady(String screenName) {
		return cachedInterstitial != null;
	}
	private class ShowBannerPoster implements Runnable
	{
		private int x,y;
		public ShowBannerPoster(int x,int y)
		{
			this.x=x;
			this.y=y;
		}
		
		@Override
		public void run() {
			// A banner already shown is replaced by the new one.
			removeBanner();
			// Always the standard banner size, built with the activity stored by init.
			bannerView=new AppLovinAdView(sdk,AppLovinAdSize.BANNER,app);
			bannerView.setAdLoadListener(new BannerLoadListener());
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin=x;
			params.topMargin=y;
			bannerLayout=new RelativeLayout(app);
			bannerLayout.addView(bannerView,params);
			// A full-screen overlay whose margins, taken from showBanner's x and y, position the
			// banner as pixel offsets from the top-left corner.
			TPNEnvironment.getActivity().getContentView().addView(bannerLayout,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
			bannerView.loadNextAd();
		}
		
	}
	private void removeBanner()
	{
		// No-op when nothing is shown; callers post it to the UI thread because it changes the
		// view tree.
		if(bannerLayout!=null)
		{
			TPNEnvironment.getActivity().getContentView().removeView(bannerLayout);
			bannerLayout=null;
			bannerView=null;
		}
	}
	private class InterstitialShowListener implements AppLovinAdDisplayListener
	{

		
		public void adDisplayed(AppLovinAd ad) {
			
		}

		
		public void adHidden(AppLovinAd ad) {
			interstitialWrapper.notifyInterstitialClosed();
			// Cleared after the close notice, so hasInterstitialReady stays false until
			// cacheInterstitial receives another ad.
			cachedInterstitial = null;
		}
		
	}
	@Override
	public void hideBanner() {
		TPNEnvironment.getActivity().runOnUiThread(new Runnable()
		{

			@Override
			public void run() {
				removeBanner();
			}
			
		});
		
	}
	private class InterstitialLoadListener implements AppLovinAdLoadListener
	{

		
		public void adReceived(AppLovinAd ad) {
			interstitialWrapper.notifyInterstitialLoaded(true);
			
		}

		
		public void failedToReceiveAd(int errorCode) {
			interstitialWrapper.notifyInterstitialLoaded(false);
		}
		
	}
	@Override
	public void showIncentivizedInterstitial() {
		if(hasOffer)
		{
			// Both flags are reset before showing, so a reward from an earlier ad cannot carry
			// over and another show needs a new preload. With no offer, nothing happens and no
			// callback is sent.
			shouldGiveReward = false;
			hasOffer =false;
			incentivized.show(app, new AdRewardListener(), new VideoPlaybackListener(), new IncentivizedAdDisplayListener());
		}
		
	}
	@Override
	public void showInterstitial(final String screenName) {
		TPNEnvironment.getActivity().runOnUiThread(new Runnable()
		{

			@Override
			public void run() {
				if(hasInterstitialReady(screenName))
				{
					// A new dialog is made for each show and renders the already received
					// cachedInterstitial.
					interstitialDialog =AppLovinInterstitialAd.create(sdk,app);
					interstitialDialog.setAdLoadListener(new InterstitialLoadListener());
					interstitialDialog.setAdDisplayListener(new InterstitialShowListener());
					interstitialDialog.setAdVideoPlaybackListener(new VideoPlaybackListener());
					interstitialDialog.showAndRender(cachedInterstitial);
				}
				else
				{
					// Nothing cached: a close is reported at once so callers waiting for it still
					// get one.
					interstitialWrapper.notifyInterstitialClosed();
				}
				
			}
			
		});

	}
	private class VideoPlaybackListener implements AppLovinAdVideoPlaybackListener
	{

		
		public void videoPlaybackBegan(AppLovinAd ad) {
			notifyVideoStarted();
		}

		
		/**
		 * percentViewed and fullyWatched are not used; only the start and end of playback are
		 * forwarded.
		 */
		public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
			notifyVideoEnded();
		}
		
	}
	@Override
	public void setAutorefresh(boolean autorefresh) {


	}
	@Override
	public void showBanner(LuaState luaState) {
		// Both coordinates are required Lua integers; checkInteger raises a Lua error otherwise.
		int x = luaState.checkInteger(1);
		int y = luaState.checkInteger(2);
		TPNEnvironment.getActivity().runOnUiThread(new ShowBannerPoster(x,y));
		
	}
	@Override
	protected void init(Bundle params) {
		// params is unused; the SDK is initialized before its instance is fetched.
		app = TPNEnvironment.getActivity();
		AppLovinSdk.initializeSdk(app);
		sdk = AppLovinSdk.getInstance(app);
		incentivized = AppLovinIncentivizedInterstitial.create(app);
	}

}
