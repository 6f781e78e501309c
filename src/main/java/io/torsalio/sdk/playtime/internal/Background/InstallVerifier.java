/*
 * Asks the backend which packages are pending for this app, checks which of them are installed on
 * the device, and posts those in one signed bulk request. startVerification hands
 * fetchPendingInstalls to a background thread. The GET callback turns the returned package array
 * into a list and passes it to reportInstalledPackages. Both requests build their headers from the
 * shared Config and the token returned by TorsaLio.getOfferwallData(). Failures at every step are
 * caught and dropped, so a failed run sends nothing and tells the caller nothing.
 */
package io.torsalio.sdk.playtime.internal.Background;

import android.content.Context;
import android.provider.Settings;

import io.torsalio.sdk.playtime.Config;
import io.torsalio.sdk.playtime.TorsaLio;
import io.torsalio.sdk.playtime.internal.HttpClient;
import io.torsalio.sdk.playtime.internal.data.models.response.OfferwallResponse;
import io.torsalio.sdk.playtime.internal.utils.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallVerifier {

    public final Context context;
    public final Config config;

    /**
     * The context for package lookups is read from config here, so a null config throws
     * NullPointerException at construction, before fetchPendingInstalls reaches its own null
     * check.
     */
    public InstallVerifier(Config config) {
        this.context = config.context;
        this.config = config;
    }

    public final void startVerification() {
        // Each call creates its own single-thread executor, so the network call and the package
        // lookups run off the caller's thread; it is shut down once that task is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this::fetchPendingInstalls);
        executor.shutdown();
    }

    /**
     * Runs on the executor thread. Any exception, including one from getOfferwallData or from
     * reading token on a null offerwall response, ends the run quietly.
     */
    public final void fetchPendingInstalls() {
        if (config == null) return;

        try {
            OfferwallResponse offerWallData = TorsaLio.getOfferwallData();

            HttpClient.sendGet(config.app_id + "/app/pending", 1, HttpClient.buildHeaders(config, offerWallData.token), new HttpClient.Callback() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (response == null) return;
                    try {
                        // The list is reported only when status is true. A missing status or
                        // packages key throws JSONException, so nothing is reported for that
                        // response.
                        if (response.getBoolean("status")) {
                            JSONArray packagesArray = response.getJSONArray("packages");
                            ArrayList<String> packages = new ArrayList<>();
                            for (int i = 0; i < packagesArray.length(); i++) {
                                packages.add(packagesArray.getString(i));
                            }
                            reportInstalledPackages(packages);
                        }
                    } catch (JSONException ignored) {
                        // Ignore
                    }
                }

                @Override
                public void onError(Exception e) {
                    // Ignore
                }
            });
        } catch (Exception ignored) {
            // Ignore
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed. The
     * per-item catch turns that into a skip, so one missing package does not stop the rest of the
     * batch.
     */
    public final void reportInstalledPackages(ArrayList<String> packages) {
        ArrayList<JSONObject> packageDataList = new ArrayList<>();

        for (String pkg : packages) {
            try {
                if (context.getPackageManager().getPackageInfo(pkg, 0) != null) {
                    JSONObject data = new JSONObject();
                    data.put("package_name", pkg);
                    data.put("isInstalled", true);
                    data.put("installTime", PackageManager.getInstallTime(context, pkg));
                    packageDataList.add(data);
                }
            } catch (Exception ignored) {
                // Ignore
            }
        }

        // If none of the pending packages is installed, no request is made.
        if (packageDataList.isEmpty()) return;

        try {
            OfferwallResponse offerWallData = TorsaLio.getOfferwallData();
            JSONArray packageDataArray = new JSONArray(packageDataList);

            JSONObject bulkBody = new JSONObject();
            bulkBody.put("packageData", packageDataArray);
            // The timestamp is in whole seconds (12345 ms becomes 12). The random nonce makes each
            // body unique even when two calls fall in the same second.
            bulkBody.put("timestamp", System.currentTimeMillis() / 1000);
            bulkBody.put("nonce", UUID.randomUUID().toString());

            String jsonPayload = bulkBody.toString();
            String androidId = Settings.Secure.getString(config.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // HMAC-SHA256 over the serialized body, keyed by the secret key with the device's
            // ANDROID_ID appended. The server can only match it if the body it receives serializes
            // to the same string as jsonPayload.
            String signature = HttpClient.hmacSha256(jsonPayload, config.secret_key + androidId);

            HashMap<String, String> headers = HttpClient.buildHeaders(config, offerWallData.token);
            headers.put("X-Signature", signature);

            // The response is not inspected. Success and error both just end the run.
            HttpClient.sendPost(config.app_id + "/app/install/bulk", bulkBody, headers, new HttpClient.Callback() {
                @Override
                public void onSuccess(JSONObject response) {
                }

                @Override
                public void onError(Exception e) {
                    // Ignore
                }
            });

        } catch (Exception ignored) {
            // Ignore
        }
    }
}
