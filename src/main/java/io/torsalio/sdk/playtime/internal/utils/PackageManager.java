/*
 * Returns when a package was first installed, in epoch milliseconds, or 0 when the package is not
 * found or the lookup throws.
 */
package io.torsalio.sdk.playtime.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

public abstract class PackageManager {

    public static long getInstallTime(Context context, String packageName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo == null ? 0 : packageInfo.firstInstallTime;
        } catch (Exception e) {
            return 0;
        }
    }
}
