/*
 * Drives the native misc plugin from Lua under Robolectric and checks its answers against what the
 * shadowed Android services report. Each test launches the game with the plugin bound to misc,
 * then evaluates Lua calls through GameHarness.eval. launch takes away the started-for-result
 * entry that launching leaves, so the plugin's own permission request can be found afterwards. For
 * gallery saves, saveAndAnswer answers that request when there is one and then reads every image
 * row back from the media store. Sharing is checked through the chooser intent and the content URI
 * it carries.
 */
package plugin.nativemisc;

import static br.com.draderex.love.GameHarness.eval;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import br.com.draderex.love.GameHarness;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.iid.InstanceID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NativeMiscTest {
    /**
     * The permission request intent lists its names under NAMES, and the reply built in
     * saveAndAnswer puts the names and the matching grant results under NAMES and RESULTS.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /**
     * The expected gallery content, the same four bytes as the Lua literal passed to
     * saveToGallery.
     */
    private static final byte[] PNG = {(byte) 137, 'P', 'N', 'G'};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The next call to getNextStartedActivityForResult on the returned activity yields only a
     * request made after launch.
     */
    private Activity launch() {
        Activity activity = GameHarness.launch("misc = require 'plugin.nativemisc'").get();
        shadowOf(activity).getNextStartedActivityForResult(); // the splash's start of the game
        return activity;
    }

    @Test
    public void reportsTheDevice() throws Exception {
        // Total memory is seeded before launch so the plugin reads it from the shadowed
        // ActivityManager.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 3000000000L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        launch();
        assertEquals(Build.MODEL, eval("misc.getDeviceModel()"));
        // Lua numbers reach Java as doubles, so the integer API level is compared as a double, and
        // the memory total as 3e9.
        assertEquals((double) Build.VERSION.SDK_INT, eval("misc.getAndroidApiLevel()"));
        assertEquals(Locale.getDefault().getLanguage(), eval("misc.getDeviceLanguage()"));
        assertEquals(3e9, eval("misc.getDeviceMemoryTotal()"));
        assertEquals(true, eval("misc.hasAppInstalled('" + app.getPackageName() + "')"));
        assertEquals(false, eval("misc.hasAppInstalled('com.example.absent')"));
        assertEquals(InstanceID.getInstance(app).getId(), eval("misc.getDeviceId()"));
        // With no Play Services package installed the call returns no values at all: select('#')
        // counts zero results, not a single nil.
        assertEquals(0.0, eval("select('#', misc.getAdvertisingId())"));
        // Once a package named com.google.android.gms is installed in the shadow package manager,
        // the call returns the id that AdvertisingIdClient gives directly.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), eval("misc.getAdvertisingId()"));
        // With limit_ad_tracking set to 1 the call returns exactly one value and it is nil, so the
        // count is 1 and tostring gives "nil".
        Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 1);
        assertEquals("1 nil", eval("select('#', misc.getAdvertisingId()) .. ' ' .. tostring(misc.getAdvertisingId())"));
    }

    /** Saves, grants or denies storage if the game asks, returns the bytes of the gallery's images. */
    private byte[] saveAndAnswer(Activity activity, boolean granted) throws IOException {
        // Lua's \ddd escape is decimal, so '\137PNG' is the four bytes of PNG.
        eval("misc.saveToGallery('\\137PNG')");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A null request means the plugin did not ask, because storage was already granted before
        // launch or by an earlier answer.
        if (request != null) {
            String[] names = request.intent.getStringArrayExtra(NAMES);
            // The request must name write external storage and nothing else.
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);
            // The shadow grant comes before the result is delivered, so any permission check made
            // while the result is handled already sees it.
            if (granted) {
                shadowOf(app).grantPermissions(names);
            }
            // The reply always carries RESULT_OK; whether storage was granted is told only by the
            // value in the int array.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(NAMES, names)
                    .putExtra(RESULTS, new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        }
        // Concatenates the bytes of every row in the external images table in cursor order; with
        // no rows the result is empty, which is how a denied save shows.
        ByteArrayOutputStream images = new ByteArrayOutputStream();
        Uri table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor rows = app.getContentResolver().query(table, new String[] {MediaStore.Images.Media._ID}, null, null, null)) {
            while (rows.moveToNext()) {
                try (InputStream in = app.getContentResolver().openInputStream(ContentUris.withAppendedId(table, rows.getLong(0)))) {
                    images.write(in.readAllBytes());
                }
            }
        }
        return images.toByteArray();
    }

    @Test
    public void savesToTheGalleryWithStoragePermission() throws IOException {
        // Storage is granted before launch, so saveAndAnswer finds no request, and the gallery
        // holds exactly the one image.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertArrayEquals(PNG, saveAndAnswer(launch(), true));
    }

    @Test
    public void asksForStorageAndSavesOnlyOnceGranted() throws IOException {
        Activity activity = launch();
        // A denied save leaves the gallery empty.
        assertEquals(0, saveAndAnswer(activity, false).length);
        // The second save asks again and is granted. The gallery then holds exactly one copy of
        // the bytes, so the denied save was not kept and written later.
        assertArrayEquals(PNG, saveAndAnswer(activity, true));
    }

    @Test
    public void sharesTextAndTheImageThroughTheFileProvider() throws Exception {
        Activity activity = launch();
        // A temp file with three known bytes is passed as imagePath; the bytes read through the
        // shared URI must match them.
        File image = File.createTempFile("shot", ".png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        eval("misc.showActivityPopup{message='Look', url='https://example.com/g', imagePath='" + image + "'}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // message goes to the subject and url to the text.
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://example.com/g", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/png", send.getType());
        // Apps picked in the chooser can read the content URI only with this flag set.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI uses the file provider's cache root and the fixed name sharedImage.png, not the
        // temp file's name.
        assertEquals("content://br.com.draderex.love.fileprovider/cache/sharedImage.png", uri.toString());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
        // A missing source file raises a Lua error, caught by pcall, whose second value is the
        // message; no chooser is started.
        String error = (String) eval("select(2, pcall(misc.showActivityPopup, {imagePath='/absent/x.png'}))");
        assertTrue(error, error.contains("Unable to execute copy file"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
