/*
 * Robolectric tests for the rest of PrimumNativeActivity's public methods: exit, DNS lookup,
 * clipboard, device id, APK install, notifications, storage folders, opening files and links,
 * barcode scanning, the partner-app reply, the system camera, time zone, orientation, and Storage
 * Access Framework pickers, copies and tree listing. Each test gets a fresh activity. Helpers
 * register resolvable activities, write files into the external files folder, add emulated
 * networks and start a folder-backed documents provider, and the last test collects the refusals.
 */
package com.cysavio.primum;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.cysavio.primum.stubs.FolderDocumentsProvider;
import com.tallara.trretail.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PrimumNativeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so every test gets its own resumed activity.
     */
    private final PrimumNativeActivity activity = Robolectric.buildActivity(PrimumNativeActivity.class).setup().get();

    @Before
    public void clearFileProviderRoots() throws Exception {
        // FileProvider keeps an earlier test's folders as its roots in a static cache
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field of FileProvider, so reflection has to make it
        // accessible before it can be cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Registers a resolving activity for exactly this intent, so calls that look for a handler
     * before starting one go ahead; intents without a handler are refused, as the last test shows.
     */
    private void addActivityFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.viewer";
        info.activityInfo.name = "org.example.viewer.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Writes a file under the external files folder whose content is its own relative name, so
     * updates/app.apk holds the text updates/app.apk; missing parent folders are created first.
     */
    private File externalFile(String name) throws Exception {
        File file = new File(PrimumApplication.getExternalFilesDir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes(UTF_8));
        return file;
    }

    /**
     * Starts FolderDocumentsProvider under its authority, with MANAGE_DOCUMENTS guarding both
     * reads and writes; the tests use absolute file paths under its root as document ids.
     */
    private FolderDocumentsProvider documentsProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        return Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get();
    }

    /**
     * The network handle comes from the interface name's hash, so each name gives its own network;
     * isConnected selects the CONNECTED or DISCONNECTED state, and the last test shows a
     * disconnected network being ignored by getDNS.
     */
    private static void addNetwork(LinkProperties properties, boolean isConnected) {
        Network network = ShadowNetwork.newInstance(properties.getInterfaceName().hashCode());
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, isConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        shadowOf(connectivity).setLinkProperties(network, properties);
    }

    /**
     * DNS servers keep the order given here, which decides which server a lookup meets first.
     */
    private static LinkProperties link(String interfaceName, String... dnsServers) throws Exception {
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName(interfaceName);
        for (String dns : dnsServers)
            properties.addDnsServer(InetAddress.getByName(dns));
        return properties;
    }

    @Test
    public void exitEndsTheProcessWithZero() {
        SecurityManager previous = System.getSecurityManager();
        // A security manager whose checkExit throws turns System.exit into a catchable exception
        // carrying the status, so the test process survives; checkPermission is left empty so
        // nothing else is blocked while it is installed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.exitApplication();
            fail("System.exit was not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // Before exiting, the activity finishes and no longer has a receiver for the integration
        // broadcast.
        assertTrue(activity.isFinishing());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.cysavio.INTEGRATION_BROADCAST")));
    }

    @Test
    public void dnsPrefersNetworkWithDefaultRoute() throws Exception {
        // When the only network has no default route, its first DNS server is used.
        addNetwork(link("eth1", "192.0.2.53", "192.0.2.54"), true);
        assertEquals("192.0.2.53", activity.getDNS());

        LinkProperties routed = link("wlan0", "2001:db8::53", "198.51.100.53");
        routed.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("198.51.100.1"), "wlan0"));
        addNetwork(routed, true);
        assertEquals("198.51.100.53", activity.getDNS());
    }

    @Test
    public void clipboardRoundTrip() {
        activity.setClipboardText("Mesa 12");
        assertEquals("Mesa 12", activity.getClipboardText());
    }

    @Test
    public void serialNumberIsAndroidId() {
        // The serial number is read from the ANDROID_ID secure setting.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c21e07b44d8");
        assertEquals("5f3a9c21e07b44d8", activity.getSerialNumber());
    }

    @Test
    public void installApkAsksForUnknownSourcesThenInstalls() throws Exception {
        externalFile("updates/app.apk");
        // The FileProvider maps the external files folder to external_files, so updates/app.apk
        // becomes this content URI.
        Uri apk = Uri.parse("content://com.tallara.trretail.fileprovider/external_files/updates/app.apk");
        addActivityFor(new Intent(Intent.ACTION_VIEW).setDataAndType(apk, "application/vnd.android.package-archive"));
        addActivityFor(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:com.tallara.trretail")));
        // Without install permission, installAPK first opens the unknown-sources settings for this
        // package, with request code 7.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        activity.installAPK("updates", "app.apk");
        IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, ask.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.getAction());
        assertEquals("package:com.tallara.trretail", ask.intent.getDataString());

        // The permission is granted before the settings answer comes back, so the result handler
        // goes on to the install view.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk, install.getData());
    }

    @Test
    public void errorNotification() {
        activity.showMessage("Printer offline");
        // The message is posted as notification id 1, titled Error and carrying the app icon.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Error", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Printer offline", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
    }

    @Test
    public void environmentFolders() {
        // Codes 1 to 5 map to the storage root, Documents, Downloads, Pictures and DCIM; any other
        // code gives null.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), activity.getEnvironmentDirectory(1));
        assertEquals(Environment.DIRECTORY_DOCUMENTS, new File(activity.getEnvironmentDirectory(2)).getName());
        assertEquals(Environment.DIRECTORY_DOWNLOADS, new File(activity.getEnvironmentDirectory(3)).getName());
        assertEquals(Environment.DIRECTORY_PICTURES, new File(activity.getEnvironmentDirectory(4)).getName());
        assertEquals(Environment.DIRECTORY_DCIM, new File(activity.getEnvironmentDirectory(5)).getName());
        assertNull(activity.getEnvironmentDirectory(0));
        assertNull(activity.getEnvironmentDirectory(6));
    }

    @Test
    public void systemOpenViewsPdfAndUrl() throws Exception {
        // The shadow MIME map starts empty, so the pdf extension is mapped here for systemOpen to
        // find a type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        externalFile("receipt.pdf");
        Uri pdf = Uri.parse("content://com.tallara.trretail.fileprovider/external_files/receipt.pdf");
        addActivityFor(new Intent(Intent.ACTION_VIEW).setDataAndType(pdf, "application/pdf"));
        activity.systemOpen("receipt.pdf");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(pdf, view.getData());
        assertEquals("application/pdf", view.getType());
        // The viewer must be given read access to the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A web address is opened as it is, not through the FileProvider.
        addActivityFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/help")));
        activity.systemOpen("https://example.com/help");
        assertEquals("https://example.com/help", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void barcodeScannerModes() {
        // Mode 5 starts a web page for result, even with no camera feature set.
        activity.barcodeScanner(5);
        assertEquals("https://play.google.com/store/apps/details?id=com.atharok.barcodescanner",
                shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Modes 3 and 4 answer true without starting anything for result, as the null check below
        // confirms.
        assertTrue(activity.barcodeScanner(3));
        addActivityFor(new Intent("com.google.zxing.client.android.SCAN"));
        assertTrue(activity.barcodeScanner(4));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Mode 2 starts the scanner intent in QR_CODE_MODE with request code 2; the SCAN_RESULT
        // extra of an OK answer becomes getBarcodeScanResult.
        assertTrue(activity.barcodeScanner(2));
        IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, scan.requestCode);
        assertEquals("QR_CODE_MODE", scan.intent.getStringExtra("SCAN_MODE"));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "5601234567890"));
        assertEquals("5601234567890", activity.getBarcodeScanResult());

        assertTrue(activity.barcodeScanner(1));
        // A canceled scan leaves an empty result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("", activity.getBarcodeScanResult());
    }

    @Test
    public void answerPartnerApp() {
        // The reply string goes as the PRIMUM_RESPONSE extra of an explicit start of the partner
        // app's main activity.
        activity.callLinkyaApp("{\"status\":\"ok\"}");
        Intent partner = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.linkya.cuca.mobilidade", "com.linkya.cuca.mobilidade.MainActivity"), partner.getComponent());
        assertEquals("{\"status\":\"ok\"}", partner.getStringExtra("PRIMUM_RESPONSE"));
    }

    @Test
    public void systemCameraAsksPermissionThenCaptures() {
        // Without the camera permission the call returns false and asks for CAMERA alone.
        assertFalse(activity.systemCamera("photo.jpg"));
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        addActivityFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        assertTrue(activity.systemCamera("photo.jpg"));
        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1; the output is a FileProvider content URI, and the target file already
        // exists when the camera starts.
        assertEquals(1, capture.requestCode);
        assertEquals(Uri.parse("content://com.tallara.trretail.fileprovider/external_files/photo.jpg"),
                capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        File photo = new File(PrimumApplication.getExternalFilesDir(), "photo.jpg");
        assertTrue(photo.exists());

        // A canceled capture deletes the file that was made for it.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertFalse(photo.exists());
    }

    @Test
    public void timezoneIsDefaultZone() {
        // The default zone is JVM-wide, so it is restored in finally for the other tests.
        TimeZone previous = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Lisbon"));
        try {
            assertEquals("Europe/Lisbon", activity.getTimezone());
        } finally {
            TimeZone.setDefault(previous);
        }
    }

    @Test
    public void orientationChanges() {
        // Starts from SCREEN_ORIENTATION_USER so that each step below is a real change.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        assertTrue(activity.setOrientation(1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        // Asking for the orientation already in force returns false.
        assertFalse(activity.setOrientation(1));
        assertTrue(activity.setOrientation(2));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
        // Code 0 gives user, 1 landscape and 2 portrait, each in its USER_ variant.
        assertTrue(activity.setOrientation(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
    }

    @Test
    public void safPickersKeepTheirAnswer() {
        Uri document = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "/docs/menu.pdf");
        // A picker stays incomplete until its result arrives; an OK result stores the chosen URI.
        activity.openSAFFile("application/pdf", "");
        IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertFalse(activity.isSAFComplete());
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertTrue(activity.isSAFComplete());
        assertEquals(Activity.RESULT_OK, activity.getSAFResult());
        assertEquals(document.toString(), activity.getSAFUriPath());

        activity.saveSAFFile("text/plain", document.toString());
        IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        // The save picker uses request code 5, and a cancel still completes the exchange, keeping
        // RESULT_CANCELED.
        assertEquals(5, save.requestCode);
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isSAFComplete());
        assertEquals(Activity.RESULT_CANCELED, activity.getSAFResult());

        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "/docs");
        activity.selectSAFURI("");
        IntentForResult select = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, select.intent.getAction());
        // The tree result carries read and write grants so the activity can persist them; the
        // persisted permission then lists the tree.
        shadowOf(activity).receiveResult(select.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(tree.toString(), activity.getSAFUriPath());
    }

    @Test
    public void safCopyBothWays() throws Exception {
        FolderDocumentsProvider provider = documentsProvider();
        // The source file sits in the provider's root and is addressed by its absolute path as
        // document id.
        File source = new File(provider.root, "order.txt");
        Files.write(source.toPath(), "order 42".getBytes(UTF_8));
        File target = new File(app.getCacheDir(), "order-copy.txt");
        // readSAFFile copies the document's bytes to the local path.
        assertTrue(activity.readSAFFile(target.getPath(),
                DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, source.getPath()).toString()));
        assertEquals("order 42", new String(Files.readAllBytes(target.toPath()), UTF_8));

        File local = externalFile("report.csv");
        File exported = new File(provider.root, "report.csv");
        // The exported document is created first so that its id names an existing, empty file,
        // which writeSAFFile then fills with the local file's content.
        exported.createNewFile();
        assertTrue(activity.writeSAFFile(local.getPath(),
                DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, exported.getPath()).toString()));
        assertEquals("report.csv", new String(Files.readAllBytes(exported.toPath()), UTF_8));
    }

    @Test
    public void safTreeListsNamesAndCreates() throws Exception {
        FolderDocumentsProvider provider = documentsProvider();
        new File(provider.root, "a.txt").createNewFile();
        new File(provider.root, "b.txt").createNewFile();
        // The archive folder shows that the listing returns files only.
        new File(provider.root, "archive").mkdir();
        String tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, provider.root.getPath()).toString();

        String[] files = activity.getFilesFromSAFTreeURI(tree);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++)
            names[i] = activity.getFileNameFromSAFURI(files[i]);
        // Sorted so the check does not depend on listing order.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.txt", "b.txt"}, names);

        String created = activity.createFileOnSAFTreeURI(tree, "c.txt", "text/plain");
        assertTrue(new File(provider.root, "c.txt").exists());
        assertEquals("c.txt", activity.getFileNameFromSAFURI(created));
        // Creating the same name again returns the URI of the existing file rather than making a
        // second file.
        assertEquals(created, activity.createFileOnSAFTreeURI(tree, "c.txt", "text/plain"));
    }

    @Test
    public void appRunningWhenItsActivityTopsATask() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, PrimumNativeActivity.class);
        // isAppRunning compares the given class name with the top activity of the tasks that the
        // activity manager reports.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        assertTrue(activity.isAppRunning(PrimumNativeActivity.class.getName()));
        assertFalse(activity.isAppRunning(CameraPreview.class.getName()));
    }

    @Test
    public void refusedWhenSourcesNetworksOrAppsAreMissing() throws Exception {
        // installAPK for a file that does not exist starts nothing, neither the settings nor the
        // install view.
        activity.installAPK("updates", "missing.apk");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A disconnected network's DNS servers are not reported.
        addNetwork(link("eth9", "192.0.2.99"), false);
        assertEquals("", activity.getDNS());

        // An untouched clipboard reads as empty.
        assertEquals("", activity.getClipboardText());

        // Mode 3 is refused without a camera feature, and mode 2 is refused even with one when no
        // scanner activity resolves.
        assertFalse(activity.barcodeScanner(3));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        assertFalse(activity.barcodeScanner(2));

        FolderDocumentsProvider provider = documentsProvider();
        File target = new File(app.getCacheDir(), "none.txt");
        // Reading a missing document fails without creating the target.
        assertFalse(activity.readSAFFile(target.getPath(),
                DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, provider.root + "/none.txt").toString()));
        assertFalse(target.exists());
        // Writing from a missing local file fails.
        assertFalse(activity.writeSAFFile(new File(app.getCacheDir(), "none.csv").getPath(),
                DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, provider.root + "/out.csv").toString()));
        File kept = externalFile("kept.csv");
        // A target in a missing folder fails and leaves the local file in place.
        assertFalse(activity.writeSAFFile(kept.getPath(),
                DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, provider.root + "/gone/out.csv").toString()));
        assertTrue(kept.exists());
    }
}
