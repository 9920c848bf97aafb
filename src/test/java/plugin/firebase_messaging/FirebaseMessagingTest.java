/*
 * Checks that the registration token from the messaging plugin reaches Lua as a 'notification'
 * Runtime event. Without Play services installed, no service starts, but init still returns true.
 */
package plugin.firebase_messaging;

import static br.com.draderex.love.GameHarness.eval;
import static br.com.draderex.love.GameHarness.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import br.com.draderex.love.Launch;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {
    private static final String GAME = "Runtime = require 'tplove.Runtime'\n"
            + "Runtime:addEventListener('notification', function(e) kind = e.type; token = e.token end)\n"
            + "ok = require('plugin.firebase_messaging').init()";

    @Test
    public void registrationTokenReachesRuntimeListeners() throws InterruptedException {
        // Installing a package named com.google.android.gms makes Play services present, so init
        // starts a service, which Launch.startServices then runs.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        launch(GAME);
        Launch.startServices();
        // The token arrives later, so eval is polled every 20 ms for up to 10 seconds until token
        // is set.
        for (long end = System.currentTimeMillis() + 10000; eval("token") == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(FirebaseInstanceId.getInstance().getToken(), eval("token"));
        assertEquals("firebaseRegistration", eval("kind"));
        assertEquals(true, eval("ok"));
    }

    @Test
    public void withoutPlayServicesNoServiceStarts() {
        launch(GAME);
        assertEquals(true, eval("ok"));
        // No Play services package is installed here, so nothing may be queued as a started
        // service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
