/*
 * Exposes an ad network to Lua as a library of functions. Calling this object with a library name
 * registers init, registerBlockInterface, registerVideoCallbacks and backKeyPressed, plus whatever
 * functions each wrapper contributes, under that name. Lua's init converts its table argument into
 * a Bundle, registers this object for activity events, and then hands off to the subclass's init.
 * The notify methods queue runtime tasks that call the stored Lua callbacks. On destroy, every
 * stored reference is forgotten.
 */
package br.com.draderex.tpnads;

import android.content.Intent;
import android.os.Bundle;

import br.com.draderex.tpnlibrary.CallbackFunction;
import br.com.draderex.tpnlibrary.LuaReference;
import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

public abstract class TPNAdNetwork implements JavaFunction, TPNActivityListener {
    protected ArrayList<WrapperBase> wrappers;
    /**
     * Serves two roles: it is the Lua function registerBlockInterface, which stores its argument,
     * and it is the stored reference that notifyBlockInterface later calls.
     */
    private CallbackFunction blockInterfaceCallback = new CallbackFunction("registerBlockInterface");
    /**
     * Invalid until registerVideoCallbacks stores a function, so notifications sent before then do
     * nothing.
     */
    private LuaReference videoStartedCallback = new LuaReference();
    private LuaReference videoEndedCallback = new LuaReference();
    public static final String SMALL_TABLET_BANNER = "smallBanner"; // 480x60
    public static final String LARGE_TABLET_BANNER = "largeBanner"; // 728x90
    public static final int BANNER_AD_WIDTH = 320;
    public static final int BANNER_AD_HEIGHT = 50;
    public static final int LARGE_TABLET_BANNER_WIDTH = 728;
    public static final int LARGE_TABLET_BANNER_HEIGHT = 90;
    public static final int SMALL_TABLET_BANNER_WIDTH = 480;
    public static final int SMALL_TABLET_BANNER_HEIGHT = 60;

    /**
     * add all wrapper classes where needed in the implementing class
     */
    protected abstract void addWrappers();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    /**
     * discard only resets each index to -1 and never calls unref, so the registry entries stay
     * until the Lua state itself goes away. The wrapper list is non-null here because
     * getLuaMethods creates it before Lua can call init, and init is what registers this listener.
     */
    protected void discardReferences() {
        blockInterfaceCallback.discard();
        videoStartedCallback.discard();
        videoEndedCallback.discard();
        for (WrapperBase wrapper : wrappers) {
            wrapper.discardReferences();
        }
    }

    /** called when the "backKeyPressed" Lua function is invoked; does nothing by default */
    protected void backKeyPressed() {

    }

    /** should return a list of LuaFunctions that belong to the library
     * @return ArrayList of LuaFunctions
     */
    protected ArrayList<NamedJavaFunction> getLuaMethods() {
        ArrayList<NamedJavaFunction> methods = new ArrayList<NamedJavaFunction>();
        methods.add(new initFunction());
        methods.add(blockInterfaceCallback);
        methods.add(new registerVideoCallbacksFunction());
        methods.add(new backKeyPressedFunction());
        // A fresh list is built on each call, so invoking the library again calls addWrappers
        // again and replaces the earlier wrappers.
        wrappers = new ArrayList<WrapperBase>();
        addWrappers();
        for (WrapperBase wrapper : wrappers) {
            wrapper.addFunctions(methods);
        }
        return methods;
    }

    /**
     * initializes the AdNetwork in the SDK
     * @param values string/number init values for the network
     */
    protected abstract void init(Bundle values);

    @Override
    public int invoke(LuaState luaState) {
        String libraryName = luaState.checkString(1);
        ArrayList<NamedJavaFunction> methods = getLuaMethods();
        // The library name is taken from the first argument. For example, passing "ads" registers
        // ads.init, ads.registerVideoCallbacks and the others.
        luaState.register(libraryName, methods.toArray(new NamedJavaFunction[methods.size()]));
        // Returning 1 hands the value on top of the stack back to the Lua caller.
        return 1;
    }

    @Override
    public void onCreate() { }
    @Override
    public void onStart() { }
    @Override
    public void onStop() { }
    @Override
    public void onPause() { }
    @Override
    public void onResume() { }

    @Override
    public void onDestroy() {
        discardReferences();
    }

    protected void notifyBlockInterface() {
        // The callback runs later, inside a runtime task, so this is safe to call from SDK
        // threads. If no dispatcher has been set yet, the call is only logged.
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            @Override
            public void executeUsing(TPNRuntime runtime) {
                blockInterfaceCallback.callFunction(runtime);
            }
        });
    }

    protected void notifyVideoEnded() {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            @Override
            public void executeUsing(TPNRuntime runtime) {
                // Validity is checked when the task runs, not when it is queued, so callbacks
                // registered in the meantime are honored.
                if(videoEndedCallback.valid()) {
                    LuaState luaState = runtime.getLuaState();
                    videoEndedCallback.get(luaState);
                    luaState.call(0, 0);
                }
            }
        });
    }

    protected void notifyVideoStarted() {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
            @Override
            public void executeUsing(TPNRuntime runtime) {
                if(videoStartedCallback.valid()) {
                    LuaState luaState = runtime.getLuaState();
                    videoStartedCallback.get(luaState);
                    luaState.call(0, 0);
                }
            }
        });
    }

    /**
     * returns the "init" lua function
     * additional init values can be set via a lua table
     * the ad network is registered as an activity listener
     * before the platform specific initialization (in the child overridden method) is called
     */
    private class initFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState luaState) {
            luaState.checkType(1, LuaType.TABLE);
            Bundle bundle = new Bundle();
            // A nil key starts the next() traversal. Each step pushes a key and its value, and the
            // pop after each step leaves the key in place for the next call.
            luaState.pushNil();
            while (luaState.next(1)) {
                switch (luaState.type(-1)) {
                    case NUMBER:
                        // checkString turns numeric keys into strings. For example, {appId="x",
                        // timeout=30} yields putString("appId","x") and putDouble("timeout",30.0).
                        bundle.putDouble(luaState.checkString(-2), luaState.checkNumber(-1));
                        break;
                    case STRING:
                        bundle.putString(luaState.checkString(-2), luaState.checkString(-1));
                        break;
                    default:
                        // Boolean, table and function values abort init before the listener is
                        // registered and before init is called.
                        throw new UnsupportedOperationException(
                                "AdNetwork: init values must be string or number");
                }
                luaState.pop(1);
            }
            // activityListeners is a HashSet, so calling init more than once does not add this
            // object twice.
            TPNEnvironment.registerActivityListeners(TPNAdNetwork.this);
            init(bundle);
            return 0;
        }
    }

    private class backKeyPressedFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "backKeyPressed";
        }

        @Override
        public int invoke(LuaState luaState) {
            backKeyPressed();
            return 0;
        }
    }

    private class registerVideoCallbacksFunction implements NamedJavaFunction {
        @Override
        public String getName() {
            return "registerVideoCallbacks";
        }

        @Override
        public int invoke(LuaState luaState) {
            // Padding or truncating to exactly two arguments makes a missing callback fail the
            // type check and puts the second argument on top of the stack.
            luaState.setTop(2);
            luaState.checkType(1, LuaType.FUNCTION);
            luaState.checkType(2, LuaType.FUNCTION);
            // saving pops the top value: the second argument is the "ended" callback
            videoEndedCallback.save(luaState);
            // The first save popped the "ended" callback, so the first argument is now on top.
            videoStartedCallback.save(luaState);
            return 0;
        }
    }
}
