/*
 * Tests the Chartboost plugin from Lua. Cache and show calls made before init wait until init
 * supplies an app id and signature, so the loaded, rewarded and video globals are all nil until
 * then. The interstitial loaded callback also receives its location, menu here. Methods on the
 * static Chartboost.delegate are called directly to raise interstitial clicks and a dismissed
 * rewarded video. More Games closes after the full init and fails after an init with only an app
 * id. Back presses and activity pause are checked in the Chartboost log.
 */
package plugin.tpnchartboost;

import static br.com.draderex.love.GameHarness.eval;
import static br.com.draderex.love.GameHarness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import br.com.draderex.love.GameHarness;

import com.chartboost.sdk.Chartboost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    @Test
    public void runsQueuedCachesAfterInitAndShowsEachAdKind() {
        ActivityController<Activity> game = GameHarness.launch("ads = require 'plugin.tpnchartboost'\n"
                + "ads.registerInterstitialLoadedCallback(function(ok, l) loaded = tostring(ok) .. ' ' .. l end)\n"
                + "ads.registerInterstitialClosedCallback(function() closed = (closed or 0) + 1 end)\n"
                + "ads.registerInterstitialClickedCallback(function() clicked = true end)\n"
                + "ads.registerIncentivizedInterstitialLoadedCallback(function(ok) rwLoaded = ok end)\n"
                + "ads.registerIncentivizedInterstitialClosedCallback(function(r) rewarded = r end)\n"
                + "ads.registerMoreGamesClosedCallback(function() moreClosed = true end)\n"
                + "ads.registerMoreGamesFailCallback(function() moreFailed = true end)\n"
                + "ads.registerVideoCallbacks(function() started = (started or 0) + 1 end,"
                + " function() ended = (ended or 0) + 1 end)\n"
                + "ads.cacheInterstitial('menu')\n"
                + "ads.cacheIncentivizedInterstitial()\n"
                + "ads.showIncentivizedInterstitial()\n");
        settle();
        assertNull(eval("loaded or rwLoaded or rewarded"));
        eval("ads.init{appId = 'app', appSignature = 'sig'}");
        // Init runs both queued caches and the queued rewarded show, which completes with a reward
        // and one video start and end.
        assertEquals("true menu", eval("loaded"));
        assertEquals(true, eval("rwLoaded and ads.hasInterstitialReady('menu')"));
        assertEquals(true, eval("rewarded"));
        assertEquals("1 1", eval("started .. ' ' .. ended"));
        eval("ads.showInterstitial('menu')");
        assertEquals(1.0, eval("closed"));
        // Showing the same location again closes again, so the cached interstitial can be shown
        // twice.
        eval("ads.showInterstitial('menu')");
        assertEquals(2.0, eval("closed"));
        Chartboost.delegate.didClickInterstitial("menu");
        assertEquals(true, eval("clicked"));

        // A dismissed rewarded video reports rewarded false but does not fire the video-end
        // callback again: ended stays 1.
        Chartboost.delegate.didDismissRewardedVideo("RewardedVideo");
        assertEquals(false, eval("rewarded"));
        assertEquals(1.0, eval("ended"));

        eval("ads.showMoreGames()");
        assertEquals(true, eval("moreClosed"));
        // Init without appSignature makes the next More Games request fail.
        eval("ads.init{appId = 'app'}");
        eval("ads.showMoreGames()");
        assertEquals(true, eval("moreFailed"));
        eval("ads.backKeyPressed()");
        // Pausing the activity must reach the SDK, which logs onPause alongside the onBackPressed
        // from backKeyPressed.
        game.pause();
        assertTrue(ShadowLog.getLogsForTag("Chartboost").stream().anyMatch(l -> l.msg.equals("onBackPressed")));
        assertTrue(ShadowLog.getLogsForTag("Chartboost").stream().anyMatch(l -> l.msg.equals("onPause")));
    }
}
