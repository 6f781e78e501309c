/*
 * Exposes methods to JavaScript in the offerwall WebView. They open the offer through
 * RedirectingOverlayFragment, recolor the system bars, check installed packages, read a stored
 * GAID value, and run the RetentionTracker worker with its result sent back to a named JS function.
 * JavaScript interface methods are called on a WebView background thread, so UI work is posted
 * with runOnUiThread or webView.post. Opening a playtime offer first needs usage-stats access;
 * without it the user sees a dialog that leads to the usage access settings.
 */
package io.torsalio.sdk.playtime.internal.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import io.torsalio.sdk.R;
import io.torsalio.sdk.playtime.Config;
import io.torsalio.sdk.playtime.internal.Activity.WebViewActivity;
import io.torsalio.sdk.playtime.internal.Background.RetentionTracker;
import io.torsalio.sdk.playtime.internal.Bottomsheet.RedirectingOverlayFragment;
import io.torsalio.sdk.playtime.internal.data.models.response.OfferwallResponse;

import java.util.regex.Pattern;

// WebAppInterface для обработки JS-запросов
public class WebAppInterface {
    /**
     * Accepts only dotted identifiers such as app.onUsage or cb_1, so the name joined into
     * evaluateJavascript cannot carry arguments, quotes or extra statements.
     */
    private static final Pattern FUNCTION_NAME_PATTERN =
            Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

    /**
     * webActivity is used for system services, package lookups and work observation; activity is
     * used for UI-thread posting and window access.
     */
    public final WebViewActivity webActivity;
    public final WebViewActivity activity;
    public final FragmentManager fragmentManager;
    public final OfferwallResponse offerwall;
    public final WebView webView;
    public final Config config;

    public WebAppInterface(WebViewActivity webActivity, WebViewActivity activity, WebView webView, OfferwallResponse offerwall, Config config, FragmentManager fragmentManager) {
        this.webActivity = webActivity;
        this.activity = activity;
        this.offerwall = offerwall;
        this.webView = webView;
        this.config = config;
        this.fragmentManager = fragmentManager;
    }

    @JavascriptInterface
    public void redirectToOffer(String notificationId, String type, String title) {
        String offerUrl = offerwall.offerUrl;

        RedirectingOverlayFragment overlayViewFragment =
                new RedirectingOverlayFragment(
                        config,
                        offerUrl,
                        type,
                        title
                );
        activity.runOnUiThread(() -> overlayViewFragment.show(fragmentManager, "OfferView"));
    }

    @JavascriptInterface
    public void redirectToPlaytime(String notificationId, String buttonRedirectId) {
        // Checks the usage-stats app op for this app; any mode other than MODE_ALLOWED, including
        // MODE_DEFAULT, shows the permission dialog instead of the overlay.
        AppOpsManager appOps = (AppOpsManager) webActivity.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                webActivity.getPackageName()
        );
        if (mode != AppOpsManager.MODE_ALLOWED) {
            // Skipped once the activity is destroyed, because a dialog then has no window to
            // attach to.
            if (!activity.isDestroyed()) {
                activity.runOnUiThread(this::showUsageAccessDialog);
            }
        } else {
            String offerUrl = offerwall.offerUrl;

            RedirectingOverlayFragment overlayViewFragment =
                    new RedirectingOverlayFragment(config, offerUrl, notificationId, buttonRedirectId, 0);
            activity.runOnUiThread(() -> overlayViewFragment.show(fragmentManager, "OfferView"));
        }
    }

    @JavascriptInterface
    public void setThemeColor(String statusBarColor, String navigationBarColor) {
        try {
            // Преобразуем строку цвета в int (например, "#FF0000" -> 0xFFFF0000)
            int statusBarColorInt = Color.parseColor(statusBarColor);
            int navBarColorInt = Color.parseColor(navigationBarColor);

            // Выполняем изменение цветов в UI-потоке
            activity.runOnUiThread(() -> {
                Window window = activity.getWindow();
                window.setStatusBarColor(statusBarColorInt);
                window.setNavigationBarColor(navBarColorInt);
            });
        } catch (IllegalArgumentException e) {
        }
    }

    @JavascriptInterface
    public void updatePlaytimeUsage(final String functionName) {
        if (functionName == null || !FUNCTION_NAME_PATTERN.matcher(functionName).matches()) {
            return;
        }
        // LiveData observe must be called on the main thread, so the enqueue and the observation
        // are posted there together.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(RetentionTracker.class).build();
                    WorkManager.getInstance(webActivity).enqueue(workRequest);

                    WorkManager.getInstance(webActivity)
                            .getWorkInfoByIdLiveData(workRequest.getId())
                            .observe(webActivity, workInfo -> {
                                // Non-terminal states such as ENQUEUED and RUNNING are ignored;
                                // only a finished state triggers the call back to the page.
                                if (workInfo != null && workInfo.getState().isFinished()) {
                                    boolean success = workInfo.getState() == WorkInfo.State.SUCCEEDED;
                                    final String finalJs = functionName + "(" + success + ")";
                                    webView.post(() -> webView.evaluateJavascript(finalJs, null));
                                }
                            });

                } catch (Exception e) {
                    // If building, enqueuing or observing throws, the page still gets a single
                    // call with false.
                    final String finalJs = functionName + "(" + false + ")";
                    webView.post(() -> webView.evaluateJavascript(finalJs, null));
                }
            }
        });
    }

    @JavascriptInterface
    public boolean isAppInstalled(String packageId) {
        PackageInfo info;
        try {
            info = webActivity.getPackageManager().getPackageInfo(packageId, 0);
        } catch (Exception e) {
            return false;
        }
        return info != null;
    }

    @JavascriptInterface
    public String getGoogleAdvertisingID() {
        PreferenceManager preferenceManager = new PreferenceManager(webActivity);
        return preferenceManager.preferences.getString("GAID", "");
    }

    /**
     * The dialog cannot be cancelled, so only Enable or Cancel closes it. Enable calls
     * openUsageSettings, and the positive button is tinted after show because it exists only once
     * the dialog is shown.
     */
    public final void showUsageAccessDialog() {
        new AlertDialog.Builder(webActivity)
                .setTitle("Enable Usage Access Permission")
                .setMessage("To keep tracking, we need app usage permission. If you don't grant this permission, your task may automatically fail after some time, and you won't receive any reward.")
                .setPositiveButton("Enable", this::openUsageSettings)
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .show()
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(webActivity.getColor(R.color.primary_color));
    }

    /**
     * Falls back to the general Settings screen when nothing handles the usage access settings
     * intent. Exceptions from starting either activity are caught and dropped.
     */
    public final void openUsageSettings(DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.setData(Uri.parse("package:" + webActivity.getPackageName()));
            if (intent.resolveActivity(webActivity.getPackageManager()) != null) {
                webActivity.startActivity(intent);
            } else {
                webActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        } catch (Exception e) {
        }
    }
}
