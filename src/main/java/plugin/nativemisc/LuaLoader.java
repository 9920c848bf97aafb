/*
 * Exposes device queries and sharing helpers to Lua. invoke registers a table of named functions
 * under the name given as its first argument, and each function wraps a private method that reads
 * arguments from the LuaState and pushes results. Each method returns the count of values it
 * pushed, and 0 leaves Lua with no result. saveToGallery writes PNG bytes into the shared image
 * store. On API 23 and later it first needs write-storage permission, and when that is not yet
 * granted it finishes the save later in a permission-listener callback. showActivityPopup builds a
 * send intent and opens the system chooser, sharing an optional image through a FileProvider URI.
 */
package plugin.nativemisc;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import br.com.draderex.tpnlibrary.JF;
import br.com.draderex.tpnlibrary.LuaTools;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNPermissionListener;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.iid.InstanceID;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.love2d.android.GameActivity;

@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction {

	/**
	 * Inserts a new MediaStore image row stamped with the current time and the PNG MIME type, then
	 * streams the bytes into the content URI the resolver returns. The bytes are written as given,
	 * and nothing checks that they are PNG data. Open and write failures both reach Lua as a
	 * LuaRuntimeException that names the URI.
	 */
	private void commitSaveToGallery(byte[] bytes) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
		ContentResolver contentResolver = TPNEnvironment.getActivity().getContentResolver();
		Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		
		OutputStream outputStream;
		try {
			assert uri != null;
			outputStream = contentResolver.openOutputStream(uri);
			assert outputStream != null;
			// The stream is closed whether the write succeeds or fails.
			try {
				outputStream.write(bytes);
			} finally {
				outputStream.close();
			}
		} catch (FileNotFoundException e) {
			throw new LuaRuntimeException( "Unable to open output file '"+uri+"': "+e );
		} catch (IOException e) {
			throw new LuaRuntimeException( "Unable to write output file '"+uri+"': "+e );
		}
	}
	/**
	 * Copies src to dest through a 1 KB buffer, creating or overwriting dest. For example, a
	 * 2500-byte file is read as 1024, 1024 and 452 bytes; read then returns -1 and the loop ends.
	 */
	private void copyFile(File src, File dest) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dest);

		// Copy the bits from input stream to output stream
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();

	}
	/**
	 * Pushes the advertising id, or nil when the user has limited ad tracking; in both cases it
	 * returns 1. It returns 0, so Lua gets no value, when the info could not be fetched.
	 */
	private int getAdvertisingId (LuaState state) {
		AdvertisingIdClient.Info adInfo = getAdvertisingIdClientInfo();
		if (adInfo != null) {
			if (adInfo.isLimitAdTrackingEnabled()) {
				state.pushNil();
			} else {
				state.pushString(adInfo.getId());
			}
			return 1;
		}
		return 0;
	}

	// Get the advertising id info object
	private AdvertisingIdClient.Info getAdvertisingIdClientInfo() {

		AdvertisingIdClient.Info adInfo = null;
		// Any of the four caught exceptions becomes null, which getAdvertisingId turns into no
		// return value.
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(TPNEnvironment.getActivity().getApplicationContext());
		} catch (IllegalStateException | IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e){
			adInfo = null;
		}

		return adInfo;
	}
	
	private int getAndroidApiLevel() {
		return Build.VERSION.SDK_INT;
	}
	
	private String getAndroidModel() {
		return Build.MODEL;
	}

	/**
	 * Pushes the instance id string and returns 1 when both the InstanceID and its id are
	 * non-null; otherwise it returns 0 and Lua gets no value.
	 */
	private int getDeviceId(LuaState state) {
		InstanceID instanceID = InstanceID.getInstance(TPNEnvironment.getActivity().getApplicationContext());
		if (instanceID != null) {
			String token = instanceID.getId();
			if (token != null) {
				state.pushString(token);
				return 1;
			}
		}

		return 0;
	}

	/**
	 * MemoryInfo.totalMem exists only from API 16 (Jelly Bean), so older devices get no value. The
	 * total is pushed in bytes as a Lua number.
	 */
	private int getDeviceMemoryTotal(LuaState state) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ActivityManager activityManager = (ActivityManager) TPNEnvironment.getActivity().getSystemService(Activity.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			state.pushNumber(memoryInfo.totalMem);
			return 1;
		}

		return 0;
	}
	
	/**
	 * Argument 1 must be a package name string, or checkString raises a Lua error. An unknown
	 * package makes getPackageInfo throw NameNotFoundException, which is mapped to false, so one
	 * boolean is pushed in either case.
	 */
	private int hasAppInstalled(LuaState state) {
		String appName = state.checkString(1);
		PackageManager packageManager = TPNEnvironment.getActivity().getPackageManager();
		try {
			packageManager.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
			state.pushBoolean(true);
		} catch (PackageManager.NameNotFoundException e) {
			state.pushBoolean(false);
		}
		return 1;
	}
	
	/**
	 * Argument 1 is the image data as a Lua byte string. Runtime permissions exist from API 23
	 * (M), so below that the write happens at once. Every branch returns 0, so Lua cannot tell
	 * whether a deferred save later happened.
	 */
	private int saveToGallery(LuaState state) {
		
		final byte[] bytes = state.checkBytes(1);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		
			GameActivity gameActivity = TPNEnvironment.getActivity();
			if (gameActivity.checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED) {
				commitSaveToGallery(bytes);
			} else {
			
				// Keeps the bytes and the request code so the save can finish after the permission
				// dialog is answered.
				class WriteStorageListener implements TPNPermissionListener {
					
					private byte[] bytes;
					private int writePermissionCode;
					
					WriteStorageListener( byte[] originalBytes ) { bytes = originalBytes; }
					
					private void setWritePermissionCode( int code ) { writePermissionCode = code; }
					
					@Override
					public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
						// Callbacks for other request codes are ignored. grantResults runs in step
						// with permissions, so i tracks the position of each permission. A grant
						// runs the save, and a denial is only logged.
						if (requestCode == writePermissionCode) {
							int i = 0;
							for (String permission : permissions) {
								if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
									if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
										commitSaveToGallery(bytes);
									} else {
										Log.d("DENIED", "PERMISSION DENIED");
									}
								}
								i++;
							}
							// The listener removes itself once its own request is answered,
							// granted or denied, so it handles one request only.
							TPNEnvironment.unregisterPermissionListeners( this );
						}
					}
				}
				
				// The listener is registered before requestPermissions so that the code it
				// receives can be both passed with the request and stored for matching in the
				// callback.
				WriteStorageListener listener = new WriteStorageListener( bytes );
				int code = TPNEnvironment.registerPermissionListeners( listener );
				listener.setWritePermissionCode( code );
				gameActivity.requestPermissions( new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code );
			}
		} else {
			commitSaveToGallery(bytes);
		}
		return 0;
	}

	/**
	 * Pushes the default locale's ISO language code, for example "pt" for a pt_BR locale.
	 */
	public int getDeviceLanguage(LuaState L) {
		Locale defaultLocale = Locale.getDefault();
		L.pushString(defaultLocale.getLanguage());
		return 1;
	}

	/**
	 * Argument 1 is the name under which the function table is registered. register leaves that
	 * table on the stack, and it is the single value returned.
	 */
	@Override
	public int invoke(LuaState L) {
		L.register(L.checkString(1), new NamedJavaFunction[]{
			new JF("getDeviceModel", new JavaFunction() {
				@Override public int invoke(LuaState L) {
					L.pushString(getAndroidModel());
					return 1;
				}
			}),
			new JF("getAndroidApiLevel", new JavaFunction() {
				@Override public int invoke(LuaState L) {
					L.pushInteger(getAndroidApiLevel());
					return 1;
				}
			}),

			new JF("saveToGallery", new JavaFunction() {
				@Override public int invoke(LuaState L) {
					return saveToGallery(L);
				}
			}),
			
			new JF("getDeviceLanguage", new JavaFunction() {
				@Override public int invoke(LuaState L) {
					return getDeviceLanguage(L);
				}
			}),

			new JF("getAdvertisingId", new JavaFunction() {
				@Override
				public int invoke(LuaState L) {
					return getAdvertisingId(L);
				}
			}),

			new JF("getDeviceId", new JavaFunction() {
				@Override
				public int invoke(LuaState L) {
					return getDeviceId(L);
				}
			}),
				
			new JF( "showActivityPopup", new JavaFunction() {
				@Override
				public int invoke(LuaState L) {
					return showActivityPopup(L);
				}
			}),



			new JF( "hasAppInstalled", new JavaFunction() {
				@Override public int invoke(LuaState L) {
					return hasAppInstalled(L);
				}
			}),

			new JF("getDeviceMemoryTotal", new JavaFunction() {
				@Override public int invoke(LuaState L) {
					return getDeviceMemoryTotal(L);
				}
			})

		});
		return 1;
	}

	/**
	 * Argument 1 is a table read into a Bundle. Its "message" goes into the subject extra and its
	 * "url" into the text extra, each only when present.
	 */
	public int showActivityPopup( LuaState state ) {
		Bundle params = LuaTools.checkBundle( state, 1 );

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);

		String message = params.getString("message");
		if (message != null) {
			sendIntent.putExtra( Intent.EXTRA_SUBJECT, message);
		}

		String url = params.getString("url");
		if (url != null) {
			sendIntent.putExtra( Intent.EXTRA_TEXT, url);
		}




		// The image is copied to a fixed name in the app cache, so each share overwrites the
		// previous copy. The URI authority is the package name plus ".fileprovider", which must
		// match a provider the app declares. The receiving app is granted read access and the type
		// becomes image/png. Without an image, the type is text/plain.
		String imagePath = params.getString("imagePath");
		if (imagePath != null) {
			try {

				File imageFile = new File( TPNEnvironment.getActivity().getCacheDir(), "sharedImage.png");

				copyFile(new File( imagePath ), imageFile);

				Uri contentUri = FileProvider.getUriForFile(
						TPNEnvironment.getActivity(), TPNEnvironment.getActivity().getPackageName() + ".fileprovider", imageFile);

				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
				sendIntent.setType("image/png");
			} catch ( IOException e ) {
				throw new LuaRuntimeException("Unable to execute copy file: " + e);
			}
		} else {
			sendIntent.setType("text/plain");
		}

		// Wraps the send intent in a chooser titled "Share" so the user picks the target app.
		Intent shareIntent = Intent.createChooser(sendIntent, "Share");
		TPNEnvironment.getActivity().startActivity(shareIntent);

		return 1;
	}
}
