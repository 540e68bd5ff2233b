package com.drarania.smartgatewayusb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by GatewayService for the "com.drarania.smartgateway.MSG_GET" action.
 */
public class ClientReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
