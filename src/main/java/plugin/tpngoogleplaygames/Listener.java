package plugin.tpngoogleplaygames;

import br.com.draderex.tpnlibrary.LuaReference;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.naef.jnlua.LuaState;

/**
 * Base of the Play Games listeners: holds the Lua listener they dispatch to.
 */
public class Listener {
    protected final LuaReference fListener;

    public Listener(final LuaReference listener) {
        fListener = listener;
    }

    /**
     * Pushes a table with the invitation's id and its inviter (participant id and display name).
     */
    protected void pushInvitationToLua(final LuaState L, final Invitation invitation) {
        L.newTable();
        L.pushString(invitation.getInvitationId());
        L.setField(-2, "id");

        final Participant inviter = invitation.getInviter();
        if (inviter != null) {
            L.newTable();
            L.pushString(inviter.getParticipantId());
            L.setField(-2, "id");
            L.pushString(inviter.getDisplayName());
            L.setField(-2, "name");
            L.setField(-2, "inviter");
        }
    }
}
