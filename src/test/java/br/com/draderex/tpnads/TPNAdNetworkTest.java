/*
 * Drives the AdColony wrapper from Lua. It checks that init rejects bad values, what the
 * registered callbacks receive, and that a click is stored through the tpnpersistence plugin.
 */
package br.com.draderex.tpnads;

import static br.com.draderex.love.GameHarness.eval;
import static br.com.draderex.love.GameHarness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.draderex.love.GameHarness;

import com.adcolony.sdk.AdColony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TPNAdNetworkTest {
    @Test
    public void initChecksValuesCallbacksGetWrapperValuesAndClicksPersist() {
        GameHarness.launch("ads = require 'plugin.tpnadcolony'\n"
                + "store = require 'plugin.tpnpersistence'\n"
                + "ads.registerInterstitialLoadedCallback(function(ok, s) loaded = tostring(ok) .. tostring(s) end)\n"
                + "ads.registerInterstitialClickedCallback(function(...) clicks = select('#', ...) end)\n"
                + "badInit = select(2, pcall(ads.init, {appId = 'app', bad = true}))\n"
                + "videoOk = pcall(ads.registerVideoCallbacks, print)\n");
        settle();
        // An init table with a boolean value raises before anything reaches AdColony, so its log
        // stays empty.
        assertTrue(((String) eval("badInit")).contains("must be string or number"));
        assertTrue(ShadowLog.getLogsForTag("AdColony").isEmpty());
        // registerVideoCallbacks called with a single function must raise.
        assertEquals(false, eval("videoOk"));

        eval("ads.init{appId = 'app', version = 2}");
        eval("ads.cacheInterstitial('menu')");
        // 'falsenil' is tostring(false) .. tostring(nil): the loaded callback received false and
        // no second value.
        assertEquals("falsenil", eval("loaded"));
        // The click is fired through the listener AdColony holds under the null key. The clicked
        // callback gets no arguments (clicks is 0), and impressionClicked is true until Lua clears
        // it.
        AdColony.listeners.get(null).onClicked(null);
        settle();
        assertEquals(0.0, eval("clicks"));
        assertEquals(true, eval("store.getBoolean('impressionClicked')"));
        eval("store.setBoolean('impressionClicked', false)");
        assertEquals(false, eval("store.getBoolean('impressionClicked')"));
    }
}
