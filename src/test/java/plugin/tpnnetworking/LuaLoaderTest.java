/*
 * Exercises net.request from plugin.tpnnetworking against a local HttpServer. Its routes echo,
 * redirect, send a large body, cut a body short, or hold the reply until the test releases it. The
 * Lua script appends each event's phase to events, keeps the final ended event and the latest
 * other event, and go stores the previous request id in old and the new one in id. Requests finish
 * on other threads, so tests poll with awaitEnded. The two semaphores let a test wait until /slow
 * has been entered and then choose when it answers.
 */
package plugin.tpnnetworking;

import static br.com.draderex.love.GameHarness.eval;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.draderex.love.GameHarness;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    /**
     * go clears ended before each request, so awaitEnded waits for that request rather than an
     * earlier one.
     */
    private static final String GAME = "net = require 'plugin.tpnnetworking'\nevents = ''\n"
            + "function listener(e) events = events .. e.phase .. ' '; if e.phase == 'ended' then ended = e else progress = e end end\n"
            + "function go(path, method, options) ended = nil; old = id; id = net.request(base .. path, method, listener, options)"
            + " return true end\n";
    /**
     * /slow releases a permit as soon as a request arrives, so a test knows the call is in flight
     * before it cancels or stops.
     */
    private final Semaphore entered = new Semaphore(0);
    /**
     * Each /slow request takes one permit before replying, waiting at most five seconds, so the
     * test decides when replies go out.
     */
    private final Semaphore release = new Semaphore(0);
    private HttpServer server;

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        // body.length() counts chars, which equals the byte count only for ASCII bodies such as
        // the ones used here.
        exchange.sendResponseHeaders(code, body.length());
        exchange.getResponseBody().write(body.getBytes());
        exchange.close();
    }

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // Copies the request's Echo header into the response, so tests see headers travel both
            // ways.
            exchange.getResponseHeaders().add("Echo", exchange.getRequestHeaders().getFirst("Echo"));
            respond(exchange, 200, exchange.getRequestMethod() + ":"
                    + new String(exchange.getRequestBody().readAllBytes()));
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/echo");
            respond(exchange, 307, "moved");
        });
        server.createContext("/big", exchange -> respond(exchange, 200, "x".repeat(10000)));
        server.createContext("/cut", exchange -> {
            // Announces 10 bytes but writes only 3, so the client sees the body end early.
            exchange.sendResponseHeaders(200, 10);
            exchange.getResponseBody().write("cut".getBytes());
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            entered.release();
            try {
                release.tryAcquire(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            respond(exchange, 200, "late");
        });
        // A thread pool lets /slow block while other requests are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer() {
        // Frees any /slow handler still waiting, so no handler thread stays blocked when the
        // server stops.
        release.release(10);
        server.stop(0);
    }

    private ActivityController<?> launch(int port) {
        return GameHarness.launch(GAME + "base = 'http://127.0.0.1:" + port + "'\n");
    }

    private static Object awaitEnded(String expression) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds in all, then evaluates the expression
        // even if ended is still nil.
        for (int i = 0; i < 100 && eval("ended") == null; i++) {
            Thread.sleep(50);
        }
        return eval(expression);
    }

    @Test
    public void requestSendsBodyAndHeadersAndReportsResponseOrFailure() throws Exception {
        launch(server.getAddress().getPort());
        eval("go('/echo', 'PUT', {headers = {Echo = 'hi'}, body = 'hello'})");
        assertEquals("false 200 PUT:hello hi text true", awaitEnded("tostring(ended.isError) .. ' ' .. ended.status"
                + " .. ' ' .. ended.response .. ' ' .. ended.responseHeaders.Echo .. ' ' .. ended.responseType"
                + " .. ' ' .. tostring(ended.requestId == id and ended.url == base .. '/echo')"));
        eval("go('/echo', 'POST', {headers = {Echo = 'no body'}})");
        // A POST with no body still reaches the server, which echoes the method and an empty body.
        assertEquals("200 POST:", awaitEnded("ended.status .. ' ' .. ended.response"));

        int closedPort;
        // Opening and closing a socket yields a port that nothing listens on, so the connection
        // fails and ends with status -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        launch(closedPort);
        eval("go('/echo', 'GET')");
        assertEquals("true -1", awaitEnded("tostring(ended.isError) .. ' ' .. ended.status"));
    }

    @Test
    public void bodyCutShortEndsAsFailure() throws Exception {
        launch(server.getAddress().getPort());
        eval("go('/cut', 'GET')");
        assertEquals("true -1 true", awaitEnded("tostring(ended.isError) .. ' ' .. ended.status"
                + " .. ' ' .. tostring(ended.response:len() > 0)"));
    }

    @Test
    public void downloadProgressComesBeforeEnded() throws Exception {
        launch(server.getAddress().getPort());
        eval("go('/big', 'GET', {progress = 'download'})");
        awaitEnded("ended");
        // One or more progress events come first, then exactly one ended, with nothing after it.
        assertTrue(((String) eval("events")).matches("(progress )+ended "));
        assertEquals(10000.0, eval("ended.response:len()"));
        // With progress set to 'download', the last progress event reports 10000 bytes against an
        // estimate of 10000.
        assertEquals("10000/10000", eval("progress.bytesTransferred .. '/' .. progress.bytesEstimated"));
    }

    @Test
    public void cancelEndsOnlyItsCallAndStopEndsAll() throws Exception {
        ActivityController<?> game = launch(server.getAddress().getPort());
        eval("go('/slow', 'GET')");
        assertTrue(entered.tryAcquire(5, TimeUnit.SECONDS));
        // Cancelling a request in flight ends it as an error with status -1, without waiting for
        // the server.
        eval("net.cancel(id) or true");
        assertEquals("true -1", awaitEnded("tostring(ended.isError) .. ' ' .. ended.status"));

        eval("go('/slow', 'GET')");
        assertTrue(entered.tryAcquire(5, TimeUnit.SECONDS));
        // Cancelling old, the request that already ended, must leave the new one alone. Two
        // permits free this handler and the earlier one still waiting, and the new request ends
        // with 200.
        eval("net.cancel(old) or true");
        release.release(2);
        assertEquals(200.0, awaitEnded("ended.status"));

        // Drops any leftover permits, so the next /slow request really blocks.
        release.drainPermits();
        eval("go('/slow', 'GET')");
        assertTrue(entered.tryAcquire(5, TimeUnit.SECONDS));
        // Stopping and restarting the activity ends the open request as a failure with status -1.
        game.pause().stop().restart().resume();
        assertEquals("true -1", awaitEnded("tostring(ended.isError) .. ' ' .. ended.status"));
    }

    @Test
    public void postRedirectedBy307KeepsMethodBodyAndHeaders() throws Exception {
        launch(server.getAddress().getPort());
        // /moved answers 307 pointing to /echo. The echoed method, body and header show that the
        // redirect kept all three.
        eval("go('/moved', 'POST', {headers = {Echo = 'again'}, body = 'data'})");
        assertEquals("200 POST:data again", awaitEnded("ended.status .. ' ' .. ended.response"
                + " .. ' ' .. ended.responseHeaders.Echo"));
    }
}
