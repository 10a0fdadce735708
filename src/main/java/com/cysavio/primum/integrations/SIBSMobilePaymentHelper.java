/*
 * Launches an installed external card-payment app for an amount and reference, and collects the
 * result it sends back. The constructor registers the helper with IntegrationController.
 * initService must run before startPayment: it stores the context and finds the target package
 * among the production or quality candidate lists. startPayment wraps the request as Base64 JSON
 * inside a bundle and starts the app's main activity for a result, using the integration code as
 * the request code. onData copies the returned extras into tpaAnswer and raises hasData until
 * getTpaAnswer reads them; dispose unregisters the helper.
 */
package com.cysavio.primum.integrations;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.cysavio.primum.PrimumApplication;
import com.cysavio.primum.PrimumNativeActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class SIBSMobilePaymentHelper extends IntegrationHelperBase {

    /**
     * Extra keys read from the result intent in onData, and bundle keys written in startPayment;
     * the other app must use exactly these strings.
     */
    private static final String CALLIN_STATUS_KEY                   = "CALL_IN_STATUS";
    private static final String CALLIN_ERROR_KEY                    = "CALL_IN_ERROR";
    private static final String DATA_MPOS                           = "DATA_MPOS";
    private static final String PACKAGE_ID                          = "PACKAGE_ID";
    private static final String BYPASS_INSERT_VALUE                 = "lockAmountValue";
    private static final String REQUEST_RESPONSE                    = "RETURN_VALUE_BOOLEAN";
    private static final String CALLIN_AMOUNT_KEY                   = "CALL_IN_AMOUNT";
    private static final String CALLIN_REF                          = "CALL_IN_REF";
    private static final String BASE64REFERENCE                     = "BASE64REFERENCE";
    private static final String REQUEST_KEY                         = "REQUEST_KEY";
    private static final String CALLIN_DATE_KEY                     = "CALL_IN_DATE";
    private static final String CALLIN_PAYMENT_RESPONSE             = "CALLIN_PAYMENT_RESPONSE";



    /**
     * Slot indexes into tpaAnswer, so callers of getTpaAnswer find each field at a fixed position;
     * SIBS_ANSWER_COUNT (7) sizes the array to cover slots 0 to 6.
     */
    private final int SIBS_ACTIVITY_RESULT     = 0;
    private final int SIBS_ANSWER_STATUS       = 1;
    private final int SIBS_ANSWER_ERROR_CODE   = 2;
    private final int SIBS_ANSWER_DATE         = 3;
    private final int SIBS_ANSWER_REFERENCE    = 4;
    private final int SIBS_ANSWER_AMOUNT       = 5;
    private final int SIBS_ANSWER_PAYMENT_RES  = 6;
    private final int SIBS_ANSWER_COUNT        = 7;
    /**
     * Candidate package names used when liveFlag is false; SIBS_MPOS_PRD_PACKAGE_NAME below is
     * used when it is true.
     */
    private final String[] SIBS_MPOS_QLY_PACKAGE_NAME     = {"pt.sibs.android.mpos.sibsPagamentosQly.NexGo",
                                                             "pt.sibs.android.mpos.bcpqly.NexGo",
                                                             "pt.sibs.android.mpos.bstqly.NexGo",
                                                             "pt.sibs.android.mpos.cgdqly.NexGo",
                                                             "pt.sibs.android.mpos.montepioQLY.NexGo",
                                                             "pt.sibs.android.mpos.redunicreQLY.NexGo",
                                                             "pt.sibs.android.mpos.novoBancoQLY.NexGo",
                                                             "pt.sibs.android.mpos.sibsPagamentosPLQLY.NexGo",
                                                             "pt.sibs.android.mpos.comerciaQLY.NexGo"};
    private final String[] SIBS_MPOS_PRD_PACKAGE_NAME = {"pt.sibs.android.mpos.sibsPagamentosPrd.NexGo",
                                                         "pt.sibs.android.mpos.NexGo",
                                                         "pt.sibs.android.mposBST.NexGo",
                                                         "pt.sibs.android.mposCGD.NexGo",
                                                         "pt.sibs.android.mpos.montepioPRD.NexGo",
                                                         "pt.sibs.android.mpos.redunicrePRD.NexGo",
                                                         "pt.sibs.android.mpos.novoBancoPRD.NexGo",
                                                         "pt.sibs.android.mpos.sibsPagamentosPLPRD.NexGo",
                                                         "pt.sibs.android.mpos.comerciaPRD.NexGo"};
    /**
     * Activity launched inside whichever candidate package was found, so every candidate must
     * expose this class.
     */
    private final String SIBS_MPOS_CLASS_NAME    = "pt.sibs.android.mpos.activities.MainActivity";

    /**
     * Set by initService and later cast to PrimumNativeActivity in startPayment, so it must be
     * that activity.
     */
    private Context context;

    /**
     * hasTpaAnswer is cleared when a payment starts or the answer is read, and set only by onData.
     */
    private boolean mLiveFlag, hasTpaAnswer;
    /**
     * Empty string means no package was found; startPayment does not check this before launching.
     */
    private String sibsMPOSPackageName;
    /**
     * Reused for every payment, so each onData overwrites the array that an earlier getTpaAnswer
     * call returned.
     */
    private final String[] tpaAnswer = new String[SIBS_ANSWER_COUNT];

    public SIBSMobilePaymentHelper(){
        Log.d("primum", "Registering SIBS Mobile Payment helper...");

        // Registration failure is only logged; the object is still built and usable.
        if(!IntegrationController.registerIntegrationHelper(this)) {
            Log.w("primum", "SIBS Mobile Payment helper already registered or another registered helper is using the same helper code.");
        }
    }


    /**
     * Returns false when no candidate app is installed; the context and flag are stored either
     * way.
     */
    public boolean initService(Context context, boolean liveFlag){
        hasTpaAnswer = false;
        this.context = context;
        mLiveFlag = liveFlag;
        Log.d("primum", "Searching for " + (liveFlag?"PROD":"QLY") + " SIBS Mobile Payment packages...");
        if(searchMPOSPackage()){
            Log.d("primum", "Found package " + sibsMPOSPackageName);
            return true;
        }else{
            Log.e("primum", "No SIBS mobile app packages found");
            return false;
        }
    }

    private boolean searchMPOSPackage(){
        // liveFlag true selects the production list, false the quality list.
        final String[] packageNameOptions = mLiveFlag ? SIBS_MPOS_PRD_PACKAGE_NAME:SIBS_MPOS_QLY_PACKAGE_NAME;
        // Flags 0 lists installed apps without extra metadata; only packageName is compared.
        final List<ApplicationInfo> appsList = context.getPackageManager().getInstalledApplications(0);

        // Reset first so a failed search never leaves a package from an earlier call.
        sibsMPOSPackageName = "";
        // The first installed app, in the order the package manager returns them, that matches any
        // candidate wins, not the first entry in the candidate array; for example, if two
        // production apps are installed, whichever is listed first is chosen.
        for(ApplicationInfo ai: appsList){
            final String packageName = ai.packageName;
            for(String choice : packageNameOptions){
                if(choice.equals(packageName)){
                    sibsMPOSPackageName = choice;
                    break;
                }
            }

            // Stops the outer loop once the inner loop has found a match.
            if(!"".equals(sibsMPOSPackageName)){
                break;
            }
        }

        return !"".equals(sibsMPOSPackageName);
    }

    @Override
    public void onData(int requestCode, int resultCode, Intent data) {
        Log.d("primum", "SIBSMobilePaymentHelper - Receiving result from SIBS activity with result code " + resultCode);

        // Every field defaults to an empty string, so a null intent or missing extras still
        // produce a full answer holding only the result code.
        String errorCode = "", date = "", reference = "", amount = "", status = "", paymentResponse = "";

        if(data != null && data.getExtras() != null){
            errorCode      = data.getExtras().containsKey(CALLIN_ERROR_KEY)  ? data.getExtras().getString(CALLIN_ERROR_KEY) : "";
            status         = data.getExtras().containsKey(CALLIN_STATUS_KEY) ? data.getExtras().getString(CALLIN_STATUS_KEY) : "";
            date           = data.getExtras().containsKey(CALLIN_DATE_KEY)   ? data.getExtras().getString(CALLIN_DATE_KEY) : "";
            amount         = data.getExtras().containsKey(CALLIN_AMOUNT_KEY) ? data.getExtras().getString(CALLIN_AMOUNT_KEY) : "";
            reference      = data.getExtras().containsKey(CALLIN_REF)        ? data.getExtras().getString(CALLIN_REF) : "";
            paymentResponse= data.getExtras().containsKey(CALLIN_PAYMENT_RESPONSE) ? data.getExtras().getString(CALLIN_PAYMENT_RESPONSE) : "";
        }

        // The Android result code is stored as text, for example RESULT_OK becomes "-1" and
        // RESULT_CANCELED becomes "0".
        tpaAnswer[SIBS_ACTIVITY_RESULT ]   = String.valueOf(resultCode);
        tpaAnswer[SIBS_ANSWER_STATUS]      = status;
        // A present key whose value is not a string makes getString return null; the error code is
        // mapped back to an empty string here.
        tpaAnswer[SIBS_ANSWER_ERROR_CODE]  = errorCode != null ? errorCode : "";
        tpaAnswer[SIBS_ANSWER_DATE]        = date;
        tpaAnswer[SIBS_ANSWER_REFERENCE]   = reference;
        tpaAnswer[SIBS_ANSWER_AMOUNT]      = amount;
        tpaAnswer[SIBS_ANSWER_PAYMENT_RES] = paymentResponse;


        hasTpaAnswer = true;
    }

    @Override
    public boolean hasData() {
        return hasTpaAnswer;
    }

    /**
     * Returns true once the activity launch has been requested, not when the payment succeeds; the
     * outcome arrives later through onData.
     */
    public boolean startPayment(String reference, int amount){

        // Clears any stale answer so hasData stays false until this payment's result arrives.
        hasTpaAnswer = false;
        try {
            Log.d("primum", "SIBSMobilePaymentHelper - Setting amount of " + amount);

            // For example, amount 150 and reference "A1" give {"ammount":"150","reference":"A1"};
            // the reference is inserted as is.
            String json = String.format("{\"ammount\":\"%d\",\"reference\":\"%s\"}",amount,reference);
            Log.d("primum", "SIBSMobilePaymentHelper JSON message: " +  json);

            // Base64.DEFAULT wraps the output at 76 characters and ends it with a newline.
            String base64Reference = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            Log.d("primum", "SIBSMobilePaymentHelper - Creating bundle...");
            // criar o bundle

            Bundle bundle = new Bundle();
            // Identifies the calling app to the payment app.
            bundle.putString(PACKAGE_ID, PrimumApplication.applicationID);
            bundle.putBoolean(REQUEST_RESPONSE, true);
            bundle.putString(BASE64REFERENCE, base64Reference);
            // Carries the same integration code that is also used as the request code for
            // startActivityForResult.
            bundle.putInt(REQUEST_KEY, getIntegrationCode());
            // Passed as true under the key "lockAmountValue", alongside the amount in the JSON.
            bundle.putBoolean(BYPASS_INSERT_VALUE, true);



            Log.d("primum", "Bundle data: " + bundle.toString());

            Log.d("primum", "SIBSMobilePaymentHelper - Creating intent...");
            Intent intent = new Intent();
            intent.setClassName(sibsMPOSPackageName, SIBS_MPOS_CLASS_NAME);
            TaskStackBuilder.create(context).addNextIntent(intent);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // All request values travel inside one nested bundle under DATA_MPOS, not as separate
            // top-level extras.
            intent.putExtra(DATA_MPOS, bundle);

            // The request code 65550 ties the returned result to this helper; launching when no
            // package was found, or from a context that is not PrimumNativeActivity, throws and
            // returns false.
            Log.d("primum", "SIBSMobilePaymentHelper - Calling SIBS payment activity...");
            ((PrimumNativeActivity)context).startActivityForResult(intent, getIntegrationCode());
            return true;

        }catch(Exception e){
            Log.e("primum", "EXCEPTION ON STARTPAYMENT " + e.getMessage());
            return false;
        }
    }

    /**
     * Clears hasData and returns the shared array itself, so callers should copy the values before
     * the next payment.
     */
    public String[] getTpaAnswer(){
        hasTpaAnswer = false;
        return tpaAnswer;
    }

    @Override
    public void dispose(Context context) {
        Log.d("primum", "Unregistering SIBS Mobile Payment helper...");

        if(!IntegrationController.unregisterIntegrationHelper(this)) {
            Log.w("primum", "SIBS Mobile Payment helper was not unregistered!");
        }
    }

    @Override
    public int getIntegrationCode() {
        return 65550;
    }
}
