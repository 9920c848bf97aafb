package br.com.draderex.tpnlibrary;

/**
 * Receives permission request results through {@link TPNEnvironment}.
 */
public interface TPNPermissionListener {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
