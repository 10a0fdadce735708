/*
 * Records at start-up whether the app is device owner and which secondary displays can take a
 * presentation. It stores both in PrimumApplication's static fields for later kiosk and
 * customer-display calls.
 */
package com.cysavio.primum;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

import java.util.ArrayList;
import java.util.List;

/**
 * Start-up, once the native side runs.
 */
public final class PrimumInit {

	private PrimumInit() {
	}

	public static void init(Activity activity, String appName) {
		Log.i("primum", "Initializing " + appName);

		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
		PrimumApplication.appIsDeviceOwner = devicePolicyManager != null
				&& devicePolicyManager.isDeviceOwnerApp(activity.getPackageName());
		Log.i("primum", "Device owner: " + PrimumApplication.appIsDeviceOwner);

		// Secondary displays: the id of each one that can show a presentation, else -1
		DisplayManager displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
		List<Display> secondaryDisplays = new ArrayList<Display>();
		for (Display display : displayManager.getDisplays()) {
			// The built-in screen is left out, so index 0 is the first secondary display.
			if (display.getDisplayId() != Display.DEFAULT_DISPLAY)
				secondaryDisplays.add(display);
		}

		int[] displayIDs = new int[secondaryDisplays.size()];
		for (int i = 0; i < displayIDs.length; i++) {
			Display display = secondaryDisplays.get(i);
			// A display that can't show a presentation keeps its slot as -1, so indexes stay
			// aligned with the secondary list. For example, two secondaries where the second has
			// FLAG_PRESENTATION and id 3 give [-1, 3] and a count of 2.
			displayIDs[i] = (display.getFlags() & Display.FLAG_PRESENTATION) != 0 ? display.getDisplayId() : -1;
		}
		PrimumApplication.presentationDisplayID = displayIDs;
		PrimumApplication.presentationScreensCount = displayIDs.length;
		Log.i("primum", "Secondary displays: " + displayIDs.length);
	}
}
