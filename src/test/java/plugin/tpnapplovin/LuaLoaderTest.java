/*
 * Runs the AppLovin plugin from Lua, with init given an empty table. A show with nothing cached
 * still fires closed. After a cache, the interstitial is ready, closes once shown and is then no
 * longer ready. The rewarded ad closes with true, and a rejection fed through the last shown
 * instance's listeners makes the close report false. showBanner adds an AppLovinAdView in a layout
 * appended to the content view, and hideBanner detaches it.
 */
package plugin.tpnapplovin;

import static br.com.draderex.love.GameHarness.eval;
import static br.com.draderex.love.GameHarness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;

import br.com.draderex.love.GameHarness;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinIncentivizedInterstitial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    @Test
    public void showsCachedInterstitialRewardedVideoAndBanner() {
        GameHarness.launch("ads = require 'plugin.tpnapplovin'\n"
                + "ads.registerInterstitialLoadedCallback(function(ok) loaded = ok end)\n"
                + "ads.registerInterstitialClosedCallback(function() closed = (closed or 0) + 1 end)\n"
                + "ads.registerIncentivizedInterstitialLoadedCallback(function(ok) rwLoaded = ok end)\n"
                + "ads.registerIncentivizedInterstitialClosedCallback(function(r) rewarded = r end)\n"
                + "ads.registerBannerLoadedCallback(function(ok) bannerLoaded = ok end)\n"
                + "ads.registerVideoCallbacks(function() started = (started or 0) + 1 end,"
                + " function() ended = (ended or 0) + 1 end)\n"
                + "ads.init{}\n");
        settle();
        eval("ads.showInterstitial()");
        assertEquals(1.0, eval("closed"));
        eval("ads.cacheInterstitial()");
        assertEquals(true, eval("loaded and ads.hasInterstitialReady()"));
        eval("ads.showInterstitial()");
        assertEquals(2.0, eval("closed"));
        assertEquals(false, eval("ads.hasInterstitialReady()"));
        // Only the cached ad played video, so the start and end callbacks each ran once across
        // both shows.
        assertEquals("1 1", eval("started .. ' ' .. ended"));

        eval("ads.cacheIncentivizedInterstitial()");
        assertEquals(true, eval("rwLoaded and ads.hasIncentivizedInterstitialReady()"));
        eval("ads.showIncentivizedInterstitial()");
        assertEquals(true, eval("rewarded"));
        assertEquals(false, eval("ads.hasIncentivizedInterstitialReady()"));
        // The last shown instance exposes its reward and display listeners. Feeding a rejection
        // and then a hide makes the closed callback report false.
        AppLovinIncentivizedInterstitial shown = AppLovinIncentivizedInterstitial.last;
        shown.rewardListener.userRewardRejected(shown.ad, null);
        shown.displayListener.adHidden(shown.ad);
        assertEquals(false, eval("rewarded"));

        eval("ads.showBanner(5, 6)");
        assertEquals(true, eval("bannerLoaded"));
        ViewGroup content = TPNEnvironment.getActivity().getContentView();
        ViewGroup layout = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        // The view at the layout's first slot must be exactly an AppLovinAdView, not a subclass.
        assertEquals(AppLovinAdView.class, layout.getChildAt(0).getClass());
        eval("ads.hideBanner()");
        assertNull(layout.getParent());
    }
}
