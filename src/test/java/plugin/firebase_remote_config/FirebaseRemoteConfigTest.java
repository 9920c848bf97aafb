/*
 * Runs the Remote Config plugin against the properties file named by the
 * firebase.remoteconfig.file system property. GAME initialises the plugin, turns on developer mode
 * and fetches with a callback that stores the outcome in fetched.
 */
package plugin.firebase_remote_config;

import static br.com.draderex.love.GameHarness.eval;
import static br.com.draderex.love.GameHarness.launch;
import static br.com.draderex.love.GameHarness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseRemoteConfigTest {
    private static final String GAME = "rc = require 'plugin.firebase_remote_config'\nrc.init()\n"
            + "rc.setDeveloperMode()\nrc.fetch(function(ok) fetched = ok end)";

    @Test
    public void fetchedValuesAreActivatedAndRead() throws IOException {
        // The file holds three keys. After activateFetched they are read back by getString,
        // getNumber (3 to 3.0) and getBoolean, and a missing key gives nil.
        File server = File.createTempFile("remoteconfig", ".properties");
        try (FileWriter writer = new FileWriter(server)) {
            writer.write("greeting=hello\nlevel=3\nsound=true\n");
        }
        System.setProperty("firebase.remoteconfig.file", server.getPath());
        launch(GAME);
        settle();
        assertEquals(true, eval("fetched"));
        // After a successful fetch a second init returns true, which the failing test below
        // contrasts with false.
        assertEquals(true, eval("rc.init()"));
        assertEquals(true, eval("rc.activateFetched()"));
        assertEquals("hello", eval("rc.getString('greeting')"));
        assertEquals(3.0, eval("rc.getNumber('level')"));
        assertEquals(true, eval("rc.getBoolean('sound')"));
        assertNull(eval("rc.getString('missing')"));
    }

    @Test
    public void unreadableServerFailsTheFetch() {
        // A path that cannot be read makes the fetch callback receive false. After that, init and
        // activateFetched both return false.
        System.setProperty("firebase.remoteconfig.file", "/nonexistent/remoteconfig.properties");
        launch(GAME);
        settle();
        assertEquals(false, eval("fetched"));
        // A fetch without a listener calls nothing back.
        eval("rc.fetch()");
        assertEquals(false, eval("rc.init()"));
        assertEquals(false, eval("rc.activateFetched()"));
    }
}
