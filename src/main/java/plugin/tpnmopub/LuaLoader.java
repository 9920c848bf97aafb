/*
 * Bridges a generic ad-network interface to the MoPub SDK for banners, interstitials and rewarded
 * videos. init reads ad unit ids from a bundle and, on the UI thread, builds the interstitial and
 * registers the rewarded-video listener; the cache, ready and show methods act only on what init
 * has created. SDK callbacks become calls on the three wrapper objects made in addWrappers, which
 * carry load, click, close and reward outcomes back to the game. Banners are built anew on each
 * showBanner call and laid over the activity's content view, and activity lifecycle hooks are
 * forwarded to MoPub.
 */
package plugin.tpnmopub;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import br.com.draderex.tpnads.BannerWrapper;
import br.com.draderex.tpnads.IncentivizedInterstitialWrapper;
import br.com.draderex.tpnads.InterstitialWrapper;
import br.com.draderex.tpnads.TPNAdNetwork;
import br.com.draderex.tpnads.TPNBannerNetwork;
import br.com.draderex.tpnads.TPNIncentivizedInterstitialNetwork;
import br.com.draderex.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubConversionTracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubView;
import com.naef.jnlua.LuaState;

import java.util.Set;

import org.love2d.android.GameActivity;

/*
 * MOPUB
 */

public class LuaLoader extends TPNAdNetwork implements TPNBannerNetwork, TPNInterstitialNetwork, TPNIncentivizedInterstitialNetwork {
	// Banner
	private MoPubView banner_view;
	/**
	 * Full-screen overlay that holds the banner view; hideBanner detaches it from its parent and
	 * clears it, so null means no banner is on screen.
	 */
	private RelativeLayout banner_layout;

	/**
	 * Receives banner load and click outcomes; it is set in addWrappers, so that must run before
	 * any banner listener fires.
	 */
	private BannerWrapper bannerWrapper;

	private boolean autoRefreshEnabled;

	// Interstitial
	private MoPubInterstitial interstitial;

	/**
	 * Interstitial ad unit id from the bundle; its presence is what lets init set up anything at
	 * all, rewarded video included.
	 */
	private String interstitialToken;

	/**
	 * Gets interstitial load, click and close outcomes, including a close reported straight away
	 * when showInterstitial finds nothing ready.
	 */
	private InterstitialWrapper interstitialWrapper;

	// incentivizedInterstitial
	private IncentivizedInterstitialWrapper incentivizedInterstitialWrapper;

	/**
	 * Built in init only when a rewarded id is given; across one video it sets, reads and resets
	 * giveReward through start, completion and close.
	 */
	private MoPubRewardedVideoListener rewardedVideoListener;

	/**
	 * Stays null when the bundle has no incentivizedInterstitialId, and rewarded video is then
	 * never initialized.
	 */
	private String incentivizedInterstitialToken = null;
	/**
	 * Set last in init's UI task, after the SDK and the listener are in place; until then the
	 * rewarded cache, ready and show methods do nothing.
	 */
	private boolean incentivizedInterstitialInitialized = false;

	private boolean giveReward = false; // controls reward on video ending.

	/**
	 * Each wrapper is also kept in its own field so SDK callbacks can reach it directly.
	 */
	@Override
	protected void addWrappers() {
		// add ad wrappers
		wrappers.add(bannerWrapper = new BannerWrapper(this));
		wrappers.add(interstitialWrapper = new InterstitialWrapper(this));

		wrappers.add(incentivizedInterstitialWrapper = new IncentivizedInterstitialWrapper(this));
	}

	/**
	 * Loads against the rewarded id; unlike the interstitial calls, it is not posted to the UI
	 * thread.
	 */
	@Override
	public void cacheIncentivizedInterstitial() {
		if (incentivizedInterstitialInitialized) {
			MoPub.loadRewardedVideo(incentivizedInterstitialToken);
		}
	}

