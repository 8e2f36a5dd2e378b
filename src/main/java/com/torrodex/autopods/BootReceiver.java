/*
 * On each broadcast, reads autoStart through LApplication.getShared() and starts AutoService when
 * it is true or not yet stored, since the default passed is true.
 */
package com.torrodex.autopods;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机时自启动: starts AutoService after boot when autoStart is true.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LApplication application = (LApplication) context.getApplicationContext();
        if (application.getShared().getBoolean("autoStart", true)) {
            context.startService(new Intent(context, AutoService.class));
        }
    }
}
