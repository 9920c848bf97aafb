/*
 * Connects an interstitial ad SDK to the game's ad framework through banner and interstitial
 * wrappers, which carry load and close results back to the game. init reads the app and placement
 * ids, then on the UI thread starts the SDK and creates one interstitial with this object as its
 * listener. cacheInterstitial asks that interstitial to load, and the SDK callbacks set or clear
 * interstitialReady and notify the wrapper. showInterstitial shows only when that flag is set and
 * otherwise reports a close. The banner calls only log.
 */
package plugin.tpninmobi;

import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import br.com.draderex.tpnads.BannerWrapper;
import br.com.draderex.tpnads.InterstitialWrapper;
import br.com.draderex.tpnads.TPNAdNetwork;
import br.com.draderex.tpnads.TPNBannerNetwork;
import br.com.draderex.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;
import com.naef.jnlua.LuaState;

import java.util.Map;

public class LuaLoader extends TPNAdNetwork implements TPNBannerNetwork, TPNInterstitialNetwork,
        InMobiInterstitial.InterstitialAdListener2 {

    private BannerWrapper bannerWrapper;
    private InterstitialWrapper interstitialWrapper;

    /**
     * True from a successful load until the ad is dismissed, fails to display or fails a later
     * load; hasInterstitialReady and showInterstitial both check it.
     */
    private boolean interstitialReady = false;
    private long placementId;
    /**
     * Stays null until the UI-thread task in init runs, and stays null for good when no appId was
     * configured.
     */
    private InMobiInterstitial interstitial;
    private RelativeLayout bannerLayout;
    private boolean autorefreshEnabled;

    @Override
    protected void addWrappers() {
        //Banner ads functionality
        wrappers.add(bannerWrapper = new BannerWrapper(this));

        //Interstitial ads functionality
        wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
    }

    @Override
    public void cacheInterstitial(String placement) {
        // With no interstitial object yet, the wrapper is told at once that loading failed,
        // instead of waiting for a callback.
        if (interstitial != null) {
            interstitial.load();
        }
        else {
            interstitialWrapper.notifyInterstitialLoaded(false);
        }
    }

    @Override
    public boolean hasInterstitialReady(String placement) {
        return (interstitial != null && interstitialReady);
    }

    @Override
    public void hideBanner() {
        Log.i("TP-InMobi", "hideBanner function not yet implemented");
    }

    @Override
    protected void init(Bundle bundle) {
        final String appId = bundle.getString("appId");
        // Long.parseLong throws NumberFormatException when placementId is absent or not a decimal
        // number, so init stops before the SDK is started.
        placementId = Long.parseLong(bundle.getString("placementId"));

        if (appId != null) {
            // Setup is posted to the UI thread, so init returns before interstitial exists, and
            // calls arriving in between see null.
            TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
                                                           @Override
                                                           public void run() {
                                                               InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
                                                               InMobiSdk.init(TPNEnvironment.getActivity(), appId);
                                                               interstitial = new InMobiInterstitial(TPNEnvironment.getActivity(),
                                                                       placementId, LuaLoader.this);
                                                           }
                                                       }
            );
        }
    }

    @Override
    public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
        // Dismissal uses up the loaded ad, so cacheInterstitial must succeed again before the next
        // show.
        interstitialWrapper.notifyInterstitialClosed();
        interstitialReady = false;
    }

    @Override
    public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
        Log.e("TP-Inmobi", "Failed to display interstitial");
        // A display failure sends the same close notice as a dismissal and leaves the ad no longer
        // counted as ready.
        interstitialWrapper.notifyInterstitialClosed();
        interstitialReady = false;
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {

    }

    @Override
    public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {

    }

    @Override
    public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
        Log.e("TP-Inmobi", "Failed to load interstitial: " + inMobiAdRequestStatus);
        interstitialWrapper.notifyInterstitialLoaded(false, null);
        interstitialReady = false;
    }

    @Override
    public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
        // The flag is set before the game hears of the load, so it can show the ad at once.
        interstitialReady = true;
        interstitialWrapper.notifyInterstitialLoaded(true, null);
    }

    @Override
    public void onAdReceived(InMobiInterstitial inMobiInterstitial) {

    }

    @Override
    public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {

    }

    @Override
    public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {

    }

    @Override
    public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {

    }

    @Override
    public void setAutorefresh(boolean enabled) {
        Log.i("TP-InMobi", "setAutorefresh function not yet implemented");
    }

    @Override
    public void showBanner(LuaState L) {
        Log.i("TP-InMobi", "showBanner function not yet implemented");
    }

    @Override
    public void showInterstitial(String placement) {
        // The object may not exist yet, and an existing one may not have loaded; if either check
        // fails, a close is sent at once so the request still gets an end.
        if (interstitial != null && interstitialReady) {
            TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
                                                           @Override
                                                           public void run() {
                                                               interstitial.show();
                                                           }
                                                       }
            );
        }
        else {
            interstitialWrapper.notifyInterstitialClosed();
        }
    }
}
