/*
 * Starts the dock foreground service whenever this receiver gets a broadcast, but only once
 * overlay permission is granted.
 */
package com.obnevio.carsidedock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Without overlay permission the service is never started.
        if (!Settings.canDrawOverlays(context)) return;
        Intent i = new Intent(context, DockService.class);
        context.startForegroundService(i);
    }
}
