/*
 * Checks that the Lua games plugin turns invitation and achievement callbacks into events for a
 * Lua listener. The listener stores the event in got and counts calls in count.
 */
package plugin.tpngoogleplaygames;

import static br.com.draderex.love.GameHarness.eval;
import static br.com.draderex.love.GameHarness.launch;
import static br.com.draderex.love.GameHarness.settle;
import static org.junit.Assert.assertEquals;

import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    private static final String GAME = "games = require 'plugin.tpngoogleplaygames'\n"
            + "count = 0\nfunction listener(e) got = e; count = count + 1 end\n";

    @Test
    public void invitationReachesTheLuaListener() {
        launch(GAME + "games.setInvitationListener(listener)");
        // Calls the listener the plugin registered on GamesClient directly, as if an invitation
        // had arrived from player p-7.
        GamesClient.invitationListener.onInvitationReceived(new Invitation("inv-1", new Participant("p-7", "Ann")));
        settle();
        assertEquals("invitationReceived", eval("got.name"));
        assertEquals("invitationReceived", eval("got.type"));
        assertEquals("inv-1", eval("got.data.id"));
        assertEquals("p-7", eval("got.data.inviter.id"));
        assertEquals("Ann", eval("got.data.inviter.name"));
    }

    @Test
    public void unlockedAchievementIsReportedOnce() {
        launch(GAME + "games.unlockAchievement('ach-1', listener)");
        settle();
        assertEquals("unlockAchievement", eval("got.type"));
        assertEquals("ach-1", eval("got.data.achievementId"));
        // A count of 1 shows that the unlock was reported exactly once.
        assertEquals(1.0, eval("count"));
        // Passing the string 'listener' instead of a function makes unlockAchievement raise an
        // error, so pcall returns false.
        assertEquals(false, eval("pcall(games.unlockAchievement, 'ach-2', 'listener')"));
    }
}
