package com.cysavio.primum.integrations;

import android.content.Context;
import android.content.Intent;

/**
 * A helper that talks to another app. IntegrationController routes each result or message to the
 * helper registered under its integration code.
 */
public abstract class IntegrationHelperBase {

    public abstract void onData(int requestCode, int resultCode, Intent data);

    public abstract boolean hasData();

    public abstract void dispose(Context context);

    public abstract int getIntegrationCode();
}