	@Override
	public void cacheInterstitial(final String placement) {
		// The interstitial is created on the UI thread, so loading is posted there too. There is
		// none to load without an interstitialId, after onDestroy or before init's UI task.
		TPNEnvironment.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (interstitial != null) {
					interstitial.load();
				}
			}
		});
	}

	/**
	 * Returns false without asking the SDK until init's UI task has set up rewarded video.
	 */
	@Override
	public boolean hasIncentivizedInterstitialReady() {
		if (incentivizedInterstitialInitialized) {
			return MoPub.hasRewardedVideo(incentivizedInterstitialToken);
		}

		return false;
	}

	/**
	 * Read from the calling thread against the field that the UI task sets; false before init's
	 * task runs and after onDestroy.
	 */
	@Override
	public boolean hasInterstitialReady(String placement) {
		return interstitial != null && interstitial.isReady();
	}

	/**
	 * Posted to the UI thread because it touches views; each step is guarded, so calling it with
	 * no banner shown does nothing.
	 */
	@Override
	public void hideBanner() {
		TPNEnvironment.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (banner_layout != null) {
					((ViewGroup) banner_layout.getParent()).removeView(banner_layout);
					// Clearing the field marks that no banner is on screen, so a second call skips
					// the removal.
					banner_layout = null;
				}
				// onDestroy may have destroyed the view already.
				if (banner_view != null) {
					banner_view.destroy();
					banner_view = null;
				}
			}
		});
	}

	/**
	 * Without an interstitialId the whole method does nothing, even if an
	 * incentivizedInterstitialId is present.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void init(Bundle bundle) {
		if (bundle.containsKey("interstitialId")) {
			interstitialToken = bundle.getString("interstitialId");

			if (bundle.containsKey("incentivizedInterstitialId")) {
				incentivizedInterstitialToken = bundle.getString("incentivizedInterstitialId");
			}

			// The SDK objects are built on the UI thread; until this task runs, interstitial is
			// null and the rewarded flag is false.
			TPNEnvironment.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GameActivity activity = TPNEnvironment.getActivity();

					// Interstital
					interstitial = new MoPubInterstitial(activity, interstitialToken);
					interstitial
							.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
								@Override
								public void onInterstitialClicked(
										MoPubInterstitial ad) {
									interstitialWrapper.notifyClicked();
								}

								@Override
								public void onInterstitialDismissed(
										MoPubInterstitial ad) {
									interstitialWrapper.notifyInterstitialClosed();
								}

								@Override
								public void onInterstitialFailed(
										MoPubInterstitial ad,
										MoPubErrorCode errorCode) {
									// A failed load is reported as not loaded, so the game can
									// stop waiting for this interstitial.
									interstitialWrapper.notifyInterstitialLoaded(false);
									Log.d("draderex", "onInterstitialFailed -- MoPubInterstitial: " + ad.toString() + " MoPubErrorCode: " + errorCode.toString());
								}

								@Override
								public void onInterstitialLoaded(
										MoPubInterstitial ad) {
									interstitialWrapper.notifyInterstitialLoaded(true);
								}

								@Override
								public void onInterstitialShown(
										MoPubInterstitial ad) {
								}

							});

					// Rewarded video is set up only when the bundle gave an id for it.
					if (incentivizedInterstitialToken != null) {
						MoPub.initializeRewardedVideo(activity);
						MoPub.onCreate(activity);

						rewardedVideoListener = new MoPubRewardedVideoListener() {
							@Override
							public void onRewardedVideoClosed(@NonNull String adUnitId) {
								Log.d("Corona", "LuaLoader - onRewardedVideoClosed");
								// notifyVideoEnded runs before the wrapper hears of the close; the
								// reward decided during playback is passed on and then reset, so
								// the next video starts without one.
								notifyVideoEnded();
								incentivizedInterstitialWrapper.notifyClosed(giveReward);
								giveReward = false;
							}

							@Override
							public void onRewardedVideoCompleted(@NonNull Set<String> adUnitId, @NonNull MoPubReward reward) {
								Log.d("Corona", "LuaLoader - onRewardedVideoCompleted " + reward);
								// Only a successful reward makes the later close pass true; an
								// unsuccessful one leaves it false.
								giveReward = reward.isSuccessful();
							}

							@Override
							public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
								Log.d("Corona", "LuaLoader - onRewardedVideoLoadFailure " + errorCode);
								incentivizedInterstitialWrapper.notifyLoaded(false);
							}

							@Override
							public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
								Log.d("Corona", "LuaLoader - onRewardedVideoLoadSuccess");
								incentivizedInterstitialWrapper.notifyLoaded(true);
							}

							@Override
							public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
								Log.d("Corona", "LuaLoader - onRewardedVideoPlaybackError " + errorCode);
								// A playback error withdraws any reward, so the following close
								// reports false.
								giveReward = false;
							}

							@Override
							public void onRewardedVideoStarted(@NonNull String adUnitId) {
								Log.d("Corona", "LuaLoader - onRewardedVideoStarted");
								// Clearing here keeps a reward left from an earlier video out of
								// this one.
								giveReward = false;
								notifyVideoStarted();
							}
						};
						MoPub.setRewardedVideoListener(rewardedVideoListener);
						incentivizedInterstitialInitialized = true;
					}

					// The app open is reported each time init's UI task runs.
					MoPubConversionTracker conversionTracker = new MoPubConversionTracker();
					conversionTracker.reportAppOpen(activity);
				}
			});
		}
	}

	/**
	 * Each lifecycle hook passes the current activity to the matching MoPub call.
	 */
	@Override
	public void onCreate() {
		MoPub.onCreate(TPNEnvironment.getActivity());
	}

	/**
	 * Nulling the interstitial and banner view makes later cache, ready, show and hide calls skip
	 * them.
	 */
	@Override
	public void onDestroy() {
		if (interstitial != null) {
			interstitial.destroy();
			interstitial = null;
		}

		if (banner_view != null) {
			banner_view.destroy();
			banner_view = null;
		}

		MoPub.onDestroy(TPNEnvironment.getActivity());
	}

	@Override
	public void onPause() {
		MoPub.onPause(TPNEnvironment.getActivity());
	}

	@Override
	public void onResume() {
		MoPub.onResume(TPNEnvironment.getActivity());
	}

	@Override
	public void onStart() {
		MoPub.onStart(TPNEnvironment.getActivity());
	}

	@Override
	public void onStop() {
		MoPub.onStop(TPNEnvironment.getActivity());
	}

	@Override
	public void setAutorefresh(boolean enabled) {
		autoRefreshEnabled = enabled;
	}

	/**
	 * Reads x, y, ad unit id and autorefresh from Lua stack slots 1 to 4; a missing or wrongly
	 * typed argument raises a Lua error before anything is posted.
	 */
	@Override
	public void showBanner(LuaState L) {
		int x = L.checkInteger(1);
		int y = L.checkInteger(2);
		String bannerId = L.checkString(3);
		boolean autorefresh = L.checkBoolean(4);

		TPNEnvironment.runOnUiThread(new ShowBannerPoster(x, y, bannerId, autorefresh));
	}

	/**
	 * Carries showBanner's arguments to the UI thread, where it replaces any banner and builds the
	 * new one.
	 */
	private class ShowBannerPoster implements Runnable {
		private int x, y;
		private String id;
		private boolean autorefresh;
		ViewGroup coronaView;
		int width, height;

		private ShowBannerPoster(int x, int y, String id, boolean autorefresh) {
			this.x = x;
			this.y = y;
			this.id = id;
			this.autorefresh = autorefresh;
		}

		@Override
		public void run() {
			// A banner already shown is replaced.
			hideBanner();
			GameActivity activity = TPNEnvironment.getActivity();
			coronaView = activity.getContentView();
			// Size converts BANNER_AD_WIDTH and BANNER_AD_HEIGHT from density-independent units to
			// pixels, truncating; for example, 50 at density 2.75 gives 137.5, stored as 137.
			float density = activity.getResources().getDisplayMetrics().density;
			width = (int) (BANNER_AD_WIDTH * density);
			height = (int) (BANNER_AD_HEIGHT * density);

			banner_view = new MoPubView(activity);
			banner_view.setAdUnitId(id);
			banner_view.setAutorefreshEnabled(autorefresh);
			banner_view.setBannerAdListener(new MoPubView.BannerAdListener() {
				@Override
				public void onBannerLoaded(MoPubView banner) {
					bannerWrapper.notifyBannerLoaded(true);
				}

				@Override
				public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
					Log.d("draderex", "onBannerFailed -- MoPubErrorCode: " + errorCode);
					bannerWrapper.notifyBannerLoaded(false);
				}

				@Override
				public void onBannerClicked(MoPubView banner) {
					bannerWrapper.notifyClicked();
				}
			});

			// The banner sits at x, y in a layout laid over the whole engine layout.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			// x and y become pixel margins with no density scaling, so they are taken as screen
			// pixels.
			params.leftMargin = x;
			params.topMargin = y;
			banner_layout = new RelativeLayout(activity);
			banner_layout.addView(banner_view, params);
			coronaView.addView(banner_layout, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			// Loading starts once the view is attached; the listener then reports the outcome to
			// bannerWrapper.
			banner_view.loadAd();
		}
	}

	/**
	 * Does nothing before rewarded video is set up, so no close or reward event follows in that
	 * case.
	 */
	@Override
	public void showIncentivizedInterstitial() {
		if (incentivizedInterstitialInitialized) {
			MoPub.showRewardedVideo(incentivizedInterstitialToken);
		}
	}

	@Override
	public void showInterstitial(final String placement) {
		TPNEnvironment.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (interstitial != null && interstitial.isReady()) {
					interstitial.show();
				} else {
					// With nothing ready, a close is reported at once, so the game's flow goes on
					// as if the ad had been shown and dismissed.
					interstitialWrapper.notifyInterstitialClosed();
				}
			}
		});
	}
}
