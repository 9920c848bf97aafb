/*
 * Drives plugin.tpnmopub through the tpnadsevents wrapper. It covers interstitial and rewarded
 * video ads keyed by the ids given to init, and a banner placed on the game's content view. Tests
 * trigger SDK callbacks through the static MoPubInterstitial.last and MoPub.listener, read
 * lifecycle and load calls from the MoPub log tag, and check that empty ids make loads fail.
 */
package plugin.tpnmopub;

import static br.com.draderex.love.GameHarness.eval;
import static br.com.draderex.love.GameHarness.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubInterstitial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    private static final String GAME = "m = require('tpnadsevents')('plugin.tpnmopub')\n";

    private static Object on(String lua) {
        eval(lua);
        return eval("events()");
    }

    @Test
    public void interstitialAndRewardedVideo() {
        // Pausing and then resuming checks that reportAppOpen and onPause reach the SDK in that
        // order.
        launch(GAME + "m.init{interstitialId = 'mi', incentivizedInterstitialId = 'mr'}").pause().resume();
        assertTrue(ShadowLog.getLogsForTag("MoPub").toString().matches("(?s).*reportAppOpen.*onPause.*"));
        // Showing before any load reports an immediate close.
        assertEquals("Closed", on("m.showInterstitial()"));
        assertEquals("Loaded true", on("m.cacheInterstitial()"));
        assertEquals("Closed", on("m.showInterstitial()"));
        // Clicks only come from the SDK, so the test calls the listener of the newest interstitial
        // itself.
        MoPubInterstitial.last.listener.onInterstitialClicked(MoPubInterstitial.last);
        assertEquals("Clicked", eval("events()"));
        assertEquals("RLoaded true", on("m.cacheIncentivizedInterstitial()"));
        assertEquals(true, eval("m.hasIncentivizedInterstitialReady()"));
        // A full rewarded video reports start, end and then a close whose reward flag is true.
        assertEquals("start,end,RClosed true true", on("m.showIncentivizedInterstitial()"));
        // A video closed before it completes gives no reward.
        MoPub.listener.onRewardedVideoStarted("mr");
        MoPub.listener.onRewardedVideoClosed("mr");
        assertEquals("start,end,RClosed false true", eval("events()"));
        // Empty ids make both kinds of load fail afterwards.
        eval("m.init{interstitialId = '', incentivizedInterstitialId = ''}");
        assertEquals("Loaded false,RLoaded false", on("m.cacheInterstitial() or m.cacheIncentivizedInterstitial()"));
    }

    @Test
    public void bannerShowsAtItsPlaceAndHides() {
        launch(GAME);
        assertEquals("", on("m.cacheInterstitial()")); // without init there is no interstitial to load
        // The arguments are x, y, ad unit id and autorefresh. x and y become the left and top
        // margins checked below.
        assertEquals("BannerLoaded true", on("m.showBanner(10, 20, 'mb', true)"));
        ViewGroup layout = TPNEnvironment.getActivity().getContentView();
        // The banner is the first child of the last container added to the content view.
        View banner = ((ViewGroup) layout.getChildAt(layout.getChildCount() - 1)).getChildAt(0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertTrue(ShadowLog.getLogsForTag("MoPub").toString().contains("loadAd mb autorefresh true"));
        banner.performClick();
        assertEquals("BannerClicked", eval("events()"));
        eval("m.hideBanner()");
        // After hideBanner the banner's container has no parent, so it was taken out of the
        // content view.
        assertNull(banner.getParent().getParent());
        // An empty ad unit id makes the banner fail to load.
        assertEquals("BannerLoaded false", on("m.showBanner(0, 0, '', false)"));
    }
}
