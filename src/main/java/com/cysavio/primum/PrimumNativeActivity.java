/*
 * Hosts the app's native code in a full-screen, immersive activity and gives it public methods for
 * system services: clipboard, DNS lookup, permissions, camera and barcode capture, document-picker
 * file access, APK install, kiosk lock, orientation and secondary presentation screens. Any work
 * that needs another activity is started with startActivityForResult using request codes 1 to 7.
 * Its result arrives in onActivityResult, which stores it in fields such as barcodeScanResult,
 * safComplete, safResult and uriString, and callers poll those through getters. Request codes of
 * 65536 and above, and winrest URIs whose last path segment is such a code, go to
 * IntegrationController instead. Permission flags, kiosk flags, the reader and the presentation
 * screens live in static PrimumApplication state that onCreate, onResume and onPause keep up to
 * date.
 */
package com.cysavio.primum;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NativeActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.cysavio.primum.integrations.IntegrationBroadcastReceiver;
import com.cysavio.primum.integrations.IntegrationController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class PrimumNativeActivity extends
		NativeActivity {

	/**
	 * Registered only by setDisableScreenLock. It is unregistered only when
	 * PrimumApplication.appPreventPowerOffOn is set, because that flag records whether this
	 * receiver is currently live.
	 */
	private BroadcastReceiver screenReceiver;
	/**
	 * Registered in onCreate for the integration broadcast action, and unregistered in both
	 * onDestroy and exitApplication.
	 */
	private BroadcastReceiver integrationReceiver;
	/**
	 * Holds the "primum_cmd" extra from the launching intent. getInputParams hands it out once and
	 * then resets it to "".
	 */
	private String inputParams;
	/**
	 * Set to false when a document picker starts, and set to true only in onActivityResult cases 4
	 * to 6, after safResult has been written.
	 */
	private boolean safComplete;
	private int safResult;
	/**
	 * The URI returned by the last successful picker. A cancelled picker leaves the previous value
	 * in place.
	 */
	private String uriString;
	/**
	 * Absolute path of the pending photo target. onActivityResult deletes this file when the
	 * capture does not end with RESULT_OK.
	 */
	private String tempFilename;
	private ClipboardManager clipboard;
	/**
	 * Set by installAPK and read by requestApkInstall, including the second call made after the
	 * unknown-sources settings screen returns with request code 7.
	 */
	private File apkInstallFile;
	/**
	 * Null while a scan is pending, "" after a cancelled scan, or the scanned text on success.
	 */
	private String barcodeScanResult;

	/**
	 * Values for barcodeScanner's mode. Any value it does not test for, MODE_NORMAL included, runs
	 * a scan with no format restriction.
	 */
	private static final int MODE_NORMAL = 1;
	private static final int MODE_QRCODE = 2;
	private static final int MODE_TEST_CAMERA = 3;
	private static final int MODE_TEST_APP = 4;
	private static final int MODE_INSTALL = 5;

	/**
	 * Values for getEnvironmentDirectory. Any other number returns null.
	 */
	private static final int ENVIRONMENT_DIRECTORY_TYPE_ALL_FILES = 1;
	private static final int ENVIRONMENT_DIRECTORY_TYPE_DOCUMENTS = 2;
	private static final int ENVIRONMENT_DIRECTORY_TYPE_DOWNLOAD = 3;
	private static final int ENVIRONMENT_DIRECTORY_TYPE_PICTURES = 4;
	private static final int ENVIRONMENT_DIRECTORY_TYPE_PHOTOS = 5;

	/**
	 * Hides the status and navigation bars. The sticky flag lets a swipe show them for a moment,
	 * after which they hide again.
	 */
	void setImmersiveSticky() {
		View decorView = getWindow().getDecorView();
		decorView
				.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Preset so getInputParams returns "" when the launch intent carries no extras.
		inputParams = "";
		tempFilename = "";
		safComplete = false;

		processParams(getIntent());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // API Level 28 = Android 9.0 (Pie)
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Keeps the window out of the display cutout area.
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
		}

		// Fills the permission flags before native code can query hasPermission.
		checkPermissions();

		// Register integration broadcast receiver
		integrationReceiver = new IntegrationBroadcastReceiver();
		registerReceiver(integrationReceiver, new IntentFilter(
				"com.cysavio.INTEGRATION_BROADCAST"));

		setWindowOptions(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			View decorView = getWindow().getDecorView();
			// Reapplies immersive mode whenever the system bars become visible again.
			decorView
					.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							setImmersiveSticky();
						}
					});
		}

		// A launch marked as a boot-complete call clears the flag once and skips URI processing
		// for this creation only.
		if(PrimumApplication.isBootCompleteCall) {
			PrimumApplication.isBootCompleteCall = false;
			return;
		}

		// Process the intent
		processIntent(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Paired with stopReader in onPause, so the reader runs only while the activity is in
			// the foreground.
			PrimumApplication.startReader(this);

			if (PrimumApplication.presentationScreensCount > 0) {
				// Every existing presentation is dismissed and the map is emptied. Each slot with
				// a positive display ID is then reopened, so the map holds only presentations
				// created during this resume.
				for (PresentationDisplay presentation : PrimumApplication.presentationDisplayMap.values())
					presentation.dismiss();
				PrimumApplication.presentationDisplayMap.clear();
				for (int i = 0; i < PrimumApplication.presentationScreensCount; i++) {
					if(PrimumApplication.presentationDisplayID[i] > 0) {
						this.startPresentationDisplay(i);
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// Release callback
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			PrimumApplication.stopReader(this);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregister the screen receiver if it is active
		if (PrimumApplication.appPreventPowerOffOn && screenReceiver != null)
			unregisterReceiver(screenReceiver);

		// Unregister integration broadcast receiver
		Log.i("primum", "Unregistering integration broadcast receiver");
		// Balances the registration made in onCreate.
		unregisterReceiver(integrationReceiver);

		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		setWindowOptions(hasFocus);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setWindowOptions(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processIntent(intent);

	}

	private void processIntent(Intent intent) {
		if (intent != null) {
			// Get intent data
			Uri data = intent.getData();

			// Check data
			if (data != null) {

				if (!"winrest".equals(data.getScheme())) {
					return;
				}

				// Get <id> from winrest://<path>/<id>
				String idString = data.getPath().substring(
						data.getPath().lastIndexOf("/") + 1);

				// convert string to int
				int integrationCode = 0;
				try {
					integrationCode = Integer.parseInt(idString);
				} catch (NumberFormatException e) {
					Log.e("primum", "Failed to parse integration code "
							+ idString);
					return;
				}

				if (integrationCode < 65536) {
					Log.e("primum",
							"Error in class URICallbackActivity. Received a message with an invalid integration code. Received code: "
									+ integrationCode);
					return;
				}

				Log.d("primum", data.getPath());
				Log.d("primum", "Sending data to helper class");

				// Send response
				IntegrationController.sendDataToHelper(integrationCode, 0,
						intent);
			}
		}
	}

	/**
	 * Changes nothing when the window loses focus. Focus gain and configuration changes reapply
	 * the bar flags.
	 */
	private void setWindowOptions(boolean windowHasFocus) {
		if (windowHasFocus) {

			View decorView = getWindow().getDecorView();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				decorView.setSystemUiVisibility(8);
			} else {
				setImmersiveSticky();
			}
		}
	}

	/** PrimumActivity methods **/

	// Mantain the screen on
	public void setKeepScreenAlwaysOn(boolean finalValue) {
		// Window flags must be changed on the UI thread, and this method may be called from
		// another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Below O_MR1 the show-when-locked window flag is used. Newer releases use
				// setShowWhenLocked instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
					if (finalValue)
						getWindow().addFlags(
								WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
					else
						getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				} else
					setShowWhenLocked(finalValue);

				if (finalValue)
					getWindow()
							.addFlags(
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					getWindow()
							.clearFlags(
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	/**
	 * Any live receiver is removed before a new one may be registered, so at most one
	 * ScreenReceiver is active. The flag stored at the end guards the unregister calls in
	 * onDestroy and exitApplication.
	 */
	public void setDisableScreenLock(boolean value) {
		// Unregister if active and turn off
		if (PrimumApplication.appPreventPowerOffOn && screenReceiver != null)
			unregisterReceiver(screenReceiver);

		// Register if active and turn on
		if (value) {
			screenReceiver = new ScreenReceiver();
			registerReceiver(screenReceiver, new IntentFilter(
					Intent.ACTION_SCREEN_OFF));
		}

		PrimumApplication.appPreventPowerOffOn = value;
	}

	/**
	 * Lock-task mode is started only for a device-owner app that is not already locked. The shared
	 * flag lets leaveKioskMode know whether stopLockTask is needed.
	 */
	public void enterKioskMode() {
		if (PrimumApplication.appIsDeviceOwner && !PrimumApplication.appLockTaskActivated) {
			startLockTask();
			PrimumApplication.appLockTaskActivated = true;
		} else {
			Log.e("primum", "App is not device owner or task lock (for kiosk mode) is already activated");
		}
	}

	public void leaveKioskMode() {
		if (PrimumApplication.appLockTaskActivated) {
			stopLockTask();
			PrimumApplication.appLockTaskActivated = false;
		} else {
			Log.e("primum", "App task lock mode (for kiosk mode) is not active");
		}
	}

	private void processParams(Intent intent) {
		// get the extras (if any)
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}

		// Bundle.getString returns null when the extras lack this key, so inputParams can become
		// null here.
		inputParams = extras.getString("primum_cmd");

		Log.e("primum", "Received input params:" + inputParams);
	}

	// Process parameters
	public String getInputParams() {
		String result = inputParams;
		inputParams = "";
		return result;
	}

	public void init(String appName) {
		PrimumInit.init(this, appName);
	}

	/**
	 * Unregisters the receivers, closes the task, and then ends the process with System.exit.
	 * Below LOLLIPOP finishAffinity is used; newer releases also remove the task from recents.
	 */
	public void exitApplication() {
		// Unregister the screen receiver if it is active
		if (PrimumApplication.appPreventPowerOffOn && screenReceiver != null)
			unregisterReceiver(screenReceiver);

		Log.v("primum", "Unregistering integration broadcast receiver");
		unregisterReceiver(integrationReceiver);

		Log.v("primum", "Exiting native activity");

		if (PrimumApplication.deviceAPIVersion < Build.VERSION_CODES.LOLLIPOP)
			finishAffinity();
		else
			finishAndRemoveTask();

		System.exit(0);
	}

	// Get dns
	public String getDNS() {
		try {
			if(PrimumApplication.deviceAPIVersion < Build.VERSION_CODES.O) {
				// Get DNS based on System Properties
				Log.i("primum", "Getting dns servers using SystemProperties");

				final String[] systemProperties = new String[]{
						"net.dns1",
						"net.dns2",
						"net.dns3",
						"net.dns4",
				};

				// Below O the hidden SystemProperties.get is reached by reflection and the keys
				// net.dns1 to net.dns4 are read in order.
				Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
				Method method = SystemProperties.getMethod("get", new Class[] { String.class });
				for (String systemProperty : systemProperties) {
					String dns = (String) method.invoke(null, systemProperty);
					if (dns != null && !dns.isEmpty()) {
						if (dns.matches("^\\d+(\\.\\d+){3}$")) {
							Log.i("primum", "Found IPv4 dns: " + dns);
							return dns;
						} else if (dns.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$")) {
							Log.i("primum", "Found unsupported IPv6 dns: " + dns);
						} else {
							Log.i("primum", "Found unknown IP format dns: " + dns);
						}
					}
				}
			}
			else {
				// Get DNS based on ConnectivityManager
				Log.i("primum", "Getting dns servers using ConnectivityManager");
				final ArrayList<String> defaultRouteDnsServers = new ArrayList<String>();
				final ArrayList<String> otherDnsServers = new ArrayList<String>();
				ConnectivityManager connMgr =
						(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if(connMgr == null)
				{
					Log.e("primum", "Error getting ConnectivityManager for dns");
					return "";
				}
				// Only connected networks count. Servers on networks with a default route are kept
				// apart from the rest.
				Network[] allNetworks =  connMgr.getAllNetworks();

				for (Network network : allNetworks) {
					NetworkInfo networkInfo = connMgr.getNetworkInfo(network);
					if (networkInfo != null && networkInfo.isConnected()) {
						LinkProperties prop = connMgr.getLinkProperties(network);
						if(prop != null)
						{
							List<InetAddress> currentDnsServers = prop.getDnsServers();
							boolean hasDefaultRoute = linkPropertiesHasDefaultRoute(prop);
							for (InetAddress currentDnsServer : currentDnsServers) {
								if(hasDefaultRoute)
									defaultRouteDnsServers.add(currentDnsServer.getHostAddress());
								else
									otherDnsServers.add(currentDnsServer.getHostAddress());
							}
						}
					}
				}

				// Servers from networks without a default route are used only when no network has
				// one.
				if(defaultRouteDnsServers.isEmpty())
					defaultRouteDnsServers.addAll(otherDnsServers);

				for (String dns : defaultRouteDnsServers)
				{
					if (dns != null && !dns.isEmpty()) {
						if (dns.matches("^\\d+(\\.\\d+){3}$")) {
							Log.i("primum", "Found IPv4 dns: " + dns);
							return dns;
						} else if (dns.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$")) {
							Log.i("primum", "Found unsupported IPv6 dns: " + dns);
						} else {
							Log.i("primum", "Found unknown IP format dns: " + dns);
						}
					}
				}
			}
		}
		catch (Exception e) {
			Log.e("primum", "Exception getting dns: " + e.getLocalizedMessage());
		}

		Log.i("primum", "No dns found!");
		return "";
	}

	/**
	 * True when any route in the link properties is a default route. This decides which list
	 * getDNS puts that network's DNS servers into.
	 */
	private boolean linkPropertiesHasDefaultRoute(LinkProperties prop) {
		List<RouteInfo> currentRoutes = prop.getRoutes();

		for (RouteInfo currentRoute : currentRoutes) {
			if (currentRoute.isDefaultRoute())
				return true;
		}

		return false;
	}

	/**
	 * Only the first clip item is read, coerced to text. It returns "" when there is no clip, no
	 * text, or an exception.
	 */
	public String getClipboardText() {
		try {
			if (clipboard != null && clipboard.hasPrimaryClip()) {
				ClipData clipboardData = clipboard.getPrimaryClip();
				if (clipboardData != null) {
					CharSequence result = clipboardData.getItemAt(0)
							.coerceToText(this);
					if (result != null) {
						return result.toString();
					}
				}
			}
		} catch (Exception e) {
			Log.e("primum", "getClipboardText: " + e);
		}
		return "";
	}

	/**
	 * Replaces the primary clip with a plain-text clip labelled "primum". An exception is logged,
	 * not thrown.
	 */
	public void setClipboardText(String value) {
		try {
			if (clipboard != null) {
				ClipData clipboardData = ClipData.newPlainText("primum", value);
				clipboard.setPrimaryClip(clipboardData);
			}
		} catch (Exception e) {
			Log.e("primum", "setClipboardText: " + e);
		}
	}


	/**
	 * Below O this is Build.SERIAL; from O on it is the ANDROID_ID setting. Both branches
	 * overwrite the "UNKNOWN" preset.
	 */
	@SuppressLint("HardwareIds")
	public String getSerialNumber() {
		String serialNumber = "UNKNOWN";
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			serialNumber = Build.SERIAL;
		}
		else
		{
			serialNumber = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
			Log.d("primum", "Android serial number: " + serialNumber);
		}

		return serialNumber;
	}



	/**
	 * Builds the path from the external files directory, the directory and the file name, adding
	 * slashes as needed. For example, "/x/files", "apk" and "a.apk" give "/x/files/apk/a.apk". A
	 * null directory means the root of that directory. A null file name or a missing file returns
	 * without installing.
	 */
	public void installAPK(String directory, String fileName) {

		if (fileName == null)
			return;

		if (directory == null)
			directory = "";

		if (!directory.equals("") && !directory.endsWith("/"))
			directory += "/";

		String externalDirectory = PrimumApplication.getExternalFilesDir();

		if (externalDirectory == null) {
			Log.e("primum", "Error during install: invalid external directory");
			return;
		}

		if (!externalDirectory.endsWith("/"))
			externalDirectory += "/";

		try {
			// Get file
			apkInstallFile = new File(externalDirectory + directory + fileName);

			if (!apkInstallFile.exists()) {
				Log.e("primum", "Error during install: invalid file");
				return;
			}

			Log.i("primum", "Installing " + apkInstallFile.getAbsolutePath());
			requestApkInstall();
		} catch (Exception e) {
			Log.e("primum", "Error during install: " + e);
		}
	}

	/**
	 * From O on, if the app may not request installs, the unknown-sources settings screen opens
	 * with request code 7, and onActivityResult calls this method again on RESULT_OK. From N on,
	 * the APK is shared as a content URI under the package's ".fileprovider" authority, because
	 * file URIs may not be passed to other apps there.
	 */
	private void requestApkInstall() {
		Intent intent = new Intent(Intent.ACTION_VIEW);

		// Tell Android that we want to install APK and that it does not come from an unknown source
		intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);

		// If Android Oreo
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent unknownAppSourcesIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", getPackageName())));

			// Check if we are in fact trusted (through user's settings)...
			if (!getPackageManager().canRequestPackageInstalls()) {
				// ... and if not, request it
				startActivityForResult(unknownAppSourcesIntent, 7);
				return;
			} else {
				// We are trusted, continue installation
				intent.setDataAndType(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", apkInstallFile), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}

			// If Android Nougat
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.setDataAndType(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", apkInstallFile), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			// If Android Marshmallow or older
		} else {
			intent.setDataAndType(Uri.fromFile(apkInstallFile), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		startActivity(intent);
	}

	/**
	 * Posts a notification titled "Error". Its fixed id of 1 means each message replaces the
	 * previous one. Tapping it relaunches the app through its launch intent, and the icon comes
	 * from the resolved launcher activity when one is found.
	 */
	public void showMessage(String message) {
		try {
			int flags = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}

			PackageManager manager = getPackageManager();
			Intent intent = manager
					.getLaunchIntentForPackage(getPackageName());
			ResolveInfo resInfo = manager.resolveActivity(intent,
			                                              PackageManager.MATCH_DEFAULT_ONLY);

			NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			PendingIntent pIntent = PendingIntent.getActivity(
					getApplicationContext(), 1, intent, flags);

			Notification.Builder builder = new Notification.Builder(getApplicationContext());
			builder.setAutoCancel(true);
			builder.setContentTitle("Error");
			builder.setContentText(message);
			if (null != resInfo)
			{
				builder.setSmallIcon(resInfo.getIconResource());
			}
			builder.setContentIntent(pIntent);
			builder.setOngoing(false);
			mNotifyMgr.notify(1, builder.build());

		} catch (Exception e) {
			android.util.Log.e("primum", "showMessage: Exception: " + e);
		}
	}

	/**
	 * Maps a type constant to an absolute public storage path. It returns null for an unknown type
	 * or on an exception.
	 */
	public String getEnvironmentDirectory(int type) {
		try {
			switch (type) {
				case ENVIRONMENT_DIRECTORY_TYPE_ALL_FILES:
					return Environment.getExternalStorageDirectory()
							.getAbsolutePath();
				case ENVIRONMENT_DIRECTORY_TYPE_DOCUMENTS:
					return Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
				case ENVIRONMENT_DIRECTORY_TYPE_DOWNLOAD:
					return Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
				case ENVIRONMENT_DIRECTORY_TYPE_PICTURES:
					return Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
				case ENVIRONMENT_DIRECTORY_TYPE_PHOTOS:
					return Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
				default:
					return null;
			}
		} catch (Exception e) {
			android.util.Log.e("primum", "getEnvironmentDirectory: Exception: "
					+ e);
			return null;
		}
	}

	/**
	 * Looks up the MIME type from the name's extension. For example, "docs/r.pdf" gives extension
	 * "pdf" and then "application/pdf". It returns null when the extension is unknown.
	 */
	private String getMimeType(String name) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(name);
		if (extension != null) {
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					extension);
		}
		return null;
	}

	/**
	 * Names ending in ".pdf" are treated as relative to the external files directory and shared
	 * with a viewer. Any other value is parsed as a URI. The activity is started only when
	 * something can handle the intent.
	 */
	public void systemOpen(String value) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (value.endsWith(".pdf")) {
				File file = new File(PrimumApplication.getExternalFilesDir()
						+ "/" + value);
				if (file.exists()) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
						intent.setDataAndType(Uri.fromFile(file),
								getMimeType(value));
					else {
						intent.setDataAndType(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file),
								getMimeType(value));
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				}
			} else {
				intent.setData(Uri.parse(value));
			}
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			}
		} catch (Exception e) {
			android.util.Log.e("primum", "systemOpen: Exception: " + e);
		}
	}

	/**
	 * Opens a store page for a barcode scanner app. Below M it opens a search page; otherwise it
	 * opens a fixed app page.
	 */
	public void installBarcodeScanner() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Open Play store and download Barcode Scanner
			Uri uri = Uri.parse("http://play.google.com/store/search?q=zxing&c=apps");
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			this.startActivity(goToMarket);
		} else {
			// Open Play store and download Barcode Scanner
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.atharok.barcodescanner"));
			this.startActivity(goToMarket);
		}
	}



	/**
	 * Checks the top activity of up to 10 running tasks for this package and the given class name.
	 */
	public boolean isAppRunning(String activityName) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(10);
		String packageName = getPackageName();

		//noinspection ConstantConditions
		for (ActivityManager.RunningTaskInfo info : tasks) {
			ComponentName cn = info.topActivity;
			if (cn.getPackageName().equals(packageName)) {
				if (activityName.equals(cn.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	// Barcode scanner
	public boolean barcodeScanner(int mode) {
		barcodeScanResult = null;
		try {
			PackageManager pm = getPackageManager();

			if (mode == MODE_INSTALL) {
				installBarcodeScanner();
				return true;
			}

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
					return false;
			} else {
				if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
					return false;
			}

			if (mode == MODE_TEST_CAMERA) {
				return true;
			}

			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (apps.isEmpty()) {
				android.util.Log.e("primum", "FAILED TO QUERY INTENT");
				return false;
			}

			if (mode == MODE_TEST_APP) {
				return true;
			}

			// Only MODE_QRCODE limits the scan to QR codes.
			if (mode == MODE_QRCODE) {
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			}
			startActivityForResult(intent, 2);

			return true;

		} catch (Exception e) {
			android.util.Log.e("primum", "barcodeScanner: Exception: " + e);
		}
		return false;
	}

	/**
	 * Starts a fixed component of another package with the response in the PRIMUM_RESPONSE extra.
	 * A failure to start it is only logged.
	 */
	public void callLinkyaApp(String response) {
		try {
			Log.d("primum","com.linkya.cuca.mobilidade: Message: PRIMUM_RESPONSE " + response);
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.setComponent(new ComponentName("com.linkya.cuca.mobilidade", "com.linkya.cuca.mobilidade.MainActivity"));
			intent.putExtra("PRIMUM_RESPONSE",response);
			startActivity(intent);
		} catch (Exception e) {
			android.util.Log.e("primum", "com.linkya.cuca.mobilidade: Exception: "
					+ e);
		}
	}

	// Document camera
	public boolean scanDocument(String tempFile) {
		try {
			PackageManager pm = getPackageManager();

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
					return false;

				if (tempFile.isEmpty()) {
					return true;
				}

				if (!tempFile.startsWith("/")) {
					tempFile = PrimumApplication.getExternalFilesDir() + "/" + tempFile;
				}

				tempFilename = tempFile;

				Intent intent = new Intent();
				intent.setClass(this, CameraPreview.class);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, tempFile);
				startActivityForResult(intent, 3);
				return true;
			} else {
				return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
			}
		} catch (Exception e) {
			android.util.Log.e("primum", "scanDocument: Exception: " + e);
		}
		return false;
	}

	/**
	 * Null until a started scan returns. Callers poll this after barcodeScanner returns true.
	 */
	public String getBarcodeScanResult() {
		return barcodeScanResult;
	}

	/**
	 * Returns false while the camera permission is being requested, and the caller must call again
	 * once it is granted. An empty tempFile only probes for a camera and a capture app. If the
	 * target file already exists, createNewFile fails and no capture is started.
	 */
	public boolean systemCamera(String tempFile) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			Log.i("primum", "Requesting permissions for camera");

			// Permission not granted, this will also cause the function to exit
			// without doing anything when this it it executed again (Which will
			// be done when the user has allowed permission). After that, a normal
			// execution will be done.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA},
					1);
			return false;
		}

		try {
			PackageManager pm = getPackageManager();

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
					return false;
			} else {
				if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
					return false;
			}

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (intent.resolveActivity(getPackageManager()) == null) {
				return false;
			}

			if (tempFile.isEmpty()) {
				return true;
			}

			if (!tempFile.startsWith("/")) {
				tempFile = PrimumApplication.getExternalFilesDir() + "/"
						+ tempFile;
			}

			tempFilename = tempFile;

			File file = new File(tempFile);
			if (file.createNewFile()) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				else {
					Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				startActivityForResult(intent,
						1);
				return true;
			}
		} catch (Exception e) {
			Log.e("primum", "systemCamera: Exception: " + e);
		}
		return false;
	}

	/**
	 * Request codes with any of the upper 16 bits set belong to integrations. For example, 65536
	 * (0x10000) is forwarded, while 1 to 7 fall through to the switch below.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Check if the request belongs to an app integration
		if ((requestCode & 0xFFFF0000) != 0) {
			Log.d("primum", "Calling IntegrationController.sendDataToHelper for request helper code: " + requestCode);

			// Send data to integration helper
			IntegrationController.sendDataToHelper(requestCode, resultCode, data);

			return;
		}

		switch (requestCode) {
			// Standard camera and custom camera
			case 1:
			case 3: {
				try {
					// A successful capture keeps the file. Any other result deletes the empty or
					// partial target.
					if (resultCode == RESULT_OK) {
						break;
					}

					File file = new File(tempFilename);
					if (file.exists()) {
						file.delete();
					}
				} catch (Exception e) {
					Log.e("primum", "onActivityResult: Exception: " + e);
				}
				break;
			}

			// Barcode scanner
			case 2: {
				try {
					if (resultCode == RESULT_OK) {
						barcodeScanResult = data.getStringExtra("SCAN_RESULT");
					} else {
						barcodeScanResult = "";
					}
				} catch (Exception e) {
					android.util.Log.e("primum",
							"onActivityResult: Exception: " + e);
				}
				break;
			}

			// Open SAF file, save SAF file and select SAF directory
			case 4:
			case 5:
			case 6: {
				try {
					Log.i("primum", "Handling SAF file. Result code is " + resultCode);
					if (resultCode == RESULT_OK) {
						uriString = data.getData().toString();
						// Only a chosen directory tree (code 6) takes a persistable grant, so
						// access survives a restart.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && requestCode == 6) {
							final Uri uri = Uri.parse(uriString);
							final int takeFlags = data.getFlags()
									& (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							ContentResolver resolver = getContentResolver();
							resolver.takePersistableUriPermission(uri, takeFlags);
						}
					} else {
						if (data == null) {
							Log.e("primum", "NULL INTENT");
						} else {
							Log.e("primum", data.toString());
						}
					}
					// safComplete is set last so a poller never sees completion before the result
					// code.
					safResult = resultCode;
					safComplete = true;
				} catch (Exception e) {
					Log.e("primum", "onActivityResult: Exception: " + e);
				}
				break;
			}

			// Unknown app sources permission for APK install
			case 7:
				try {
					if (resultCode != RESULT_OK) {
						Log.e("primum", "Failed to auto-update the software");
						break;
					}
					requestApkInstall();
				} catch (Exception e) {
					Log.e("primum", "onActivityResult: Exception: " + e);
				}
				break;
		}
	}

	/**
	 * Flags are matched by permission name rather than request code, so single requests and the
	 * combined request are handled alike. Index 0 is the camera, 1 is storage and 2 is Bluetooth
	 * connect.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		for (int i = 0; i < permissions.length; i++) {
			if (Manifest.permission.CAMERA.equals(permissions[i])) {
				PrimumApplication.applicationPermissions[0] = grantResults[i] == PackageManager.PERMISSION_GRANTED;
				Log.i("primum", "Camara permission was " + (hasPermission(0) ? "granted" : "not granted"));
			}
			else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i]) || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])) {
				PrimumApplication.applicationPermissions[1] = grantResults[i] == PackageManager.PERMISSION_GRANTED;
				Log.i("primum", "External storage permission was " + (hasPermission(1) ? "granted" : "not granted"));
			}
			else if (Manifest.permission.BLUETOOTH_CONNECT.equals(permissions[i])) {
				if(PrimumApplication.deviceAPIVersion < Build.VERSION_CODES.S)
				{
					PrimumApplication.applicationPermissions[2] = true;

				} else {
					// If device runs API 31 or above, we need verify if we can perform operations
					// like starting scan, getting paired devices list, connect to device, etc.
					PrimumApplication.applicationPermissions[2] = grantResults[i] == PackageManager.PERMISSION_GRANTED;

				}
				Log.i("primum", "Bluetooth connect permission was " + (hasPermission(2) ? "granted" : "not granted"));
			}
		}
	}

	/**
	 * Moves this task to the foreground. Failures are only logged.
	 */
	void bringToFront() {
		try {
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
		} catch (Exception e) {
			Log.e("primum", "bringToFront: Exception: " + e);
		}
	}

	/**
	 * Below M, storage access is judged by WRITE_EXTERNAL_STORAGE; from M on, by
	 * READ_EXTERNAL_STORAGE.
	 */
	public void checkPermissions() {
		// Camera
		PrimumApplication.applicationPermissions[0] = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

		// External storage
		if (PrimumApplication.deviceAPIVersion < Build.VERSION_CODES.M) {
			PrimumApplication.applicationPermissions[1] = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		} else {
			PrimumApplication.applicationPermissions[1] = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}

		// Below API 31 (S), getting paired devices list, connect to device, etc,
		// doesn't require BLUETOOTH_CONNECT permission
		if(PrimumApplication.deviceAPIVersion < Build.VERSION_CODES.S)
		{
			PrimumApplication.applicationPermissions[2] = true;

		} else {
			// If device runs API 31 or above, we need verify if we can perform operations
			// like starting scan, getting paired devices list, connect to device, etc.
			PrimumApplication.applicationPermissions[2] = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
		}

		Log.d("primum", "App permissions: Camera             = " + (PrimumApplication.applicationPermissions[0] ? "granted" : "not granted"));
		Log.d("primum", "App permissions: External storage   = " + (PrimumApplication.applicationPermissions[1] ? "granted" : "not granted"));
		Log.d("primum", "App permissions: Bluetooth connect  = " + (PrimumApplication.applicationPermissions[2]  ? "granted" : "not granted"));
	}

	/**
	 * Valid indexes are 0 to 2. Any other index throws ArrayIndexOutOfBoundsException.
	 */
	public boolean hasPermission(int PermissionType) {
		return PrimumApplication.applicationPermissions[PermissionType];
	}

	/**
	 * The request code equals the permission type. Types other than 0, 1 and 2 request nothing.
	 */
	public void requestPermission(int PermissionType) {
		switch(PermissionType)
		{
			// Camera
			case 0:
				Log.i("primum", "Requesting user permission for camera...");
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, PermissionType);
				break;
			// External storage
			case 1:
				Log.i("primum", "Requesting user permission for external storage...");
				if (PrimumApplication.deviceAPIVersion < Build.VERSION_CODES.M) {
					ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, PermissionType);
				} else {
					ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, PermissionType);
				}
				break;
			// Bluetooth connect
			case 2:
				Log.i("primum", "Requesting user permission for bluetooth connect...");
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, PermissionType);
				break;
		}
	}

	/**
	 * Asks for all three permissions in one dialog. onRequestPermissionsResult sorts the answers
	 * by name.
	 */
	public void requestAllPermissions() {
		Log.i("primum", "Requesting user all permissions");
		String[] permissionsToRequest = new String[3];

		permissionsToRequest[0] = Manifest.permission.CAMERA;


		if (PrimumApplication.deviceAPIVersion < Build.VERSION_CODES.M) {
			permissionsToRequest[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		} else {
			permissionsToRequest[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
		}

		permissionsToRequest[2] = Manifest.permission.BLUETOOTH_CONNECT;

		ActivityCompat.requestPermissions(this, permissionsToRequest, 0);
	}

	/**
	 * Returns the zone ID, such as "Europe/Lisbon".
	 */
	public String getTimezone() {
		return TimeZone.getDefault().getID();
	}

	/**
	 * Stored in shared preferences named after the package, and false when never set.
	 */
	public boolean getAutoStart() {
		SharedPreferences prefs = getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		boolean autoStart = prefs.getBoolean("AutoStart",
				false);
		Log.i("primum", "get configuration[AutoStart]: " + autoStart);
		return autoStart;
	}

	public void setAutoStart(boolean value) {
		SharedPreferences prefs = getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("AutoStart", value);
		// commit writes synchronously, so the value is saved before the method returns.
		editor.commit();
		Log.i("primum", "set configuration[AutoStart]: " + value);
	}

	/**
	 * Value 1 requests landscape, 2 portrait, and anything else USER. It returns true when the
	 * orientation was changed, and also returns true without changing anything when the current
	 * request is UNSPECIFIED. For example, going from USER_PORTRAIT with value 1 on JB MR2 or
	 * later sets USER_LANDSCAPE and returns true.
	 */
	public boolean setOrientation(int value) {
		boolean hasChanged = false;
		boolean isAndroid4Up = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);

		int currentOrientation = getRequestedOrientation();

		if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
			return true;

		int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;

		switch (value) {
			// Landscape
			case 1:
				if (isAndroid4Up)
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
				else
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				break;
			// Portrait
			case 2:
				if (isAndroid4Up)
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
				else
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
				break;
		}

		hasChanged = (currentOrientation != requestedOrientation);
		if (hasChanged)
			super.setRequestedOrientation(requestedOrientation);

		return hasChanged;
	}

	/**
	 * Starts the open-document picker with request code 4. An empty uri gives no starting
	 * location.
	 */
	public void openSAFFile(String type, String uri) {
		safComplete = false;
		safResult = 0;

		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(type);
		if (!"".equals(uri))
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
		startActivityForResult(intent, 4);
	}

	/**
	 * Same as openSAFFile, but creates a document and uses request code 5.
	 */
	public void saveSAFFile(String type, String uri) {
		safComplete = false;
		safResult = 0;

		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(type);
		if (!"".equals(uri))
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
		startActivityForResult(intent, 5);
	}

	/**
	 * Copies the content at the source URI into the local target file, creating it if needed, in 1
	 * KB chunks. On an exception the partial target is deleted and false is returned.
	 */
	public boolean readSAFFile(String target, String source) {
		// Create file if needed
		File tempFile = new File(target);
		if (!tempFile.exists()) {
			boolean isCreated = false;
			try {
				isCreated = tempFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!isCreated)
				return false;
		}

		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			Uri uri = Uri.parse(source);
			inputStream = getApplicationContext().getContentResolver().openInputStream(uri);
			outputStream = new FileOutputStream(tempFile);
			int read = 0;
			byte[] buffer = new byte[1024];
			while ((read = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, read);
			}
			inputStream.close();
			outputStream.close();
			return true;
		} catch (Exception e) {
			Log.e("primum", "readSAFFile: Exception caught while copying files: " + e.getMessage());
			e.printStackTrace();

			// Close the streams and delete temp file
			try {
				if (outputStream != null)
					outputStream.close();
				tempFile.delete();
				if (inputStream != null)
					inputStream.close();
			} catch (Exception ignored) {

			}
		}

		return false;
	}

	/**
	 * Copies a local file into the document at the target URI. It returns false when the source is
	 * missing or the copy fails.
	 */
	public boolean writeSAFFile(String source, String target) {
		// Check that the source file exists
		File tempFile = new File(source);
		if (!tempFile.exists()) {
			Log.e("primum", "wrtiteSAFFile: Source file does not exist");
			return false;
		}

		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			Uri uri = Uri.parse(target);
			ContentResolver resolver = getApplicationContext().getContentResolver();
			inputStream = new FileInputStream(tempFile);
			outputStream = resolver.openOutputStream(uri);
			int read = 0;
			byte[] buffer = new byte[1024];
			while ((read = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, read);
			}
			inputStream.close();
			outputStream.close();
			return true;
		} catch (Exception e) {
			Log.e("primum", "writeSAFFile: Exception caught while copying files: " + e.getMessage());
			e.printStackTrace();

			// Close the streams; the source file is the caller's and stays
			try {
				if (inputStream != null)
					inputStream.close();
				if (outputStream != null)
					outputStream.close();
			} catch (Exception ignored) {

			}
		}

		return false;
	}

	/**
	 * Starts the directory-tree picker with request code 6.
	 */
	public void selectSAFURI(String defaultUri) {
		safComplete = false;
		safResult = 0;

		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		Log.d("primum", "selectSAFURI: Default URI " + defaultUri);
		if (!"".equals(defaultUri))
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, defaultUri);
		startActivityForResult(intent, 6);
	}

	/**
	 * Lists only the direct children that are files, with no recursion. It returns null when the
	 * tree cannot be read or has no children.
	 */
	public String[] getFilesFromSAFTreeURI(String treeUri) {
		List<String> list = new LinkedList<String>();
		DocumentFile documentFile = DocumentFile.fromTreeUri(this, Uri.parse(treeUri));
		DocumentFile[] childrens = null;
		if (documentFile != null) {
			childrens = documentFile.listFiles();
		}
		if (childrens == null || childrens.length == 0) {
			Log.e("primum", "getFilesFromTreeUri: Failed to list children from root. Directory might be empty");
			return null;
		}
		for (DocumentFile file : childrens) {
			if (file.isFile()) {
				list.add(file.getUri().toString());
			}
		}

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Returns the display name of a single document URI.
	 */
	public String getFileNameFromSAFURI(String uri) {
		DocumentFile documentFile = DocumentFile.fromSingleUri(this, Uri.parse(uri));
 		return documentFile.getName();
	}

	/**
	 * Reuses an existing child with the same name instead of creating a duplicate. It returns ""
	 * when creation fails.
	 */
	public String createFileOnSAFTreeURI(String treeUri, String name, String mime) {
		DocumentFile documentFile = DocumentFile.fromTreeUri(this, Uri.parse(treeUri));
		DocumentFile existingFile = documentFile.findFile(name);
		if (existingFile != null) {
			return existingFile.getUri().toString();
		}
		DocumentFile newFile = documentFile.createFile(mime, name);

		if(newFile == null) {
			Log.e("primum", "Android createFileOnSAFTreeURI FAILED");
		}
		else {
			Log.i("primum", "Android createFileOnSAFTreeURI created file: " + newFile.getUri());
		}

		if(newFile != null)
			return newFile.getUri().toString();
		else
			return "";
	}

	/**
	 * Polled after a picker starts. Read getSAFResult and getSAFUriPath only once this returns
	 * true.
	 */
	public boolean isSAFComplete() {
		return safComplete;
	}

	public int getSAFResult() {
		return safResult;
	}

	public String getSAFUriPath() {
		return uriString;
	}

	public void openNfcSettings() {
		startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
	}

	/**
	 * Blocks the calling thread for one second between stopping and restarting the reader.
	 */
	public void restartNFCReaderMode() {
		PrimumApplication.stopReader(this);

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// ignored
		}

		PrimumApplication.startReader(this);
	}

	/**
	 * The display index must be below presentationScreensCount, and a negative stored ID marks a
	 * slot that cannot be used. The presentation is stored by slot so onResume can dismiss and
	 * reopen it. The ID is logged in hex, for example 2 as "0002".
	 */
	public boolean startPresentationDisplay(int display) {
		if (display >= 0 && display < PrimumApplication.presentationScreensCount) {
			if(PrimumApplication.presentationDisplayID[display] < 0) {
				Log.e("primum", "Presentation display: The display number can not be used has a presentation display");
				return false;
			}

			DisplayManager displayManager = (DisplayManager) this.getSystemService(DISPLAY_SERVICE);
			Display presentationDisplay = displayManager.getDisplay(PrimumApplication.presentationDisplayID[display]);
			if (presentationDisplay == null) {
				Log.e("primum", "Presentation display: The display is not connected");
				return false;
			}
			Log.i("primum", String.format("Opening presentation display ID %04X...", presentationDisplay.getDisplayId()));
			PresentationDisplay PrimumPresentation = new PresentationDisplay(this, presentationDisplay);
			PrimumPresentation.show();

			PrimumApplication.presentationDisplayMap.put(display, PrimumPresentation);

			return true;
		}

		Log.e("primum", "Presentation display: Invalid display number");
		return false;
	}

}
