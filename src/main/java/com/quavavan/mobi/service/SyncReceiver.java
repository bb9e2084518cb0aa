package com.quavavan.mobi.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the repeating sync alarm: starts one account sync and one pass of downloads and
 * uploads.
 */
public class SyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, SyncService.class));
        context.startService(new Intent(context, UploadDownloadService.class));
    }
}
