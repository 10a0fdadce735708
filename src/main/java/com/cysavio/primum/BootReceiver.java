/*
 * Handles the boot-completed broadcast: when the AutoStart flag in the app's private preferences
 * (named after the package) is true, it sets PrimumApplication.isBootCompleteCall and launches
 * PrimumNativeActivity in a new task.
 */
package com.cysavio.primum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts the app at boot when the AutoStart setting (PrimumNativeActivity.setAutoStart) is on.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action reaching this receiver is ignored.
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
			return;

		boolean autoStart = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
				.getBoolean("AutoStart", false);
		Log.i("primum", "Boot completed, AutoStart: " + autoStart);
		if (!autoStart)
			return;

		PrimumApplication.isBootCompleteCall = true;
		Intent start = new Intent(context, PrimumNativeActivity.class);
		// A receiver context has no task of its own, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(start);
	}
}
