/*
 * Drives plugin.tpnvungle through the tpnadsevents wrapper. A single SDK listener serves both
 * interstitial and rewarded ads, and the events show which kind each close or click came from.
 * With an appId both kinds become available after settle. With init{} the availability event is
 * false and both kinds are invalidated.
 */
package plugin.tpnvungle;

import static br.com.draderex.love.GameHarness.eval;
import static br.com.draderex.love.GameHarness.launch;
import static br.com.draderex.love.GameHarness.settle;
import static org.junit.Assert.assertEquals;

import com.vungle.publisher.VunglePub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    private static final String GAME = "m = require('tpnadsevents')('plugin.tpnvungle')\n";

    private static Object on(String lua) {
        eval(lua);
        return eval("events()");
    }

    @Test
    public void playsBothKindsAndReportsClicksByKind() {
        launch(GAME + "m.init{appId = 'v'}");
        settle();
        assertEquals("RAvailabilityChanged true", eval("events()"));
        assertEquals("Loaded true,RLoaded true", on("m.cacheInterstitial() or m.cacheIncentivizedInterstitial()"));
        // start and end bracket the play, with the interstitial's close between them.
        assertEquals("start,Closed,end", on("m.showInterstitial()"));
        // An ad end reported with true after the interstitial gives Closed and then Clicked, so
        // this flag marks a click.
        VunglePub.getInstance().listener.onAdEnd(true);
        assertEquals("Closed,Clicked,end", eval("events()"));
        assertEquals("start,RClosed true true,end", on("m.showIncentivizedInterstitial()"));
        // The reward flag is reset after its close: a later view report closes nothing.
        VunglePub.getInstance().listener.onVideoView(true, 1, 1);
        VunglePub.getInstance().listener.onAdEnd(true);
        assertEquals("RClicked,end", eval("events()"));
    }

    @Test
    public void losingPlayabilityInvalidatesBoth() {
        launch(GAME + "m.init{}");
        settle();
        assertEquals("RAvailabilityChanged false,Invalidated,RInvalidated true", eval("events()"));
        assertEquals("Loaded false", on("m.cacheInterstitial()"));
        // Only one Closed arrives: the rewarded show reports nothing here.
        assertEquals("Closed", on("m.showInterstitial() or m.showIncentivizedInterstitial()"));
    }
}
