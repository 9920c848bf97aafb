/*
 * Drives plugin.tpnmediabrix through the tpnadsevents wrapper, with init naming an interstitial
 * zone and a rewarded zone. Events for the rewarded zone carry an R prefix. The tests check that
 * lifecycle calls reach the SDK log, that each zone loads and shows on its own, that closes and
 * clicks fired on the listener held by MediabrixAPI are reported, and what happens when appId or a
 * zone is left out.
 */
package plugin.tpnmediabrix;

import static br.com.draderex.love.GameHarness.eval;
import static br.com.draderex.love.GameHarness.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mediabrix.android.api.MediabrixAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    private static final String GAME = "m = require('tpnadsevents')('plugin.tpnmediabrix')\n";

    private static Object on(String lua) {
        eval(lua);
        return eval("events()");
    }

    @Test
    public void zonesLoadShowAndClick() {
        // This first game is paused, stopped and destroyed only to check that onPause and then
        // onDestroy reach the SDK's log.
        launch(GAME + "m.init{appId = 'mb', interstitialZone = 'iz', incentivizedZone = 'rz'}")
                .pause().stop().destroy();
        assertTrue(ShadowLog.getLogsForTag("MediaBrix").toString().matches("(?s).*onPause.*onDestroy.*"));
        launch(GAME + "m.init{appId = 'mb', interstitialZone = 'iz', incentivizedZone = 'rz'}");
        // Showing before anything is cached produces no event at all.
        assertEquals("", on("m.showInterstitial() or m.showIncentivizedInterstitial()"));
        assertEquals("Loaded true,RLoaded true", on("m.cacheInterstitial() or m.cacheIncentivizedInterstitial()"));
        assertEquals(true, eval("m.hasInterstitialReady() and m.hasIncentivizedInterstitialReady()"));
        // This close reports RClosed true true. Compared with the early close below, which reports
        // false true, the first flag is the reward.
        assertEquals("Closed,RClosed true true", on("m.showInterstitial() or m.showIncentivizedInterstitial()"));
        // The user closes the next rewarded ad before its end: no reward.
        MediabrixAPI.getInstance().listener.onAdClosed("rz");
        assertEquals("RClosed false true", eval("events()"));
        // Clicks are told apart by zone, rz giving RClicked and iz giving Clicked, and they are
        // reported in call order.
        MediabrixAPI.getInstance().listener.onAdClicked("rz");
        MediabrixAPI.getInstance().listener.onAdClicked("iz");
        assertEquals("RClicked,Clicked", eval("events()"));
    }

    @Test
    public void zonesWithoutAppIdAreInvalidated() {
        launch(GAME + "m.init{interstitialZone = 'iz', incentivizedZone = 'rz'}");
        // Without appId, caching invalidates each zone instead of loading it.
        assertEquals("Invalidated,RInvalidated true", on("m.cacheInterstitial() or m.cacheIncentivizedInterstitial()"));
        assertEquals(false, eval("m.hasInterstitialReady() or m.hasIncentivizedInterstitialReady()"));
    }

    @Test
    public void interstitialZoneLeftOutGetsNoAnswer() {
        launch(GAME + "m.init{appId = 'mb', incentivizedZone = 'rz'}");
        // With no interstitial zone given, caching it produces no event and it never becomes
        // ready. Only the rewarded zone loads.
        assertEquals("RLoaded true", on("m.cacheInterstitial() or m.cacheIncentivizedInterstitial()"));
        assertEquals(false, eval("m.hasInterstitialReady()"));
    }
}
