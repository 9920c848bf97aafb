/*
 * Runs the AppsFlyer plugin from Lua and checks what reaches AppsFlyer. log() reads this as the
 * lines under the AppsFlyer tag, joined with newlines.
 */
package plugin.appsflyer;

import static br.com.draderex.love.GameHarness.eval;
import static br.com.draderex.love.GameHarness.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
    private static String log() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer")) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    @Test
    public void initStartsTrackingAndLogPurchaseTracksIt() {
        // init starts tracking with the app's package name and the dev key. logPurchase('gems',
        // 4.99, 'USD') becomes one af_purchase event whose map holds the revenue, the currency and
        // the name, used as both content type and content id.
        launch("af = require 'plugin.appsflyer'\naf.init('devkey')\naf.logPurchase('gems', 4.99, 'USD')");
        String log = log();
        assertTrue(log, log.contains("startTracking br.com.draderex.love devkey\n"));
        assertTrue(log, log.contains("trackEvent af_purchase {"));
        for (String pair : new String[] {"af_revenue=4.99", "af_content_type=gems", "af_content_id=gems", "af_currency=USD"}) {
            assertTrue(log, log.contains(pair));
        }
    }

    @Test
    public void wrongTypedArgumentsSendNothing() {
        // Each call passes one argument of the wrong type (a table key, a nil name, a string
        // price, a table currency), and none of them may produce a log line.
        launch("af = require 'plugin.appsflyer'");
        eval("af.init({})");
        eval("af.logPurchase(nil, 1, 'USD')");
        eval("af.logPurchase('gems', 'cheap', 'USD')");
        eval("af.logPurchase('gems', 1, {})");
        assertEquals("", log());
    }
}
