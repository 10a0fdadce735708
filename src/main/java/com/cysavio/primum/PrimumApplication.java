/*
 * Keeps process-wide static state that the activity, receivers and start-up code read and write:
 * device facts, permission flags, kiosk and power flags, secondary display ids and shown
 * presentations, and the last NFC tag id. onCreate stores the instance so that getExternalFilesDir
 * can resolve the app's external files folder from static code, which needs the application to
 * have been created first. startReader turns on NFC reader mode for an activity and writes each
 * tag's id into nfcTagID, and stopReader turns it off again.
 */
package com.cysavio.primum;

import android.app.Activity;
import android.app.Application;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.util.Log;

import com.tallara.trretail.BuildConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: holds the state that the activity and the native side share.
 */
public class PrimumApplication extends Application {

	public static int deviceAPIVersion = Build.VERSION.SDK_INT;
	public static String applicationID = BuildConfig.APPLICATION_ID;

	// Camera, external storage, bluetooth connect
	public static boolean[] applicationPermissions = new boolean[3];

	public static boolean isBootCompleteCall = false;
	public static boolean appPreventPowerOffOn = false;
	public static boolean appIsDeviceOwner = false;
	public static boolean appLockTaskActivated = false;

	/**
	 * Length of presentationDisplayID; PrimumInit.init sets both together.
	 */
	public static int presentationScreensCount = 0;
	public static int[] presentationDisplayID = new int[0];
	public static Map<Integer, PresentationDisplay> presentationDisplayMap = new HashMap<Integer, PresentationDisplay>();

	// Id (hex) of the last NFC tag read, for the native side
	public static String nfcTagID = "";

	private static PrimumApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static String getExternalFilesDir() {
		File directory = instance.getExternalFilesDir(null);
		// Null when external storage is not available.
		if (directory == null)
			return null;
		return directory.getAbsolutePath();
	}

	public static void startReader(Activity activity) {
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
		if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
			Log.i("primum", "NFC is not available or turned off");
			return;
		}

		nfcAdapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
			@Override
			public void onTagDiscovered(Tag tag) {
				StringBuilder id = new StringBuilder();
				// Each id byte becomes two uppercase hex digits, with negative bytes taken as
				// unsigned: bytes 0x04, 0xA1, 0x3C give 04A13C.
				for (byte b : tag.getId())
					id.append(String.format("%02X", b));
				nfcTagID = id.toString();
				Log.i("primum", "NFC tag read: " + nfcTagID);
			}
		}, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
				| NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
	}

	public static void stopReader(Activity activity) {
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
		if (nfcAdapter != null)
			nfcAdapter.disableReaderMode(activity);
	}
}
