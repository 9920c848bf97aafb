/*
 * Drives the Lua facebook plugin inside a launched game and checks the events its connect listener
 * stores in the global last. A local HttpServer on a free port takes every Graph call. startGraph
 * points GraphRequest at it through a system property, records each request line in requests, and
 * answers with a fixed id body, or with the ERROR body and status 400 when the path is /broken.
 * stopGraph undoes both, so no test reuses another's server or URL.
 */
package plugin.tpnfacebook;

import static br.com.draderex.love.GameHarness.eval;
import static br.com.draderex.love.GameHarness.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import br.com.draderex.love.GameHarness;

import com.facebook.GraphRequest;
import com.facebook.share.widget.GameRequestDialog;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Every test launches this script first. The listener overwrites last on each event, so
     * assertions only ever read the newest event.
     */
    private static final String GAME = "fb = require 'plugin.tpnfacebook'\n"
            + "fb.setFBConnectListener(function(e) last = e end)\n";
    /**
     * Body served for /broken. requestErrors expects its message, code, subcode and user message
     * to come back as separate event fields.
     */
    private static final String ERROR = "{\"error\":{\"message\":\"bad token\",\"code\":190,"
            + "\"error_subcode\":463,\"error_user_msg\":\"Log in again\"}}";
    /**
     * Filled by the server's handler in arrival order, as method plus URI, for example GET
     * /me?fields=id&access_token=... followed by the token.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    @Before
    public void startGraph() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            boolean broken = exchange.getRequestURI().getPath().equals("/broken");
            byte[] body = (broken ? ERROR : "{\"id\":\"42\"}").getBytes();
            exchange.sendResponseHeaders(broken ? 400 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Set before any test launches the game, so every Graph call goes to this server.
        System.setProperty(GraphRequest.GRAPH_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopGraph() {
        server.stop(0);
        // Cleared so that later tests in the same JVM don't send Graph calls to a stopped port.
        System.clearProperty(GraphRequest.GRAPH_URL_PROPERTY);
    }

    @Test
    public void loginRequestAndLogout() {
        GameHarness.launch(GAME);
        eval("fb.login({'email', 'user_friends'})");
        settle();
        assertEquals("session", eval("last.type"));
        assertEquals("login", eval("last.phase"));
        assertEquals(true, eval("fb.getCurrentAccessToken().grantedPermissions.user_friends"));
        // Kept to check that the request below sends this same token as its access_token
        // parameter.
        String token = (String) eval("fb.getCurrentAccessToken().token");

        eval("fb.request('me', 'GET', {fields = 'id'})");
        settle();
        assertEquals("request", eval("last.type"));
        assertEquals("{\"id\":\"42\"}", eval("last.response"));
        // The test expects the me call to be the first request this server recorded, so login must
        // not have reached it.
        String query = requests.get(0);
        assertTrue(query.startsWith("GET /me?") && query.contains("fields=id")
                && query.contains("access_token=" + token));

        eval("fb.logout()");
        assertEquals("logout", eval("last.phase"));
        assertEquals(false, eval("fb.hasAccessToken()"));
        assertEquals(null, eval("fb.getCurrentAccessToken()"));
    }

    @Test
    public void requestErrors() {
        GameHarness.launch(GAME);
        // select(2, pcall(...)) yields the error message. A method such as PUT is rejected with an
        // error that names it.
        assertTrue(((String) eval("select(2, pcall(fb.request, 'me', 'PUT', {}))")).contains("PUT"));

        eval("fb.request('broken', 'POST', {})");
        settle();
        assertEquals(true, eval("last.isError"));
        assertEquals("Log in again", eval("last.response"));
        // Lua numbers come back as doubles, so 190 and 463 from ERROR are compared as 190.0 and
        // 463.0.
        assertEquals(190.0, eval("last._errorCode"));
        assertEquals(463.0, eval("last._subErrorCode"));
        assertEquals("bad token", eval("last._errorMessage"));
    }

    @Test
    public void dialogsReportAndCancel() {
        Activity activity = GameHarness.launch(GAME).get();
        // A requests dialog with filter ALL raises an error whose message names that filter.
        assertTrue(((String) eval("select(2, pcall(fb.showDialog, 'requests', {filter = 'ALL'}))"))
                .contains("unsupported filter ALL"));

        eval("fb.showDialog('requests', {to = {'u1', 'u2'}, message = 'Play', filter = 'APP_USERS'})");
        settle();
        assertEquals("dialog", eval("last.type"));
        assertEquals("string", eval("type(last.requestId)"));
        // response is read like a list of recipients. get(1) returns u2, the second entry of to,
        // so it counts from zero.
        assertEquals("u2", eval("last.response:get(1)"));

        // The cancel is simulated by handing RESULT_CANCELED for the game-request code straight to
        // the activity.
        shadowOf(activity).callOnActivityResult(GameRequestDialog.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(true, eval("last.userCancelled"));

        eval("fb.showDialog('feed', {description = 'Come', link = 'http://localhost/game'})");
        settle();
        // A feed dialog that completes leaves userCancelled unset, which reaches Java as null.
        assertEquals(null, eval("last.userCancelled"));
        assertEquals("string", eval("type(last.response)"));
    }
}
