package plugin.tpngoogleplaygames;

import static br.com.draderex.love.GameHarness.eval;
import static br.com.draderex.love.GameHarness.settle;
import static org.junit.Assert.assertEquals;

import br.com.draderex.love.GameHarness;
import br.com.draderex.tpnlibrary.LuaReference;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    private static final String GAME = "count = 0\nfunction listener(e) got = e; count = count + 1 end\n";

    private static LuaReference listener() {
        final LuaReference reference = new LuaReference();
        TPNEnvironment.dispatchTask(runtime -> {
            runtime.getLuaState().getGlobal("listener");
            reference.save(runtime.getLuaState());
        });
        settle();
        return reference;
    }

    @Test
    public void invitationReachesTheLuaListener() {
        GameHarness.launch(GAME);
        new InvitationReceivedListener(listener()).onInvitationReceived(
                new Invitation("inv-1", new Participant("p-7", "Ann")));
        settle();
        assertEquals("invitationReceived", eval("got.name"));
        assertEquals("invitationReceived", eval("got.type"));
        assertEquals("inv-1", eval("got.data.id"));
        assertEquals("p-7", eval("got.data.inviter.id"));
        assertEquals("Ann", eval("got.data.inviter.name"));
    }

    @Test
    public void achievementIsReportedOnceThenReleased() {
        GameHarness.launch(GAME);
        UnlockAchievementListener unlock = new UnlockAchievementListener(listener());
        unlock.onAchievementUpdated(0, "ach-1");
        settle();
        assertEquals("unlockAchievement", eval("got.type"));
        assertEquals("ach-1", eval("got.data.achievementId"));

        unlock.onAchievementUpdated(0, "ach-2");
        new InvitationReceivedListener(new LuaReference()).onInvitationReceived(new Invitation("inv-2", null));
        settle();
        assertEquals(1.0, eval("count"));
    }
}
