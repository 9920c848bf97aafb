/*
 * Tests TPNEnvironment's listener rules and the LuaTools and LuaReference helpers on bare Lua
 * states, with no game running. Recorder adds its name on onStart and then runs a hook, so a test
 * can change the registrations in the middle of a notification.
 */
package br.com.draderex.tpnlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Bundle;

import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static class Recorder implements TPNActivityListener {
        final List<String> calls;
        final String name;
        Runnable onStart = () -> { };

        Recorder(String name, List<String> calls) {
            this.name = name;
            this.calls = calls;
        }

        public void onActivityResult(int requestCode, int resultCode, Intent intent) { }
        public void onCreate() { }
        public void onStart() {
            calls.add(name);
            onStart.run();
        }
        public void onStop() { }
        public void onPause() { }
        public void onResume() { }
        public void onDestroy() { }
    }

    @Test
    public void registeringDuringANotificationIsDeferredAndCodesCountUpAcrossKinds() {
        List<String> calls = new ArrayList<String>();
        Recorder first = new Recorder("first", calls);
        Recorder second = new Recorder("second", calls);
        // Registration returns a code, and the next registration, even of a permission listener,
        // gets the code one higher.
        int code = TPNEnvironment.registerActivityListeners(first);
        assertEquals(code + 1, TPNEnvironment.registerPermissionListeners((c, p, r) -> { }));
        // During the first notifyOnStart, first registers second and removes itself. Those changes
        // only apply after that round, so the first round calls only first and the next round
        // calls only second.
        first.onStart = () -> {
            TPNEnvironment.registerActivityListeners(second);
            TPNEnvironment.unregisterActivityListeners(first);
        };
        TPNEnvironment.notifyOnStart();
        assertEquals("[first]", calls.toString());
        TPNEnvironment.notifyOnStart();
        assertEquals("[first, second]", calls.toString());
        TPNEnvironment.unregisterActivityListeners(second);
        // With second removed no activity listener is left, so this round adds nothing.
        TPNEnvironment.notifyOnStart();
        assertEquals("[first, second]", calls.toString());

        // A permission listener may unregister itself while results are handed out.
        TPNPermissionListener[] once = new TPNPermissionListener[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            // Each listener records itself and then unregisters itself. The first notification
            // calls both (calls grows from 2 to 4), and the second calls neither.
            once[i] = (c, p, r) -> {
                calls.add("permission " + n);
                TPNEnvironment.unregisterPermissionListeners(once[n]);
            };
            TPNEnvironment.registerPermissionListeners(once[i]);
        }
        TPNEnvironment.notifyPermissionResult(1, new String[0], new int[0]);
        TPNEnvironment.notifyPermissionResult(1, new String[0], new int[0]);
        assertEquals(4, calls.size());
    }

    /**
     * Opens the standard libraries, compiles the chunk with loadstring and calls it. This leaves
     * its single result on top (index -1, which is also index 1 because the stack started empty).
     */
    private static LuaState run(String lua) {
        LuaState state = new LuaState();
        state.openLibs();
        state.getGlobal("loadstring");
        state.pushString(lua);
        state.call(1, 1);
        state.call(0, 1);
        return state;
    }

    @Test
    public void checkBundleAndCheckArrayRejectWrongValues() {
        // Values map by Lua type: a string stays a string, a number becomes a double (2 to 2.0)
        // and a boolean stays a boolean. A nested table raises UnsupportedOperationException.
        Bundle bundle = LuaTools.checkBundle(run("return {a = 'x', b = 2, c = true}"), -1);
        assertEquals("x", bundle.getString("a"));
        assertEquals(2.0, bundle.getDouble("b"), 0);
        assertTrue(bundle.getBoolean("c"));
        try {
            LuaTools.checkBundle(run("return {a = {}}"), -1);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        // checkArray reads the table at index 1 as a list of the given class; an argument that is
        // not a table raises LuaRuntimeException.
        assertEquals("[a, b]", LuaTools.checkArray(run("return {'a', 'b'}"), 1, String.class).toString());
        try {
            LuaTools.checkArray(run("return 'not a table'"), 1, String.class);
            fail();
        } catch (LuaRuntimeException expected) {
        }
        // For {1, {}} the conversion fails with ClassCastException, and the stack must still hold
        // only the table (top 1) afterwards.
        LuaState state = run("return {1, {}}");
        try {
            LuaTools.checkArray(state, 1, String.class);
            fail();
        } catch (ClassCastException expected) {
            assertEquals(1, state.getTop());
        }
    }

    @Test
    public void referencesAreReleasedOnceAndTheirSlotReused() {
        LuaState state = run("return 'kept'");
        // A reference is invalid until save takes the value on top; get pushes that value again,
        // and release makes it invalid. A second release must not fail.
        LuaReference reference = new LuaReference();
        assertFalse(reference.valid());
        reference.save(state);
        assertTrue(reference.valid());
        reference.get(state);
        assertEquals("kept", state.toString(-1));
        reference.release(state);
        assertFalse(reference.valid());
        reference.release(state);

        // After the release, two more references are saved. next must still give back 'other', so
        // a reused slot is never shared by two live references.
        LuaReference next = new LuaReference();
        state.pushString("other");
        next.save(state);
        state.pushString("third");
        new LuaReference().save(state);
        next.get(state);
        assertEquals("other", state.toString(-1));
    }
}
