/*
 * Checks that the AdX plugin holds a cache call made before init until init supplies the ad ids. A
 * show before init fires closed at once, and the early cache leaves loaded unset until then. After
 * init the interstitial loads, shows, closes, and passes a leave-application event to Lua as a
 * click. The banner is placed in a layout appended to the activity's content view, with x as its
 * left margin. Opening it fires both the banner-clicked and block-interface callbacks, and
 * hideBanner detaches the layout.
 */
package plugin.tpnadxfactory;

import static br.com.draderex.love.GameHarness.eval;
import static br.com.draderex.love.GameHarness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import br.com.draderex.love.GameHarness;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    @Test
    public void queuesCacheUntilInitThenShowsInterstitialAndBanner() {
        GameHarness.launch("ads = require 'plugin.tpnadxfactory'\n"
                + "ads.registerInterstitialLoadedCallback(function(ok) loaded = ok end)\n"
                + "ads.registerInterstitialClosedCallback(function() closed = (closed or 0) + 1 end)\n"
                + "ads.registerInterstitialClickedCallback(function() clicked = true end)\n"
                + "ads.registerBannerLoadedCallback(function(ok) bannerLoaded = ok end)\n"
                + "ads.registerBannerClickedCallback(function() bannerClicked = true end)\n"
                + "ads.registerBlockInterface(function() blocked = true end)\n"
                + "ads.showInterstitial()\n"
                + "ads.cacheInterstitial()\n");
        // settle lets the launch script's dispatched work finish before the first checks.
        settle();
        assertEquals(1.0, eval("closed"));
        assertEquals(true, eval("loaded == nil and not ads.hasInterstitialReady()"));

        eval("ads.init{bannerId = 'banner', interstitialId = 'inter'}");
        // The early cache ran during init, so the ad is loaded and ready without another cache
        // call.
        assertEquals(true, eval("loaded and ads.hasInterstitialReady()"));
        eval("ads.showInterstitial()");
        assertEquals(2.0, eval("closed"));
        InterstitialAd.last.getAdListener().onAdLeftApplication();
        assertEquals(true, eval("clicked"));

        eval("ads.showBanner(10, 20, 'largeBanner')");
        assertEquals(true, eval("bannerLoaded"));
        ViewGroup content = TPNEnvironment.getActivity().getContentView();
        // The banner's layout is the last child added to the content view.
        ViewGroup layout = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        AdView banner = (AdView) layout.getChildAt(0);
        assertEquals(10, ((RelativeLayout.LayoutParams) banner.getLayoutParams()).leftMargin);
        // Zero specs mean unspecified, so the banner measures to the largeBanner size's own width
        // of 728.
        banner.measure(0, 0);
        assertEquals(728, banner.getMeasuredWidth());
        banner.getAdListener().onAdOpened();
        assertEquals(true, eval("bannerClicked and blocked"));
        eval("ads.hideBanner()");
        assertNull(layout.getParent());
    }
}
