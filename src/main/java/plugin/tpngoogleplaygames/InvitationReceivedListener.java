/*
 * Forwards received game invitations to a Lua listener reference held by the Listener base class.
 * Each invitation becomes an invitationReceived event, built and delivered on the Lua runtime
 * thread, with the invitation's fields under data; removals are ignored.
 */
package plugin.tpngoogleplaygames;

import br.com.draderex.tpnlibrary.LuaReference;
import br.com.draderex.tpnlibrary.LuaTools;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.naef.jnlua.LuaState;

public class InvitationReceivedListener extends Listener implements OnInvitationReceivedListener {
  public InvitationReceivedListener(final LuaReference listener) {
    super(listener);
  }
  public void onInvitationReceived(final Invitation invitation) {
    // If the reference is no longer valid, the invitation is dropped without dispatching anything.
    if (fListener.valid()) {
        TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
           public void executeUsing(final TPNRuntime runtime) {
               final LuaState L = runtime.getLuaState();

               fListener.get(L);
               LuaTools.newEvent(L, "invitationReceived");
               L.pushString("invitationReceived");
               L.setField(-2, "type");

                pushInvitationToLua(L, invitation);

               L.setField(-2, "data");

               // The stack holds the listener and then the event table, so the listener is called
               // with that one table.
               L.call(1, 0);
           }
        });
    }
  }
  public void onInvitationRemoved(String invitationId) {
  }
}
