/*
 * Runs in the background after the messaging plugin starts it, fetches the current Firebase
 * registration token and hands it to the Lua runtime as a notification event of type
 * firebaseRegistration.
 */
package plugin.firebase_messaging;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import br.com.draderex.tpnlibrary.LuaTools;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

/**
  * This class handle registration to Firebase Messaging
 */
public class RegistrationIntentService extends IntentService {

  private static final String TAG = "FirebaseRegIntentServ";

  public RegistrationIntentService() {
    // The tag doubles as the name of the IntentService worker thread.
    super(TAG);
  }

  private FirebaseInstanceId getInstanceId()
  {
      return FirebaseInstanceId.getInstance();
  }

  private void sendRegistrationToken(String token) {
    Log.i(TAG, "Firebase Registration Token: " + token);

    // Dispatch to Corona
    if (token != null) {
      // A null token is only logged. Otherwise, a token "abc" becomes the event {name =
      // "notification", type = "firebaseRegistration", token = "abc"}.
      Map <Object,Object> event = new HashMap <>();
      event.put("name", "notification");
      event.put("type", "firebaseRegistration");
      event.put("token", token);

      TPNEnvironment.dispatchTask(LuaTools.createRuntimeEventDispatchTask(event));
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    try {
      // Notify Corona about the refresh
      sendRegistrationToken(getInstanceId().getToken());
    } catch (Exception e) {
      // Any failure is only logged at debug level, so no event is sent for this intent.
      Log.d(TAG, "Failed to complete token refresh", e);
    }
  }

}
