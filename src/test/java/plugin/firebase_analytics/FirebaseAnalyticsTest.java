/*
 * Calls the Firebase Analytics plugin from Lua and checks the text logged under the
 * FirebaseAnalytics tag, which log() joins line by line.
 */
package plugin.firebase_analytics;

import static br.com.draderex.love.GameHarness.eval;
import static br.com.draderex.love.GameHarness.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsTest {
    private static String log() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    @Test
    public void logsEventsPropertiesAndUserAndGivesTheInstanceId() {
        // Numbers in the parameter table arrive as doubles (3 to 3.0), and a nil property value is
        // passed on as null. A call with no value argument raises and logs nothing, so 'vip' never
        // appears.
        launch("fa = require 'plugin.firebase_analytics'\nok = fa.init()\n"
                + "fa.logEvent('win', {level = 3, hero = 'ana', perfect = true})\nfa.logEvent('start')\n"
                + "fa.setUserProperty('tier', 'gold')\nfa.setUserProperty('tier', nil)\nfa.setUserId('u1')\n"
                + "missing = pcall(fa.setUserProperty, 'vip')");
        assertEquals(true, eval("ok"));
        assertEquals(false, eval("missing"));
        String log = log();
        for (String part : new String[] {"level=3.0", "hero=ana", "perfect=true", "logEvent start\n",
                "setUserProperty tier=gold\n", "setUserProperty tier=null\n", "setUserId u1\n"}) {
            assertTrue(log, log.contains(part));
        }
        assertFalse(log.contains("vip"));
        // getInstanceId must return the same id that FirebaseInstanceId gives Java.
        assertEquals(FirebaseInstanceId.getInstance().getId(), eval("fa.getInstanceId()"));
    }

    @Test
    public void nestedTableRaisesAndLogsNothing() {
        // A nested table used as a parameter value raises an error naming the allowed types, and
        // no logEvent line is written at all.
        launch("fa = require 'plugin.firebase_analytics'\nfa.init()\n"
                + "ok, err = pcall(fa.logEvent, 'bad', {inner = {}})");
        assertEquals(false, eval("ok"));
        assertTrue((String) eval("err"), ((String) eval("err")).contains("Values must be boolean, string or number"));
        assertFalse(log().contains("logEvent"));
    }
}
