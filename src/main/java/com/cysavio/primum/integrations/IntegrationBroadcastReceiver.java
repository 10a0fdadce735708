package com.cysavio.primum.integrations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives com.cysavio.INTEGRATION_BROADCAST from another app and routes it, like a winrest link,
 * to the helper whose code the broadcast carries as REQUEST_KEY.
 */
public class IntegrationBroadcastReceiver extends BroadcastReceiver {

    private static final String REQUEST_KEY = "REQUEST_KEY";

    @Override
    public void onReceive(Context context, Intent intent) {
        int integrationCode = intent.getIntExtra(REQUEST_KEY, 0);
        Log.d("primum", "Integration broadcast for helper code " + integrationCode);
        IntegrationController.sendDataToHelper(integrationCode, 0, intent);
    }
}
