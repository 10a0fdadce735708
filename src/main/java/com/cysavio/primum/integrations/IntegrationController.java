package com.cysavio.primum.integrations;

import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry of integration helpers by integration code.
 */
public final class IntegrationController {

    private static final Map<Integer, IntegrationHelperBase> helpers = new HashMap<>();

    private IntegrationController() {
    }

    /**
     * Returns false when another helper already uses the same code.
     */
    public static boolean registerIntegrationHelper(IntegrationHelperBase helper) {
        int code = helper.getIntegrationCode();
        if (helpers.containsKey(code)) {
            return false;
        }
        helpers.put(code, helper);
        return true;
    }

    /**
     * Returns false when this helper is not the one registered under its code.
     */
    public static boolean unregisterIntegrationHelper(IntegrationHelperBase helper) {
        int code = helper.getIntegrationCode();
        if (helpers.get(code) != helper) {
            return false;
        }
        helpers.remove(code);
        return true;
    }

    public static void sendDataToHelper(int integrationCode, int resultCode, Intent data) {
        IntegrationHelperBase helper = helpers.get(integrationCode);
        if (helper == null) {
            Log.e("primum", "No integration helper registered for code " + integrationCode);
            return;
        }
        helper.onData(integrationCode, resultCode, data);
    }
}
