/*
 * WorkManager worker that fetches the user's retention campaigns and sorts each one into usage to
 * report, expired, or no usage access. The constructor loads credentials from preferences and
 * queries today's usage stats once. getForegroundMinutes reads that snapshot, and hasUsageAccess
 * re-checks the app-op for each campaign. runRetentionTracking sends the GET, builds the three
 * lists, fires up to two update requests and waits on a CountDownLatch before completing the
 * future. Every result this worker sets is Result.success(). A 404 or 401 cancels the unique work
 * named TorsalioRetentionTracking.
 */
package io.torsalio.sdk.playtime.internal.Background;

import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import io.torsalio.sdk.playtime.Config;
import io.torsalio.sdk.playtime.internal.HttpClient;
import io.torsalio.sdk.playtime.internal.utils.PackageManager;
import io.torsalio.sdk.playtime.internal.utils.PreferenceManager;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetentionTracker extends ListenableWorker {

    public final String token;
    public final String appId;
    public final String userId;
    public final String secretKey;
    public final Context context;
    /**
     * Snapshot filled in the constructor. It stays null when the usage stats service is
     * unavailable, and getForegroundMinutes then returns 0 for every package.
     */
    public List<UsageStats> usageStats;

    public RetentionTracker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        PreferenceManager preferenceManager = new PreferenceManager(context);
        this.token = preferenceManager.preferences.getString("TORSALIO_TOKEN", "");
        this.appId = preferenceManager.preferences.getString("TORSALIO_APP_ID", "");
        this.userId = preferenceManager.preferences.getString("TORSALIO_EXTERNAL", "");
        this.secretKey = preferenceManager.preferences.getString("TORSALIO_SECRET", "");

        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager != null) {
            // The window runs from local midnight to 23:59:59.999 of the current day in the
            // default time zone. One Calendar serves both ends, so startTime must be read before
            // the fields are moved to the end of the day.
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long startTime = calendar.getTimeInMillis();

            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            long endTime = calendar.getTimeInMillis();

            // Daily buckets can overlap the window only partly, and a package may appear in more
            // than one entry. getForegroundMinutes therefore sums every match rather than taking
            // the first.
            usageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTime, endTime);
        }
    }

    @NonNull
    @Override
    public final ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(this::runRetentionTracking);
    }

    /**
     * Sums visible time on Android 10 and above, or foreground time on older versions, over every
     * entry for the package. It then floors milliseconds to whole minutes: 59,999 ms gives 0 and
     * 150,000 ms gives 2.
     */
    public final long getForegroundMinutes(String packageName) {
        long totalTime = 0;
        if (usageStats != null) {
            for (UsageStats usageStat : usageStats) {
                if (usageStat.getPackageName().equals(packageName)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        totalTime += usageStat.getTotalTimeVisible();
                    } else {
                        totalTime += usageStat.getTotalTimeInForeground();
                    }
                }
            }
        }
        return totalTime / 60000;
    }

    /**
     * Usage access is granted in system settings rather than through a runtime prompt, so the
     * app-op mode is checked directly. Only MODE_ALLOWED counts, so MODE_DEFAULT reads as no
     * access.
     */
    public final boolean hasUsageAccess() {
        AppOpsManager appOpsManager = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), this.context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public final Object runRetentionTracking(CallbackToFutureAdapter.Completer<Result> completer) {
        // If any credential is empty, no request is made and the run ends in success. A worker
        // that runs before the credentials are saved therefore does nothing.
        if (!token.isEmpty() && !appId.isEmpty() && !userId.isEmpty() && !secretKey.isEmpty()) {
            Config config = new Config.Builder(this.context).setAppID(appId).setUserID(userId).setSecretKey(secretKey).build();
            String endpoint = config.app_id + "/user/retention-campaigns";
            HashMap<String, String> headers = HttpClient.buildHeaders(config, this.token);

            HttpClient.sendGetWithStatus(endpoint, headers, new HttpClient.CallbackWithStatus() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    // 404 or 401 cancels the unique work so later runs stop. The same check
                    // appears in onError, so these codes stop tracking whichever callback reports
                    // them.
                    if (statusCode == HttpURLConnection.HTTP_NOT_FOUND || statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        WorkManager.getInstance(RetentionTracker.this.context).cancelUniqueWork("TorsalioRetentionTracking");
                        completer.set(Result.success());
                    } else {
                        try {
                            if (response.has("status") && response.has("data")) {
                                // Campaigns are processed only when status is true and data is
                                // non-empty. Otherwise the run succeeds with nothing sent.
                                if (response.getBoolean("status") && response.getJSONArray("data").length() > 0) {
                                    JSONArray data = response.getJSONArray("data");
                                    JSONArray updateRetentionData = new JSONArray();
                                    JSONArray updateExpireData = new JSONArray();
                                    JSONArray updateNoAccessData = new JSONArray();

                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject campaign = data.getJSONObject(i);
                                        try {
                                            // These values are not kept. Reading them makes any
                                            // entry that lacks one of these fields throw, and the
                                            // catch at the end of the loop then skips that entry.
                                            campaign.getInt("id");
                                            String clickId = campaign.getString("click_id");
                                            int campaignId = campaign.getInt("campaign_id");
                                            String packageName = campaign.getString("package_name");
                                            // A null install_time leaves 0, and the three-minute
                                            // comparison below is then skipped for this campaign.
                                            long installTime = 0;
                                            if (!campaign.isNull("install_time")) {
                                                installTime = campaign.getLong("install_time");
                                            }
                                            campaign.getString("expire_time");
                                            campaign.getInt("status");
                                            campaign.getString("createdAt");
                                            campaign.getString("updatedAt");

                                            long actualDeviceInstallTime = PackageManager.getInstallTime(RetentionTracker.this.context, packageName);
                                            // For example, a reported time of 1,000,000 and a
                                            // device time of 1,200,000 differ by 200,000 ms. That
                                            // is over the 180,000 ms limit, so the campaign goes
                                            // on the expired list.
                                            long timeDifference = Math.abs(actualDeviceInstallTime - installTime);
                                            // Allowed gap between the reported and the on-device install time
                                            long THREE_MINS_IN_MS = 180000L;

                                            // Access is checked for each campaign. A campaign
                                            // seen without access goes on the no-access list.
                                            if (!hasUsageAccess()) {
                                                updateNoAccessData.put(clickId);
                                            } else {
                                                boolean checkInstalled = false;
                                                try {
                                                    PackageInfo packageInfo = RetentionTracker.this.context.getPackageManager().getPackageInfo(packageName, 0);
                                                    if (packageInfo != null) {
                                                        checkInstalled = true;
                                                    }
                                                } catch (Exception ignored) {
                                                }

                                                // A campaign is expired when the package is not
                                                // installed, or when a non-zero reported install
                                                // time differs from the device's by more than three
                                                // minutes.
                                                if (!checkInstalled || (installTime != 0 && timeDifference > THREE_MINS_IN_MS)) {
                                                    updateExpireData.put(clickId);
                                                } else {
                                                    long totalUsageTime = RetentionTracker.this.getForegroundMinutes(packageName);
                                                    // Zero minutes adds nothing, so a campaign used for
                                                    // under one minute today is neither reported nor
                                                    // expired in this run.
                                                    if (totalUsageTime > 0) {
                                                        JSONObject retentionData = new JSONObject();
                                                        retentionData.put("click_id", clickId);
                                                        retentionData.put("campaign_id", campaignId);
                                                        retentionData.put("app_usage", totalUsageTime);
                                                        // The device's own install time is reported here,
                                                        // not the value the server sent.
                                                        retentionData.put("install_time", actualDeviceInstallTime);
                                                        retentionData.put("package_name", packageName);
                                                        updateRetentionData.put(retentionData);
                                                    }
                                                }
                                            }
                                        } catch (Exception ignored) {
                                            // Skip entries that cannot be read
                                        }
                                    }

                                    // Counts the requests that will go out: one for retention
                                    // data, and one shared request for the expired and no-access
                                    // IDs. The latch reaches zero only after each sent request's
                                    // callback fires.
                                    int updatesNeeded = 0;
                                    if (updateRetentionData.length() > 0) updatesNeeded++;
                                    if (updateExpireData.length() > 0 || updateNoAccessData.length() > 0) updatesNeeded++;

                                    if (updatesNeeded > 0) {
                                        CountDownLatch latch = new CountDownLatch(updatesNeeded);

                                        if (updateRetentionData.length() > 0) {
                                            HashMap<String, String> retentionHeaders = HttpClient.buildHeaders(config, RetentionTracker.this.token);
                                            HttpClient.saveRetention(updateRetentionData, retentionHeaders, new HttpClient.Callback() {
                                                @Override
                                                public void onSuccess(JSONObject jsonObject) {
                                                    latch.countDown();
                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    latch.countDown();
                                                }
                                            });
                                        }

                                        if (updateExpireData.length() > 0 || updateNoAccessData.length() > 0) {
                                            // Each non-empty list becomes its own object in one
                                            // array, tagged with the status value that goes with
                                            // that list, so one POST carries both groups.
                                            JSONArray updatePayload = new JSONArray();
                                            try {
                                                if (updateExpireData.length() > 0) {
                                                    JSONObject expireObj = new JSONObject();
                                                    expireObj.put("status", 5);
                                                    expireObj.put("clickIds", updateExpireData);
                                                    updatePayload.put(expireObj);
                                                }
                                                if (updateNoAccessData.length() > 0) {
                                                    JSONObject noAccessObj = new JSONObject();
                                                    noAccessObj.put("status", 3);
                                                    noAccessObj.put("clickIds", updateNoAccessData);
                                                    updatePayload.put(noAccessObj);
                                                }
                                            } catch (Exception ignored) {
                                            }

                                            String updateEndpoint = config.app_id + "/user/retention-campaigns/update";
                                            HashMap<String, String> updateHeaders = HttpClient.buildHeaders(config, RetentionTracker.this.token);
                                            HttpClient.sendPostArray(updateEndpoint, updatePayload, updateHeaders, new HttpClient.Callback() {
                                                @Override
                                                public void onSuccess(JSONObject jsonObject) {
                                                    latch.countDown();
                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    latch.countDown();
                                                }
                                            });
                                        }

                                        try {
                                            // Blocks this callback's thread until every sent
                                            // update reports back. Both onSuccess and onError
                                            // count down, so a failed update still releases the
                                            // latch. An interrupt ends the wait early, and finally
                                            // completes the work either way.
                                            latch.await();
                                        } catch (InterruptedException ignored) {
                                        } finally {
                                            completer.set(Result.success());
                                        }
                                    } else {
                                        completer.set(Result.success());
                                    }
                                } else {
                                    completer.set(Result.success());
                                }
                            } else {
                                completer.set(Result.success());
                            }
                        } catch (Exception e) {
                            // A response that cannot be parsed still ends in success, so
                            // WorkManager does not retry this run.
                            completer.set(Result.success());
                        }
                    }
                }

                @Override
                public void onError(int statusCode) {
                    // Transport errors are treated like the success path: 404 and 401 cancel
                    // future runs, and anything else just ends this run.
                    if (statusCode == HttpURLConnection.HTTP_NOT_FOUND || statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        WorkManager.getInstance(RetentionTracker.this.context).cancelUniqueWork("TorsalioRetentionTracking");
                    }
                    completer.set(Result.success());
                }
            });
        } else {
            completer.set(Result.success());
        }

        // Debug label for the future. The outcome itself is set through completer.
        return "RetentionTracking";
    }
}
