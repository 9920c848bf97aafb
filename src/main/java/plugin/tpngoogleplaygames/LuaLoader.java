package plugin.tpngoogleplaygames;

import br.com.draderex.tpnlibrary.JF;
import br.com.draderex.tpnlibrary.LuaReference;

import com.google.android.gms.games.GamesClient;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Lua access to Play Games: setInvitationListener(listener) reports each invitation the client
 * receives as "invitationReceived", and unlockAchievement(achievementId, listener) reports the
 * client's answer as "unlockAchievement".
 */
public class LuaLoader implements JavaFunction {

    private final GamesClient client = new GamesClient();

    @Override
    public int invoke(LuaState L) {
        L.register(L.checkString(1), new NamedJavaFunction[]{
                new JF("setInvitationListener", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        // Extra arguments are dropped so that save stores argument 1.
                        L.setTop(1);
                        L.checkType(1, LuaType.FUNCTION);
                        LuaReference listener = new LuaReference();
                        listener.save(L);
                        client.registerInvitationListener(new InvitationReceivedListener(listener));
                        return 0;
                    }
                }),
                new JF("unlockAchievement", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        String achievementId = L.checkString(1);
                        // Extra arguments are dropped so that save stores argument 2.
                        L.setTop(2);
                        L.checkType(2, LuaType.FUNCTION);
                        LuaReference listener = new LuaReference();
                        listener.save(L);
                        client.unlockAchievementImmediate(new UnlockAchievementListener(listener), achievementId);
                        return 0;
                    }
                })
        });
        return 1;
    }
}
