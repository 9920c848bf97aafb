/*
 * Exercises the plugin.tpninmobi ad module through the tpnadsevents Lua wrapper, whose events()
 * the tests read as a comma-joined string such as Loaded true. on runs one Lua call and returns
 * the events read right after it. The tests check how the appId and placementId given to init
 * decide whether an interstitial loads, and that a show with nothing loaded still reports Closed.
 */
package plugin.tpninmobi;

import static br.com.draderex.love.GameHarness.eval;
import static br.com.draderex.love.GameHarness.launch;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    private static final String GAME = "m = require('tpnadsevents')('plugin.tpninmobi')\n";

    /**
     * Reading events() right after the call ties the returned string to that call.
     */
    private static Object on(String lua) {
        eval(lua);
        return eval("events()");
    }

    @Test
    public void interstitialLoadsShowsAndCloses() {
        // No init has given an appId yet, so there is no interstitial: failure and close at once.
        launch(GAME + "m.init{placementId = '7'}");
        assertEquals("Loaded false", on("m.cacheInterstitial()"));
        assertEquals("Closed", on("m.showInterstitial()"));
        eval("m.init{appId = 'app', placementId = '7'}");
        assertEquals("Loaded true", on("m.cacheInterstitial()"));
        assertEquals(true, eval("m.hasInterstitialReady()"));
        assertEquals("Closed", on("m.showInterstitial()"));
        assertEquals(false, eval("m.hasInterstitialReady()"));
        // The second show finds nothing loaded: the display failure is reported as a close too.
        on("m.cacheInterstitial()");
        // Lua's or runs the second show only when the first returns a falsy value. The two Closed
        // events show that both shows ran.
        assertEquals("Closed,Closed", on("m.showInterstitial() or m.showInterstitial()"));
        // An empty appId behaves like a missing one: loading fails again.
        eval("m.init{appId = '', placementId = '7'}");
        assertEquals("Loaded false", on("m.cacheInterstitial()"));
    }

    @Test
    public void initNeedsANumericPlacementId() {
        launch(GAME);
        // init raises an error when placementId is missing or not numeric.
        assertEquals(false, eval("pcall(m.init, {appId = 'app'})"));
        assertEquals(false, eval("pcall(m.init, {appId = 'app', placementId = 'x'})"));
    }
}
