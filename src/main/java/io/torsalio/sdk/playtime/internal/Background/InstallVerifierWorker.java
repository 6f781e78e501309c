/*
 * WorkManager worker that reports one installed package to the backend and then sends an
 * APP_INSTALLED event. The constructor reads the token, app ID, user ID and secret from saved
 * preferences. startWork wraps runInstallTracking in a future, and the result is set from inside
 * the POST callback. The work therefore stays running until that callback, or a caught exception,
 * completes it.
 */
package io.torsalio.sdk.playtime.internal.Background;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import io.torsalio.sdk.playtime.Config;
import io.torsalio.sdk.playtime.internal.HttpClient;
import io.torsalio.sdk.playtime.internal.utils.PackageManager;
import io.torsalio.sdk.playtime.internal.utils.PreferenceManager;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class InstallVerifierWorker extends ListenableWorker {

    public final String token;
    public final String appId;
    public final String userId;
    public final String secretKey;
    public final Context context;

    /**
     * Unset preferences read as empty strings rather than null. runInstallTracking sends with
     * whatever was read.
     */
    public InstallVerifierWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;

        PreferenceManager preferenceManager = new PreferenceManager(context);
        this.token = preferenceManager.preferences.getString("TORSALIO_TOKEN", "");
        this.appId = preferenceManager.preferences.getString("TORSALIO_APP_ID", "");
        this.userId = preferenceManager.preferences.getString("TORSALIO_EXTERNAL", "");
        this.secretKey = preferenceManager.preferences.getString("TORSALIO_SECRET", "");
    }

    @NonNull
    @Override
    public final ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(this::runInstallTracking);
    }

    /**
     * The returned string only labels the future for CallbackToFutureAdapter's debugging output.
     * The real outcome goes through completer.
     */
    public final Object runInstallTracking(CallbackToFutureAdapter.Completer<Result> completer) {
        Data inputData = getInputData();
        // packageName is null when the input data lacks the key. JSONObject.put with a null value
        // removes the key, so the body then has no package_name.
        String packageName = inputData.getString("packageName");
        Config config = new Config.Builder(this.context).setAppID(appId).setUserID(userId).setSecretKey(secretKey).build();

        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("package_name", packageName);
            requestBody.put("timestamp", System.currentTimeMillis() / 1000);
            requestBody.put("nonce", UUID.randomUUID().toString());
            requestBody.put("install_time", PackageManager.getInstallTime(this.context, packageName));

            String jsonPayload = requestBody.toString();
            String androidId = Settings.Secure.getString(config.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Same signing scheme as the bulk report: HMAC-SHA256 of the serialized body, keyed by
            // the secret key followed by ANDROID_ID.
            String signature = HttpClient.hmacSha256(jsonPayload, config.secret_key + androidId);

            HashMap<String, String> headers = HttpClient.buildHeaders(config, this.token);
            headers.put("X-Signature", signature);

            HttpClient.sendPost(appId + "/app/install", requestBody, headers, new HttpClient.Callback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        JSONObject eventDetails = new JSONObject();
                        eventDetails.put("package_name", packageName);

                        JSONObject installEvent = new JSONObject();
                        installEvent.put("event_type", "APP_INSTALLED");
                        installEvent.put("event_details", eventDetails);

                        HashMap<String, String> eventHeaders = HttpClient.buildHeaders(config, token);
                        // sendEvent takes no callback, so its outcome does not affect the result.
                        // Only an exception while building or handing off the event turns this run
                        // into a failure.
                        HttpClient.sendEvent(installEvent, eventHeaders);
                        completer.set(Result.success());
                    } catch (Exception e) {
                        completer.set(Result.failure());
                    }
                }

                @Override
                public void onError(Exception e) {
                    // A failed install POST returns Result.failure(), which WorkManager does not
                    // retry.
                    completer.set(Result.failure());
                }
            });
        } catch (Exception ex) {
            completer.set(Result.failure());
        }

        return "InstallTracking";
    }
}
