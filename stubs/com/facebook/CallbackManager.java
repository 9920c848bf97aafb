// Stand-in for the Facebook SDK's CallbackManager (sign-in service, not rebuilt): activity results
// handed to onActivityResult reach the callback registered for their request code.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
