/*
 * Robolectric tests of the activity-level features backed by this package: launch parameters,
 * keep-screen-on, power-off prevention, kiosk mode, the document camera, permissions, auto-start
 * at boot, NFC reader mode and the customer display, plus one test of refusals. Each test sets up
 * the emulated device with Robolectric shadows, launches PrimumNativeActivity through a full
 * create-resume cycle and then drives its public methods. Static PrimumApplication state survives
 * between tests, so tearDown resets the presentation fields.
 */
package com.cysavio.primum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * PrimumInit.init and startPresentationDisplay fill these statics, and a stale map or id list
     * would leak into the next test's display indexes.
     */
    @After
    public void tearDown() {
        PrimumApplication.presentationScreensCount = 0;
        PrimumApplication.presentationDisplayID = new int[0];
        PrimumApplication.presentationDisplayMap.clear();
    }

    /**
     * setup runs create, start and resume and makes the activity visible, so resume-time work such
     * as NFC reader mode has already happened.
     */
    private static ActivityController<PrimumNativeActivity> launch() {
        return Robolectric.buildActivity(PrimumNativeActivity.class).setup();
    }

    /**
     * Broadcasts sent through a context are queued on the main looper; running its pending tasks
     * delivers them before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startWithLaunchParameters() {
        // The launch intent carries the command line in the primum_cmd extra.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.tallara.trretail").putExtra("primum_cmd", "user=7");
        PrimumNativeActivity activity = Robolectric.buildActivity(PrimumNativeActivity.class, launch).setup().get();
        activity.init("Primum");
        assertEquals("user=7", activity.getInputParams());
        // A second read gives an empty string, so the parameters are handed over only once.
        assertEquals("", activity.getInputParams());
    }

    @Test
    public void keepScreenOnAndShowWhenLocked() {
        PrimumNativeActivity activity = launch().get();
        activity.setKeepScreenAlwaysOn(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The same switch also controls showing the activity over the lock screen.
        assertTrue(shadowOf(activity).getShowWhenLocked());

        activity.setKeepScreenAlwaysOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(shadowOf(activity).getShowWhenLocked());
    }

    @Test
    public void preventPowerOffWakesScreenAndBringsAppBack() {
        PrimumNativeActivity activity = launch().get();
        // With the setting on, a screen-off broadcast yields a held wake lock and a start of
        // PrimumNativeActivity, which is the work ScreenReceiver does; with the setting off,
        // neither follows.
        activity.setDisableScreenLock(true);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(new ComponentName(app, PrimumNativeActivity.class), shadowOf(app).getNextStartedActivity().getComponent());

        activity.setDisableScreenLock(false);
        // Cleared so that the null check below sees only locks taken after the setting was turned
        // off.
        ShadowPowerManager.clearWakeLocks();
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void kioskModeAsDeviceOwner() {
        // Makes the app device owner before launch, which lets enterKioskMode start lock-task
        // mode; the refusal test shows lock-task mode staying off without it.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app, DeviceAdminReceiver.class));
        PrimumNativeActivity activity = launch().get();
        activity.init("Primum");
        activity.enterKioskMode();
        assertTrue(shadowOf(activity).isLockTask());
        activity.leaveKioskMode();
        assertFalse(shadowOf(activity).isLockTask());
    }

    @Test
    public void documentScanSavesPicture() {
        // scanDocument answers true once the device reports a camera; CameraPreview is then driven
        // directly below.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        assertTrue(launch().get().scanDocument("doc.jpg"));

        // Without a registered camera, Camera.open finds nothing and CameraPreview finishes at
        // once.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        File picture = new File(PrimumApplication.getExternalFilesDir(), "doc.jpg");
        CameraPreview preview = Robolectric.buildActivity(CameraPreview.class,
                new Intent(app, CameraPreview.class).putExtra(MediaStore.EXTRA_OUTPUT, picture.getPath())).setup().get();
        // The content view's first child is CameraPreview's FrameLayout; its child 1 is the
        // capture button, added after the SurfaceView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(1).performClick();

        // The checks follow the click directly, relying on the shadow camera running the picture
        // callback inside takePicture.
        assertTrue(picture.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void permissionsFollowGrantsAndAnswers() {
        // hasPermission indexes follow PrimumApplication.applicationPermissions: 0 camera, 1
        // external storage, 2 bluetooth connect.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PrimumNativeActivity activity = launch().get();
        assertTrue(activity.hasPermission(0));
        assertFalse(activity.hasPermission(1));
        assertFalse(activity.hasPermission(2));

        activity.requestAllPermissions();
        PermissionsRequest all = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_CONNECT}, all.requestedPermissions);
        // Answers are read by position, so denying the first permission and granting the other two
        // flips each index accordingly.
        activity.onRequestPermissionsResult(0, all.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.hasPermission(0));
        assertTrue(activity.hasPermission(1));
        assertTrue(activity.hasPermission(2));

        activity.requestPermission(2);
        // A single request uses the permission index as its request code.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void autoStartAtBootSkipsIntentProcessing() {
        // The flag is set on one launch and read on another, so it lives in preferences rather
        // than on the activity; the boot broadcast below shows BootReceiver finding it there.
        launch().get().setAutoStart(true);
        assertTrue(launch().get().getAutoStart());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, PrimumNativeActivity.class), start.getComponent());
        assertTrue(PrimumApplication.isBootCompleteCall);
        // Starting the activity from the boot intent clears isBootCompleteCall again.
        Robolectric.buildActivity(PrimumNativeActivity.class, start).setup();
        assertFalse(PrimumApplication.isBootCompleteCall);
    }

    @Test
    public void nfcReaderModeWhileInFront() throws Exception {
        // The shadow adapter exists only when the device reports NFC, and startReader also needs
        // it enabled.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(true);
        ActivityController<PrimumNativeActivity> controller = launch();
        assertTrue(shadowOf(adapter).isInReaderMode());

        // Id bytes 04, A1 and 3C format as 04A13C; 0xA1 is negative as a Java byte but still
        // prints as two hex digits.
        Tag tag = Tag.createMockTag(new byte[] {0x04, (byte) 0xA1, 0x3C}, new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 0L);
        shadowOf(adapter).dispatchTagDiscovered(tag);
        assertEquals("04A13C", PrimumApplication.nfcTagID);

        // Pausing turns reader mode off, and restartNFCReaderMode turns it back on without a
        // resume.
        controller.pause();
        assertFalse(shadowOf(adapter).isInReaderMode());
        controller.get().restartNFCReaderMode();
        assertTrue(shadowOf(adapter).isInReaderMode());

        controller.get().openNfcSettings();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void customerDisplayShowsPresentation() {
        // Adds a secondary display and marks it able to show presentations, so init records its id
        // at index 0.
        int displayId = ShadowDisplayManager.addDisplay("w800dp-h480dp");
        shadowOf(app.getSystemService(DisplayManager.class).getDisplay(displayId)).setFlags(Display.FLAG_PRESENTATION);
        ActivityController<PrimumNativeActivity> controller = launch();
        controller.get().init("Primum");

        assertTrue(controller.get().startPresentationDisplay(0));
        PresentationDisplay shown = PrimumApplication.presentationDisplayMap.get(0);
        assertTrue(shown.isShowing());
        assertEquals(displayId, shown.getDisplay().getDisplayId());

        // After a pause-resume cycle, slot 0 holds a new presentation that is showing, not the
        // earlier one.
        controller.pause().resume();
        assertNotSame(shown, PrimumApplication.presentationDisplayMap.get(0));
        assertTrue(PrimumApplication.presentationDisplayMap.get(0).isShowing());
    }

    @Test
    public void refusedKioskDisplaysReaderAndBootStart() {
        // The first display lacks FLAG_PRESENTATION, so init stores -1 at index 0; the second
        // display qualifies but is removed before it is used at index 1.
        ShadowDisplayManager.addDisplay("w800dp-h480dp");
        int unplugged = ShadowDisplayManager.addDisplay("w800dp-h480dp");
        shadowOf(app.getSystemService(DisplayManager.class).getDisplay(unplugged)).setFlags(Display.FLAG_PRESENTATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        // The adapter is present but disabled, so startReader logs and returns without reader
        // mode.
        shadowOf(adapter).setEnabled(false);
        ActivityController<PrimumNativeActivity> controller = launch();
        PrimumNativeActivity activity = controller.get();
        assertFalse(shadowOf(adapter).isInReaderMode());
        activity.init("Primum");

        // No device owner was set, so lock-task mode stays off.
        activity.enterKioskMode();
        assertFalse(shadowOf(activity).isLockTask());

        assertFalse(activity.startPresentationDisplay(0));
        ShadowDisplayManager.removeDisplay(unplugged);
        assertFalse(activity.startPresentationDisplay(1));
        // An index past the recorded list, or a negative one, is refused.
        assertFalse(activity.startPresentationDisplay(2));
        assertFalse(activity.startPresentationDisplay(-1));

        // With AutoStart false, BootReceiver returns early, so no activity starts and
        // isBootCompleteCall stays false.
        activity.setAutoStart(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(PrimumApplication.isBootCompleteCall);
    }
}
