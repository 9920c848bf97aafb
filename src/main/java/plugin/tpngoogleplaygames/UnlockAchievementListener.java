/*
 * Reports a completed achievement unlock to a Lua listener. The callback dispatches a task to the
 * Lua runtime. That task builds an event with type "unlockAchievement" and a data table holding
 * the achievement id, calls the listener with it, and then releases the listener reference.
 */
package plugin.tpngoogleplaygames;

import br.com.draderex.tpnlibrary.LuaReference;
import br.com.draderex.tpnlibrary.LuaTools;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.naef.jnlua.LuaState;

public class UnlockAchievementListener extends Listener implements OnAchievementUpdatedListener {
    public UnlockAchievementListener(LuaReference listener) {
        super(listener);
    }


    public void onAchievementUpdated(int status, final String achievementId) {
        if (fListener.valid()) {
            // The Lua state is only touched inside the dispatched task, never directly in this
            // callback.
            TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
                @Override
                public void executeUsing(TPNRuntime runtime) {
                    LuaState L = runtime.getLuaState();
                    // The listener function is pushed first, so the event table built next sits
                    // above it as its single argument.
                    fListener.get(L);
                    LuaTools.newEvent(L, "unlockAchievement");
                    L.pushString("unlockAchievement");
                    L.setField(-2, "type");

                    L.newTable(1, 0);
                    {
                        L.pushString(achievementId);
                        L.setField(-2, "achievementId");
                    }
                    L.setField(-2, "data");

                    // Calls the listener with one argument and no results, popping both.
                    L.call(1, 0);

                    fListener.release(L);
                }
            });
        }
    }
}
