package plugin.parse;

import br.com.draderex.tpnlibrary.TPNRuntimeTask;

/**
 * Queues work for the Lua side, where it runs at the next flush of native callbacks.
 */
public interface TaskDispatcher {

    void dispatchTask(TPNRuntimeTask task);

    Util getUtil();

} // /interface TaskDispatcher
