// Stand-in for the Parse SDK's ParseInstallation: the installation id is made once per install and
// kept in the app's SharedPreferences; the current installation is one of the objects the
// stand-in holds.
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ParseInstallation extends ParseObject {
    private static ParseInstallation current;
    private final String installationId;

    private ParseInstallation(String installationId) {
        this.installationId = installationId;
    }

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            SharedPreferences preferences = Parse.applicationContext.getSharedPreferences("com.parse",
                    Context.MODE_PRIVATE);
            String id = preferences.getString("installationId", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("installationId", id).apply();
            }
            current = new ParseInstallation(id);
            held.add(current);
        }
        return current;
    }

    public String getInstallationId() {
        return installationId;
    }
}
