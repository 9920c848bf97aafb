/*
 * Runs the AdColony plugin from Lua, with callbacks registered before init and their effects read
 * back from Lua globals. Without an interstitial zone, a cache reports false and a show still
 * fires the closed callback. With one, the cached ad is ready, closes on show and is then no
 * longer ready. A click from that zone's listener reaches Lua. The rewarded zone reports its load,
 * closes with true for both arguments and is not ready afterwards.
 */
package plugin.tpnadcolony;

import static br.com.draderex.love.GameHarness.eval;
import static org.junit.Assert.assertEquals;

import br.com.draderex.love.GameHarness;

import com.adcolony.sdk.AdColony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    @Test
    public void cachesShowsAndRewardsPerZone() {
        GameHarness.launch("ads = require 'plugin.tpnadcolony'\n"
                + "ads.registerInterstitialLoadedCallback(function(ok) loaded = ok end)\n"
                + "ads.registerInterstitialClosedCallback(function() closed = (closed or 0) + 1 end)\n"
                + "ads.registerInterstitialClickedCallback(function() clicked = true end)\n"
                + "ads.registerIncentivizedInterstitialLoadedCallback(function(ok) rwLoaded = ok end)\n"
                + "ads.registerIncentivizedInterstitialClosedCallback(function(r, s) rwClosed = tostring(r) .. tostring(s) end)\n"
                + "ads.init{appId = 'app', rewardedZoneID = 'rz'}\n");
        eval("ads.cacheInterstitial()");
        assertEquals(false, eval("loaded"));
        eval("ads.showInterstitial()");
        assertEquals(1.0, eval("closed"));

        eval("ads.init{appId = 'app', interstitialZoneID = 'iz', rewardedZoneID = 'rz'}");
        eval("ads.cacheInterstitial()");
        assertEquals(true, eval("loaded"));
        assertEquals(true, eval("ads.hasInterstitialReady()"));
        eval("ads.showInterstitial()");
        assertEquals(2.0, eval("closed"));
        assertEquals(false, eval("ads.hasInterstitialReady()"));
        // AdColony.listeners is keyed by zone id, so the test fires a click for zone iz directly.
        AdColony.listeners.get("iz").onClicked(null);
        assertEquals(true, eval("clicked"));

        eval("ads.cacheIncentivizedInterstitial()");
        assertEquals(true, eval("rwLoaded"));
        eval("ads.showIncentivizedInterstitial()");
        assertEquals("truetrue", eval("rwClosed"));
        assertEquals(false, eval("ads.hasIncentivizedInterstitialReady()"));
    }
}
