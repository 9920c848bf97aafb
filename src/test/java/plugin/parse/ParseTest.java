/*
 * Tests the Parse plugin's Lua bindings inside the game harness, reading most outcomes from log
 * lines under the Parse, ParseFacebookUtils and Crashlytics tags. forgetInit fetches the loader
 * through the last entry of package.loaders and clears its two init flags by reflection. Work on
 * the Lua state is dispatched through TPNEnvironment, and GameHarness.settle runs before its
 * result is read. The tests cover one-time init, the file and installation wrappers, forwarding of
 * activity results, the one-shot callback table, and the CustomConverter kept per activity start.
 */
package plugin.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import br.com.draderex.love.GameHarness;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.facebook.FacebookSdk;
import com.naef.jnlua.Converter;
import com.naef.jnlua.LuaState;
import com.parse.ParseException;
import com.parse.ParseFile;

import java.lang.reflect.Field;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ParseTest {
    private static final String GAME = "parse = require 'plugin.parse'\n";
    /**
     * The server URL has no trailing slash; the logged initialize shows one appended.
     */
    private static final String INIT = "parse.init('app', 'key', 'http://localhost/parse')";

    private static String logs(String tag) {
        // Joins every message under the tag, each followed by a newline, so whole call sequences
        // can be compared exactly.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg + "\n").collect(Collectors.joining());
    }

    private static Converter converter() {
        final Converter[] converter = new Converter[1];
        // The task runs on the runtime, and the one-element array carries the converter out of the
        // lambda; settle lets the dispatched task run before the slot is read.
        TPNEnvironment.dispatchTask(runtime -> converter[0] = runtime.getLuaState().getConverter());
        GameHarness.settle();
        return converter[0];
    }

    /** Lets the next init run as the first of the process: the loader is cached for the whole run. */
    private static void forgetInit() throws Exception {
        // Calling the last loader with the module name hands back the LuaLoader object itself.
        LuaLoader loader = (LuaLoader) GameHarness.eval("package.loaders[#package.loaders]('plugin.parse')");
        // Both flags are reset, so the next init sets up Parse again and, unless told not to,
        // Facebook too.
        for (String name : new String[] {"pluginInitialized", "facebookInitialized"}) {
            Field field = LuaLoader.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(loader, false);
        }
    }

    @Test
    public void initSetsUpParseOnceAndFacebookUnlessFalse() throws Exception {
        GameHarness.launch(GAME);
        forgetInit();
        // Without a server URL, init raises and pcall returns false. The failed call does not
        // count as the first init, since the following one still logs.
        assertEquals(false, GameHarness.eval("pcall(parse.init, 'app', 'key')"));
        GameHarness.eval(INIT);
        // A second init with other values is ignored: the log keeps one initialize, with the first
        // values.
        GameHarness.eval("parse.init('other', 'other', 'http://other')");
        String parse = "initialize applicationId=app clientKey=key server=http://localhost/parse/\nsetLogLevel 2\n";
        assertEquals(parse, logs("Parse"));
        String facebook = "initialize callbackRequestCodeOffset=" + FacebookSdk.getCallbackRequestCodeOffset() + "\n";
        assertEquals(facebook, logs("ParseFacebookUtils"));
        forgetInit();
        // After forgetInit, passing false as the fourth argument sets up Parse again but not
        // Facebook, whose log still holds one initialize.
        GameHarness.eval("parse.init('app', 'key', 'http://localhost/parse', false)");
        assertEquals(parse + parse, logs("Parse"));
        assertEquals(facebook, logs("ParseFacebookUtils"));
    }

    @Test
    public void enableLocalDatastoreReturnsNothing() {
        GameHarness.launch(GAME);
        // select('#') counts 0, so the call returns no values, not even nil.
        assertEquals(0.0, GameHarness.eval("select('#', parse.enableLocalDatastore())"));
    }

    @Test
    public void fileNewMakesParseFileAndChecksArguments() {
        GameHarness.launch(GAME + "file = parse.File.new('a.txt', 'abc')\n");
        assertTrue(GameHarness.eval("file") instanceof ParseFile);
        // A table as the content makes File.new raise.
        assertEquals(false, GameHarness.eval("pcall(parse.File.new, 'a.txt', {})"));
    }

    @Test
    public void currentInstallationGivesIdSetsTokenAndFetches() {
        // early is read right after both fetches and is 0, while calls is 1 once launch has
        // settled. So the success callback runs after the calling Lua code returns, and fetch(nil)
        // adds no call.
        GameHarness.launch(GAME + INIT + "\ninstallation = parse.Installation.getCurrentInstallation()\n"
                + "installation:setFirebaseDeviceToken('token-1')\ncalls = 0\n"
                + "installation:fetch({success = function(i) calls = calls + 1; fetched = i:getInstallationId() end})\n"
                + "installation:fetch(nil)\nearly = calls\n"
                + "ok, err = pcall(installation.setFirebaseDeviceToken, installation, {})\n");
        java.lang.Object id = GameHarness.eval("installation:getInstallationId()");
        assertNotNull(id);
        assertEquals(id, GameHarness.eval("fetched"));
        assertEquals(1.0, GameHarness.eval("calls"));
        assertEquals(0.0, GameHarness.eval("early"));
        // The token is put under firebaseDeviceToken. A table argument raises an error naming the
        // method, and nothing is put.
        assertTrue(logs("Parse").contains("put firebaseDeviceToken=token-1\n"));
        assertEquals(false, GameHarness.eval("ok"));
        assertTrue((String) GameHarness.eval("err"), ((String) GameHarness.eval("err")).contains("setFirebaseDeviceToken"));
        assertFalse(logs("Parse").contains("firebaseDeviceToken=table"));
    }

    @Test
    public void activityResultsReachParseFacebookUtils() {
        ActivityController<Activity> game = GameHarness.launch(GAME);
        Intent login = new Intent("login");
        // Sent back with RESULT_OK, which is -1, the result reaches ParseFacebookUtils with its
        // request code and result code.
        game.get().startActivityForResult(login, 64206);
        shadowOf(game.get()).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertTrue(logs("ParseFacebookUtils").contains("onActivityResult requestCode=64206 resultCode=-1"));
    }

    @Test
    public void callbackTableCallsOneFieldOnceAndSkipsAMissingOne() {
        GameHarness.launch(GAME + "calls = 0\nhandlers = {error = function(e, o) calls = calls + 1; message = e:getMessage() .. ' ' .. tostring(o) end}\n");
        TaskDispatcher loader = (TaskDispatcher) GameHarness.eval("package.loaders[#package.loaders]('plugin.parse')");
        final CallbackTable[] tables = new CallbackTable[2];
        TPNEnvironment.dispatchTask(runtime -> {
            LuaState lua = runtime.getLuaState();
            lua.getGlobal("handlers");
            // Two separate tables are made from the same handlers value; each is one-shot on its
            // own.
            tables[0] = CallbackTable.createFromStack(lua, -1);
            tables[1] = CallbackTable.createFromStack(lua, -1);
            lua.pop(1);
        });
        GameHarness.settle();
        // With an exception, the error field is called with it and the extra argument, giving
        // "gone object".
        tables[0].callCallback(loader, new ParseException(ParseException.OBJECT_NOT_FOUND, "gone"), "object");
        GameHarness.settle();
        // A second call on the same table is dropped, so calls stays 1.
        tables[0].callCallback(loader, new ParseException(ParseException.OBJECT_NOT_FOUND, "again"));
        // A call without an exception does not reach error, and handlers has no other field;
        // nothing is called, and nothing is logged under Crashlytics.
        tables[1].callCallback(loader, null);
        GameHarness.settle();
        assertEquals(1.0, GameHarness.eval("calls"));
        assertEquals("gone object", GameHarness.eval("message"));
        assertEquals("", logs("Crashlytics"));
    }

    @Test
    public void converterIsInstalledOnceAndAgainAfterARestart() {
        ActivityController<Activity> game = GameHarness.launch(GAME + INIT);
        Converter installed = converter();
        assertTrue(installed instanceof CustomConverter);
        // Running init again on the same activity keeps the installed converter.
        GameHarness.eval(INIT);
        assertSame(installed, converter());
        // After the activity is stopped and started, a different CustomConverter is already in
        // place, and a further init keeps that one.
        game.pause().stop().start().resume();
        Converter restarted = converter();
        assertTrue(restarted instanceof CustomConverter);
        assertNotSame(installed, restarted);
        GameHarness.eval(INIT);
        assertSame(restarted, converter());
    }
}
