/*
 * Connects the Chartboost SDK to the TPN ad-network wrappers for interstitials, rewarded videos
 * and the more-apps screen. Requests from the framework become Chartboost calls on the UI thread,
 * and the delegate passes SDK callbacks back to the three wrappers that addWrappers creates.
 * Rewarded-video caching and showing, and interstitial caching, go through runAfterInit. That
 * method holds them in a queue until init has started the SDK, then runs them in the order they
 * were added. Two flags carry state across one ad display: giveReward is set by a completed
 * rewarded video, and shouldNotifyVideoEnded is set when a video is about to show. The dismissal
 * callbacks read both flags and then reset them.
 */
package plugin.tpnchartboost;

import android.os.Bundle;

import br.com.draderex.tpnads.IncentivizedInterstitialWrapper;
import br.com.draderex.tpnads.InterstitialWrapper;
import br.com.draderex.tpnads.MoreGamesWrapper;
import br.com.draderex.tpnads.TPNAdNetwork;
import br.com.draderex.tpnads.TPNIncentivizedInterstitialNetwork;
import br.com.draderex.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnads.TPNMoreGamesNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import java.util.ArrayList;

import org.love2d.android.GameActivity;

public class LuaLoader extends TPNAdNetwork implements TPNInterstitialNetwork, TPNIncentivizedInterstitialNetwork,
                                                       TPNMoreGamesNetwork {
    /*
     * Variáveis
     */
    private IncentivizedInterstitialWrapper incentivizedInterstitialWrapper;
    /**
     * Set to true only inside init's UI-thread runnable, after the SDK is started and the delegate
     * is installed. While it is false, runAfterInit queues requests and
     * hasIncentivizedInterstitialReady reports false.
     */
    private boolean initCalled = false;
    private InterstitialWrapper interstitialWrapper;

    private MoreGamesWrapper moreGamesWrapper;
    /**
     * Holds the requests made before init. Its own monitor guards both the queue and the flip of
     * initCalled, and init empties it after replaying it.
     */
    private ArrayList<Runnable> queuedRunnables = new ArrayList<>();

    /**
     * Raised when a rewarded video completes. The next rewarded-video dismissal reports it and
     * lowers it again, so one completion rewards at most one close.
     */
    private boolean giveReward = false;

    /**
     * Pairs the notifyVideoStarted sent from willDisplayVideo with at most one notifyVideoEnded on
     * the next interstitial or rewarded-video dismissal.
     */
    private boolean shouldNotifyVideoEnded = false;


    @Override
    protected void addWrappers() {
        // The wrapper fields are assigned while they are added, because the delegate callbacks
        // reach the wrappers through these fields. They stay null until this method has run.
        this.wrappers.add(this.moreGamesWrapper = new MoreGamesWrapper(this));
        this.wrappers.add(this.interstitialWrapper = new InterstitialWrapper(this));
        this.wrappers.add(this.incentivizedInterstitialWrapper = new IncentivizedInterstitialWrapper(this));
    }


    @Override
    protected void backKeyPressed() {
        Chartboost.onBackPressed();
    }


    @Override
    public void cacheIncentivizedInterstitial() {
        this.runAfterInit(new Runnable() {
            @Override
            public void run() {
                // The location string "RewardedVideo" is the same one used by
                // hasIncentivizedInterstitialReady and showIncentivizedInterstitial, so cache,
                // check and show all refer to one slot.
                Chartboost.cacheRewardedVideo("RewardedVideo");
            }
        });
    }


    @Override
    public void cacheInterstitial(final String screen) {
        this.runAfterInit(new Runnable() {
            @Override
            public void run() {
                // The screen name passed from the caller is used directly as the Chartboost
                // location.
                Chartboost.cacheInterstitial(screen);
            }
        });
    }


    @Override
    public void enableMoreGamesCache() {
        // Posted straight to the UI thread, not queued behind init like the rewarded-video and
        // interstitial caching calls.
        TPNEnvironment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Chartboost.cacheMoreApps("MoreApps");
            }
        });
    }


    @Override
    public boolean hasIncentivizedInterstitialReady() {
        // Returns false before init has run, whatever the SDK would say.
        return this.initCalled && Chartboost.hasRewardedVideo("RewardedVideo");
    }


    @Override
    public boolean hasInterstitialReady(String screen) {
        return Chartboost.hasInterstitial(screen);
    }


    @Override
    protected void init(Bundle params) {
        // Bundle.getString returns null for a missing key, so an absent appId or appSignature
        // reaches startWithAppId as null.
        final String appId = params.getString("appId");
        final String appSig = params.getString("appSignature");

        TPNEnvironment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The SDK is started with the ids before the delegate is set, and onCreate and
                // onStart are called here for the current activity. The lifecycle overrides below
                // forward only later transitions.
                GameActivity activity = TPNEnvironment.getActivity();
                Chartboost.startWithAppId(activity, appId, appSig);
                Chartboost.setDelegate(delegate);
                Chartboost.onCreate(activity);
                Chartboost.onStart(activity);

                // The more-apps screen shows a loading view, and the system UI is left visible
                // while ads display.
                Chartboost.setShouldDisplayLoadingViewForMoreApps(true);
                Chartboost.setShouldHideSystemUI(false);

                // This is set only after the SDK is started and the delegate installed, so from
                // here on runAfterInit stops queueing. The queue's lock keeps a request made
                // meanwhile from another thread out of the loop until it ends.
                synchronized (queuedRunnables) {
                    LuaLoader.this.initCalled = true;

                    // Runs the requests queued before initialization
                    for (Runnable runnable : queuedRunnables) {
                        // The queued runnables run directly on this UI thread while the lock is
                        // held. For example, a cacheInterstitial("Default") made before init runs
                        // here, after the SDK is set up.
                        runnable.run();
                    }
                    queuedRunnables.clear();
                }
            }
        });
    }


    @Override
    public void onCreate() {
        // Each lifecycle override forwards to the matching Chartboost call with the activity that
        // TPNEnvironment currently holds.
        Chartboost.onCreate(TPNEnvironment.getActivity());
    }


    @Override
    public void onDestroy() {
        Chartboost.onDestroy(TPNEnvironment.getActivity());
    }


    @Override
    public void onPause() {
        Chartboost.onPause(TPNEnvironment.getActivity());
    }


    @Override
    public void onResume() {
        Chartboost.onResume(TPNEnvironment.getActivity());
    }


    @Override
    public void onStart() {
        Chartboost.onStart(TPNEnvironment.getActivity());
    }


    @Override
    public void onStop() {
        Chartboost.onStop(TPNEnvironment.getActivity());
    }


    /**
     * The check and the enqueue share the lock that init uses to flip initCalled and drain the
     * queue. So each runnable is either queued before the drain or posted after it, and none falls
     * in between.
     */
    private void runAfterInit(Runnable runnable) {
        synchronized (this.queuedRunnables) {
            if (this.initCalled) {
                TPNEnvironment.runOnUiThread(runnable);
            } else {
                this.queuedRunnables.add(runnable);
            }
        }
    }


    @Override
    public void showIncentivizedInterstitial() {
        this.runAfterInit(new Runnable() {
            @Override
            public void run() {
                Chartboost.showRewardedVideo("RewardedVideo");
            }
        });
    }


    @Override
    public void showInterstitial(final String screen) {
        // Not gated by init. When nothing is cached for the screen, it reports a close at once.
        // Otherwise the close arrives later through didDismissInterstitial, so the wrapper gets a
        // close notification in both cases.
        TPNEnvironment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Chartboost.hasInterstitial(screen)) {
                    Chartboost.showInterstitial(screen);
                } else {
                    LuaLoader.this.interstitialWrapper.notifyInterstitialClosed();
                }
            }
        });
    }


    @Override
    public void showMoreGames() {
        TPNEnvironment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Chartboost.showMoreApps("MoreApps");
            }
        });
    }

    /**
     * Installed on the SDK in init. Its callbacks arrive from the SDK and only touch the wrappers
     * and the two flags.
     */
    private ChartboostDelegate delegate = new ChartboostDelegate() {

        // Interstitial and more-apps display and request are always allowed, for every location.
        @Override
        public boolean shouldDisplayInterstitial(String location) {
            return true;
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {
            return true;
        }

        @Override
        public boolean shouldDisplayMoreApps(String location) {
            return true;
        }

        @Override
        public boolean shouldRequestMoreApps(String location) {
            return true;
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            // A failure reports without a location, unlike didCacheInterstitial, which passes the
            // location on success.
            LuaLoader.this.interstitialWrapper.notifyInterstitialLoaded(false);
        }

        @Override
        public void didDismissInterstitial(String location) {
            // The close is reported before the video end, and the flag is cleared so that a later
            // dismissal without a new video does not report a second end.
            LuaLoader.this.interstitialWrapper.notifyInterstitialClosed();

            if (LuaLoader.this.shouldNotifyVideoEnded) {
                LuaLoader.this.notifyVideoEnded();
            }

            LuaLoader.this.shouldNotifyVideoEnded = false;
        }

        @Override
        public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
            LuaLoader.this.moreGamesWrapper.notifyMoreGamesFailed();
        }

        @Override
        public void didDismissMoreApps(String location) {
            LuaLoader.this.moreGamesWrapper.notifyMoreGamesClosed();
        }

        // Click-recording failures, more-apps caching and display events are received and ignored.
        @Override
        public void didFailToRecordClick(String location, CBError.CBClickError error) {
        }

        @Override
        public void didClickRewardedVideo(String location) {
            LuaLoader.this.incentivizedInterstitialWrapper.notifyClicked();
        }

        @Override
        public void didClickInterstitial(String location) {
            LuaLoader.this.interstitialWrapper.notifyClicked();
        }

        @Override
        public void didCacheInterstitial(String location) {
            LuaLoader.this.interstitialWrapper.notifyInterstitialLoaded(true, location);
        }

        @Override
        public void didCacheMoreApps(String location) {
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            LuaLoader.this.incentivizedInterstitialWrapper.notifyLoaded(true);
        }

        @Override
        public void didDisplayInterstitial(String location) {
        }

        @Override
        public void didDisplayMoreApps(String location) {
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            // The close carries whether the video was completed. The flag is then cleared so that
            // the next video starts unrewarded.
            LuaLoader.this.incentivizedInterstitialWrapper.notifyClosed(LuaLoader.this.giveReward);

            LuaLoader.this.giveReward = false;

            if (LuaLoader.this.shouldNotifyVideoEnded) {
                LuaLoader.this.notifyVideoEnded();
            }

            LuaLoader.this.shouldNotifyVideoEnded = false;
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            LuaLoader.this.incentivizedInterstitialWrapper.notifyLoaded(false);
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            // The reward amount from the SDK is ignored; only the fact of completion is recorded.
            LuaLoader.this.giveReward = true;
        }

        @Override
        public void willDisplayVideo(String location) {
            // A started notification is sent for every video display, and the flag makes the next
            // dismissal of an interstitial or rewarded video report the end.
            LuaLoader.this.notifyVideoStarted();

            LuaLoader.this.shouldNotifyVideoEnded = true;
        }
    };
}
