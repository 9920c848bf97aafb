package br.com.draderex.tpnlibrary;

/**
 * Queues tasks for the Lua runtime; set with {@link TPNEnvironment#setRuntimeTaskDispatcher}.
 */
public interface TPNRuntimeTaskDispatcher {
    void send(TPNRuntimeTask task);
}
