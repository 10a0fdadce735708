/*
 * Checks under Robolectric that input reaching PrimumNativeActivity is routed by integration code
 * to the SIBS payment helper and stored as its answer: deep links at start and on new intents, a
 * broadcast, and an activity result. setUp builds a new helper, and the tests expect it to receive
 * data without an explicit register call. start keeps the ActivityController so that later steps
 * send new intents to the same activity.
 */
package com.cysavio.primum.integrations;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.cysavio.primum.PrimumNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class IntegrationsTest {

    private SIBSMobilePaymentHelper helper;
    private ActivityController<PrimumNativeActivity> controller;

    @Before
    public void setUp() {
        helper = new SIBSMobilePaymentHelper();
    }

    @After
    public void tearDown() {
        // tearDown has no activity at hand, so dispose gets a null context.
        helper.dispose(null);
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private PrimumNativeActivity start(Intent intent) {
        controller = Robolectric.buildActivity(PrimumNativeActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void deepLinkReachesHelperAtStartAndOnNewIntent() {
        start(link("winrest://pay/65550"));
        assertTrue(helper.hasData());
        // The first slot holds the result code. The activity-result test expects -1 (RESULT_OK)
        // there, while a link carries no result code and 0 is expected.
        assertEquals("0", helper.getTpaAnswer()[0]);

        // onNewIntent takes the same path, and the CALL_IN_STATUS extra is expected in the second
        // slot.
        controller.newIntent(link("winrest://pay/65550").putExtra("CALL_IN_STATUS", "DONE"));
        assertTrue(helper.hasData());
        assertEquals("DONE", helper.getTpaAnswer()[1]);
    }

    @Test
    public void integrationBroadcastReachesHelper() {
        PrimumNativeActivity activity = start(new Intent());
        // REQUEST_KEY carries the integration code that picks the helper, as the link's last path
        // segment does.
        activity.sendBroadcast(new Intent("com.cysavio.INTEGRATION_BROADCAST")
                .putExtra("REQUEST_KEY", 65550).putExtra("CALL_IN_STATUS", "PAID"));
        // Robolectric posts broadcast delivery to the main looper, so the looper must be idled
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(helper.hasData());
        assertEquals("PAID", helper.getTpaAnswer()[1]);
    }

    @Test
    public void sibsPaymentRunsThroughTheMposApp() {
        PrimumNativeActivity activity = start(new Intent());
        PackageInfo mpos = new PackageInfo();
        mpos.packageName = "pt.sibs.android.mpos.cgdqly.NexGo";
        // initService looks for this mPOS package. Without it, as in
        // refusedPackagesCodesAndHelpers, initService returns false.
        shadowOf(activity.getPackageManager()).installPackage(mpos);

        assertTrue(helper.initService(activity, false));
        assertTrue(helper.startPayment("A1", 1250));
        IntentForResult payment = shadowOf(activity).getNextStartedActivityForResult();
        // The request code is the helper's integration code, 65550, and that is how the result is
        // routed back to it.
        assertEquals(65550, payment.requestCode);
        assertEquals(new ComponentName("pt.sibs.android.mpos.cgdqly.NexGo", "pt.sibs.android.mpos.activities.MainActivity"),
                payment.intent.getComponent());
        Bundle bundle = payment.intent.getBundleExtra("DATA_MPOS");
        assertEquals(65550, bundle.getInt("REQUEST_KEY"));
        assertEquals("com.tallara.trretail", bundle.getString("PACKAGE_ID"));
        assertEquals("{\"ammount\":\"1250\",\"reference\":\"A1\"}",
                new String(Base64.decode(bundle.getString("BASE64REFERENCE"), Base64.DEFAULT), UTF_8));

        Intent answer = new Intent().putExtra("CALL_IN_STATUS", "OK").putExtra("CALL_IN_ERROR", (String) null)
                .putExtra("CALL_IN_DATE", "2024-05-02").putExtra("CALL_IN_REF", "A1")
                .putExtra("CALL_IN_AMOUNT", "1250").putExtra("CALLIN_PAYMENT_RESPONSE", "APPROVED");
        shadowOf(activity).receiveResult(payment.intent, Activity.RESULT_OK, answer);
        assertTrue(helper.hasData());
        // The slots are result code, status, error, date, reference, amount and payment response.
        // The null CALL_IN_ERROR comes back as an empty string.
        assertArrayEquals(new String[] {"-1", "OK", "", "2024-05-02", "A1", "1250", "APPROVED"}, helper.getTpaAnswer());
        // Reading the answer consumes it.
        assertFalse(helper.hasData());

        helper.dispose(activity);
        // After dispose with the activity, the same result no longer reaches the helper.
        shadowOf(activity).receiveResult(payment.intent, Activity.RESULT_OK, answer);
        assertFalse(helper.hasData());
    }

    @Test
    public void refusedPackagesCodesAndHelpers() {
        PrimumNativeActivity activity = start(new Intent());
        assertFalse(helper.initService(activity, false));

        IntegrationHelperBase lowCode = new IntegrationHelperBase() {
            private boolean received;

            @Override
            public void onData(int requestCode, int resultCode, Intent data) {
                received = true;
            }

            @Override
            public boolean hasData() {
                return received;
            }

            @Override
            public void dispose(Context context) {
            }

            @Override
            public int getIntegrationCode() {
                return 4660;
            }
        };
        // Registering code 4660 succeeds, yet the test expects a link carrying 4660 not to reach
        // this helper. The helper is unregistered before the check, so it cannot affect later
        // tests.
        assertTrue(IntegrationController.registerIntegrationHelper(lowCode));
        controller.newIntent(link("winrest://pay/4660"));
        IntegrationController.unregisterIntegrationHelper(lowCode);
        assertFalse(lowCode.hasData());

        // A path segment that is not a number and a scheme other than winrest are both expected to
        // be ignored.
        controller.newIntent(link("winrest://pay/x65550"));
        controller.newIntent(link("http://pay/65550"));
        assertFalse(helper.hasData());

        // A second SIBS helper is refused while the one built in setUp is still in place.
        assertFalse(IntegrationController.registerIntegrationHelper(new SIBSMobilePaymentHelper()));
    }
}
