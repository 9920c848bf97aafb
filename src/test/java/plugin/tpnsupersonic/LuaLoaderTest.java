/*
 * Drives plugin.tpnsupersonic through the tpnadsevents wrapper, with interstitial and rewarded
 * video ads set up by userId and appKey. Tests call the static IronSource listeners directly to
 * simulate opens, closes and failed shows. They read lifecycle calls from the IronSource log tag
 * and check that nothing becomes ready without appKey.
 */
package plugin.tpnsupersonic;

import static br.com.draderex.love.GameHarness.eval;
import static br.com.draderex.love.GameHarness.launch;
import static br.com.draderex.love.GameHarness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ironsource.mediationsdk.IronSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    private static final String GAME = "m = require('tpnadsevents')('plugin.tpnsupersonic')\n";

    private static Object on(String lua) {
        eval(lua);
        return eval("events()");
    }

    @Test
    public void interstitialAndRewardedVideo() {
        launch(GAME + "m.init{userId = 'u', appKey = 'k'}").pause().resume();
        assertTrue(ShadowLog.getLogsForTag("IronSource").toString().matches("(?s).*onPause.*onResume.*"));
        // The rewarded video's availability event is read only after settle, as
        // RAvailabilityChanged true.
        settle();
        assertEquals("RAvailabilityChanged true", eval("events()"));
        assertEquals("Loaded true", on("m.cacheInterstitial()"));
        assertEquals("Closed", on("m.showInterstitial()"));
        assertEquals(true, eval("m.hasIncentivizedInterstitialReady()"));
        // A video closed before its reward closes without one; a rewarded one closes once.
        IronSource.rewardedVideoListener.onRewardedVideoAdOpened();
        IronSource.rewardedVideoListener.onRewardedVideoAdClosed();
        // The first flag, the reward, is false because no reward callback came between the open
        // and the close.
        assertEquals("RClosed false true", eval("events()"));
        // Shown through the plugin, the video is rewarded and its single close reports true.
        assertEquals("RClosed true true", on("m.showIncentivizedInterstitial()"));
    }

    @Test
    public void withoutAppKeyNothingIsReadyAndFailedShowsClose() {
        launch(GAME + "m.init{userId = 'u'}");
        assertEquals("Loaded false", on("m.cacheInterstitial()"));
        assertEquals(false, eval("m.hasInterstitialReady() or m.hasIncentivizedInterstitialReady()"));
        // Without appKey the shows report nothing by themselves. The failures arrive only through
        // the listeners below.
        assertEquals("", on("m.showInterstitial() or m.showIncentivizedInterstitial()"));
        IronSource.interstitialListener.onInterstitialAdShowFailed(null);
        IronSource.rewardedVideoListener.onRewardedVideoAdShowFailed(null);
        // A failed show is reported as a close, and for the rewarded video both flags are false.
        assertEquals("Closed,RClosed false false", eval("events()"));
    }
}
