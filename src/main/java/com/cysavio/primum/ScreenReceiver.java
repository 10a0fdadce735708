/*
 * Answers a screen-off broadcast by taking a one-second wake lock that turns the screen back on,
 * then reorders PrimumNativeActivity to the front.
 */
package com.cysavio.primum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/**
 * Prevents power-off: when the screen goes off, wakes it and brings the app back to the front.
 */
public class ScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
			return;

		Log.i("primum", "Screen off: waking it up");
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP switches the screen on as the lock is taken, and ON_AFTER_RELEASE
		// keeps it on for a while after the timed lock lapses.
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "primum:ScreenReceiver");
		wakeLock.acquire(1000);

		Intent front = new Intent(context, PrimumNativeActivity.class);
		front.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(front);
	}
}
