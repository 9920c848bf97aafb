package br.com.draderex.tpnlibrary;

/**
 * Work queued from any thread that runs on the Lua side at the next _flushNativeCallbacks().
 */
public interface TPNRuntimeTask {
    void executeUsing(TPNRuntime runtime);
}
