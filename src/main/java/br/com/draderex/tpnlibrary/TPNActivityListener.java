package br.com.draderex.tpnlibrary;

import android.content.Intent;

/**
 * Receives the game activity's lifecycle through {@link TPNEnvironment}.
 */
public interface TPNActivityListener {
    void onActivityResult(int requestCode, int resultCode, Intent intent);

    void onCreate();

    void onStart();

    void onStop();

    void onPause();

    void onResume();

    void onDestroy();
}
