/*
 * Reacts to package-added broadcasts by passing the new package name to InstallVerifierWorker as a
 * one-time WorkManager job, so the check runs outside the short receiver callback.
 */
package io.torsalio.sdk.playtime.internal.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import io.torsalio.sdk.playtime.internal.Background.InstallVerifierWorker;

public class AppInstallReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Other broadcast actions are ignored; only ACTION_PACKAGE_ADDED schedules work.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                try {
                    // The intent data is a package: URI, so its scheme-specific part is the bare
                    // name, e.g. package:com.example.app gives com.example.app.
                    String packageName = uri.getSchemeSpecificPart();
                    // The name is stored under the key "packageName", so any reader of this input
                    // must use that same key.
                    Data inputData = new Data.Builder()
                            .putString("packageName", packageName)
                            .build();
                    OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(InstallVerifierWorker.class)
                            .setInputData(inputData)
                            .build();
                    WorkManager.getInstance(context).enqueue(workRequest);
                } catch (Exception e) {
                }
            }
        }
    }
}
