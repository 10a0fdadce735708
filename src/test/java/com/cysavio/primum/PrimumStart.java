/*
 * Launches the app's launcher activity under Robolectric with a command taken from the primum_cmd
 * property, then calls init and prints the activity's input parameters.
 */
package com.cysavio.primum;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android's launcher does, then plays the native library's first
 * calls. Run: mvn -B -q test -Dtest=PrimumStart -Dprimum_cmd=VALUE -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PrimumStart {

    @Test
    public void start() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // getLaunchIntentForPackage gives null when the package declares no launcher activity, and
        // putExtra below then fails.
        Intent launch = packageManager.getLaunchIntentForPackage(PrimumApplication.applicationID);
        // Without -Dprimum_cmd the extra is the empty string.
        launch.putExtra("primum_cmd", System.getProperty("primum_cmd", ""));

        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast fails if the manifest's launcher is not a PrimumNativeActivity; setup first
        // drives the activity through create, start and resume.
        PrimumNativeActivity activity = (PrimumNativeActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println(launcher.getSimpleName() + " started");

        activity.init("Primum");
        System.out.println("getInputParams: " + activity.getInputParams());
    }
}
