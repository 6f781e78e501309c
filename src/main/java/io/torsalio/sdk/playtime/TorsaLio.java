/*
 * Runs the SDK's whole lifecycle through static methods and static state. init validates a Config
 * and requests the app's settings from the server. On a status-true reply it stores the links,
 * token and currency, writes the settings to preferences and starts background work. That work is
 * an install receiver, a periodic WorkManager job, an advertising-ID lookup on its own thread and
 * a one-minute pending-reward poll that hands non-zero rewards to the RewardListener. init must
 * succeed before any show call, which opens the agreement screen until the AGREEMENT_STATE
 * preference is true and the web view after that.
 */
package io.torsalio.sdk.playtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.torsalio.sdk.playtime.internal.Activity.AgreementActivity;
import io.torsalio.sdk.playtime.internal.Activity.WebViewActivity;
import io.torsalio.sdk.playtime.internal.Background.RetentionTracker;
import io.torsalio.sdk.playtime.internal.HttpClient;
import io.torsalio.sdk.playtime.internal.data.models.response.OfferwallData;
import io.torsalio.sdk.playtime.internal.data.models.response.OfferwallResponse;
import io.torsalio.sdk.playtime.internal.utils.AppInstallReceiver;
import io.torsalio.sdk.playtime.internal.utils.PreferenceManager;
import io.torsalio.sdk.playtime.listener.OnInitResultListener;
import io.torsalio.sdk.playtime.listener.RewardListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class TorsaLio {
    private static Config config;
    /**
     * Becomes true only after a status-true init reply, and nothing here sets it back to false.
     */
    private static boolean isInitialized = false;

    /**
     * True from the moment the init request is sent until its callback runs, so that overlapping
     * init calls are refused.
     */
    private static boolean isInitializing = false;
    /**
     * Stays null until the first init callback finishes without an exception.
     */
    private static OfferwallResponse offerwallResponse;
    private static ScheduledExecutorService scheduler;
    private static ScheduledFuture<?> rewardCheckTask;
    /**
     * Guards startRewardChecking so that only one scheduler is ever created. It is set but never
     * cleared here.
     */
    private static boolean isSchedulerRunning = false;

    /**
     * Holds the token from the init reply, which is sent in the headers of every pending-reward
     * request.
     */
    private static String authToken;
    /**
     * Set only by the three-argument init. While it is null, each scheduled reward check returns
     * before making a request.
     */
    private static RewardListener rewardListener;

    private TorsaLio() {
        // Private constructor to prevent instantiation
    }

    /**
     * The listener is replaced before delegating, so it changes even when init is then refused or
     * is already done.
     */
    public static synchronized void init(@NonNull Config config, @NonNull OnInitResultListener resultListener, @NonNull RewardListener rewardListener) {
        TorsaLio.rewardListener = rewardListener;
        init(config, resultListener);
    }


    public static synchronized void init(@NonNull Config config, @NonNull OnInitResultListener resultListener) {
        // On a repeat call the passed config is used only as the toast's context. The stored
        // config is kept, and success is reported again.
        if (isInitialized) {
            Toast.makeText(config.context,"SDK already initialized.",Toast.LENGTH_SHORT).show();
            resultListener.onSuccess();
            return;
        }

        // A call made while a request is still pending fails at once instead of waiting for that
        // request.
        if (isInitializing) {
            resultListener.onFailed("SDK is already initializing. Please wait...");
            return;
        }

        if (!isConfigValid(config)) {
            resultListener.onFailed("Invalid configuration. Check App ID and Context.");
            return;
        }

        // The config is stored before the request because the callback and buildHeaders read
        // TorsaLio.config, not the parameter.
        isInitializing = true;
        TorsaLio.config = config;

        // No token is passed yet, because the token arrives in this very reply.
        HttpClient.sendGet(TorsaLio.config.app_id + "/", 1, HttpClient.buildHeaders(TorsaLio.config,null), new HttpClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Cleared first so that init can be retried whichever way the reply is handled
                // below.
                isInitializing = false;
                OfferwallResponse offerwallResponse = new OfferwallResponse();
                try {
                    // msg is read only so that an answer without it fails. A missing or mistyped
                    // key throws to the outer catch, which reports the failure without storing the
                    // response.
                    response.getString("msg");
                    if (response.getBoolean("status")) {
                        int trackingTime = response.getInt("playtime_tracking_time");
                        offerwallResponse.webviewLink = response.getString("webview_link");
                        offerwallResponse.token = response.getString("token");
                        offerwallResponse.policyLink = response.getString("policy_link");
                        offerwallResponse.termsLink = response.getString("terms_link");
                        offerwallResponse.offerUrl = response.getString("offer_url");

                        // Any missing key from here on throws to the outer catch.
                        JSONObject dataJson = response.getJSONObject("data");
                        OfferwallData data = new OfferwallData();
                        // As with msg, status and title are read only so that missing keys throw.
                        // Their values are discarded.
                        dataJson.getInt("status");
                        dataJson.getString("title");
                        data.primaryColor = dataJson.getString("primary_color");
                        offerwallResponse.offerwallData = data;

                        // The currency block is optional. Without it, currencyName and
                        // currencyIcon stay unset.
                        if(response.has("OfferwallCurrency")){
                            JSONObject offerwallCurrency = response.getJSONObject("OfferwallCurrency");
                            String name = offerwallCurrency.getString("name");
                            String icon = offerwallCurrency.getString("icon_url");
                            // The match is case-insensitive on the text null, so "NULL" or "Null"
                            // also becomes an empty string. Locale.ROOT keeps the lowercasing
                            // independent of the device language.
                            if (name.toLowerCase(Locale.ROOT).equals("null")) name = "";
                            if (icon.toLowerCase(Locale.ROOT).equals("null")) icon = "";
                            offerwallResponse.currencyName = name;
                            offerwallResponse.currencyIcon = icon;
                        }
                        // This is set before onSuccess and the follow-up steps. If any of those
                        // steps throws, the catch sees isInitialized as true and reports no
                        // failure.
                        isInitialized = true;
                        resultListener.onSuccess();
                        JSONObject event = new JSONObject();
                        event.put("event_type", "SDK_INITIALIZED");
                        event.put("event_details", new JSONArray());
                        HttpClient.sendEvent(event,HttpClient.buildHeaders(TorsaLio.config, response.getString("token")));

                        // Each value is written through its own editor and apply(), so each write
                        // is queued asynchronously on its own.
                        PreferenceManager preferenceManager = new PreferenceManager(TorsaLio.config.context);
                        preferenceManager.preferences.edit().putString("TORSALIO_APP_ID", TorsaLio.config.app_id).apply();
                        preferenceManager.preferences.edit().putString("TORSALIO_SECRET", TorsaLio.config.secret_key).apply();
                        preferenceManager.preferences.edit().putString("TORSALIO_EXTERNAL", TorsaLio.config.external_id).apply();
                        preferenceManager.preferences.edit().putInt("TORSALIO_TRACKING_TIME_INTERVAL",trackingTime).apply();
                        preferenceManager.preferences.edit().putString("TORSALIO_TOKEN",offerwallResponse.token).apply();
                        // The ad ID lookup runs on a separate thread and does not delay the steps
                        // after it.
                        loadAndSetAdId(TorsaLio.config.context);
                        initAppInstallReceiver(); /* init installed apps tracking. */
                        // authToken must be set before startRewardChecking, because the first
                        // check runs with no initial delay and sends this token.
                        authToken = offerwallResponse.token;
                        startRewardChecking();
                    }else{
                        try {
                            String message = response.optString("msg", "Unknown error");
                            Log.e("Error", "Message: " + message);
                        } catch (Exception e) {

                        }

                        // isInitialized stays false here, so a later init call can try again.
                        resultListener.onFailed("Failed to initialize playtime.");
                    }

                }catch (Exception e){
                    // The init response could not be read: init has failed.
                    if (!isInitialized) resultListener.onFailed("Failed to initialize playtime.");
                    return;
                }
                // This is also reached after the status-false branch. A failed init therefore
                // still stores an OfferwallResponse with its fields unset.
                TorsaLio.offerwallResponse = offerwallResponse;
            }

            @Override
            public void onError(Exception e) {
                // Resetting the flag lets the caller retry init after a network failure.
                isInitializing = false;
                resultListener.onFailed("Failed to initialize playtime.");
            }
        });

    }

    public static boolean isIsInitialized() {
        return  isInitialized;
    }

    /**
     * A static flag, so the receiver and the job are set up at most once per process even if init
     * runs again.
     */
    private static boolean isRegistered = false;
    private static void initAppInstallReceiver(){


        if(isRegistered) return;
        Context context = TorsaLio.config.context.getApplicationContext();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        context.registerReceiver(new AppInstallReceiver(), filter);

        // The job runs RetentionTracker, which is independent of the install receiver above.
        WorkManager workManager =  WorkManager.getInstance(context);
        // 15 minutes is the WorkManager minimum periodic interval. With KEEP, an already enqueued
        // "TorsalioRetentionTracking" job is left as is, not replaced.
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(RetentionTracker.class, 15, TimeUnit.MINUTES).build();
        workManager.enqueueUniquePeriodicWork("TorsalioRetentionTracking", ExistingPeriodicWorkPolicy.KEEP, workRequest);
        isRegistered = true;


    }

    /**
     * AdvertisingIdClient.getAdvertisingIdInfo must not be called on the main thread, hence the
     * new thread. Any failure is swallowed, and whatever GAID value was saved before stays in
     * place.
     */
    private static void loadAndSetAdId(Context context) {
        new Thread(() -> {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String adId = adInfo.getId();
                PreferenceManager preferenceManager = new PreferenceManager(config.context);
                preferenceManager.saveString("GAID",adId);
            } catch (Exception e) {
            }
        }).start();
    }
    /**
     * NEW_TASK is always set because the launch uses config.context, the application context, and
     * starting an activity from outside an Activity requires that flag.
     */
    public static void show() {
        if(isInitialized) {
            if (config != null && config.context != null) {
                PreferenceManager preferenceManager = new PreferenceManager(config.context);
                // A missing preference reads as false, so the agreement screen is shown until
                // something stores true.
                boolean state = preferenceManager.preferences.getBoolean("AGREEMENT_STATE", false);
                if (state) {
                    Intent i = new Intent(TorsaLio.config.context, WebViewActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TorsaLio.config.context.startActivity(i);
                } else {
                    Intent i = new Intent(TorsaLio.config.context, AgreementActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TorsaLio.config.context.startActivity(i);
                }

            } else {
                throw new IllegalStateException("Invalid configuration. Check App ID and Context.");
            }
        }else{
            throw new IllegalStateException("Offerwall is not initialized. Call init() first.");

        }
   }

    /**
     * Works like show(), except that NEW_TASK is added only when fromAnotherActivity is true.
     */
    public static void show(boolean fromAnotherActivity) {
        if(isInitialized) {
            if (config != null && config.context != null) {
                PreferenceManager preferenceManager = new PreferenceManager(config.context);
                boolean state = preferenceManager.preferences.getBoolean("AGREEMENT_STATE", false);
                if (state) {
                    Intent i = new Intent(TorsaLio.config.context, WebViewActivity.class);
                    if (fromAnotherActivity) i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TorsaLio.config.context.startActivity(i);
                } else {
                    Intent i = new Intent(TorsaLio.config.context, AgreementActivity.class);
                    if (fromAnotherActivity) i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TorsaLio.config.context.startActivity(i);
                }

            } else {
                throw new IllegalStateException("Invalid configuration. Check App ID and Context.");
            }
        }else{
            throw new IllegalStateException("Offerwall is not initialized. Call init() first.");

        }
    }

    /**
     * The given activity is the launching context. config.context is still needed to read the
     * agreement flag.
     */
    public static void show(boolean fromAnotherActivity,Activity activity) {
        if(isInitialized) {
            if (config != null && config.context != null) {
                PreferenceManager preferenceManager = new PreferenceManager(config.context);
                boolean state = preferenceManager.preferences.getBoolean("AGREEMENT_STATE", false);
                if (state) {
                    Intent i = new Intent(activity, WebViewActivity.class);
                    if (fromAnotherActivity) i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(i);
                } else {
                    Intent i = new Intent(activity, AgreementActivity.class);
                    if (fromAnotherActivity) i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(i);
                }

            } else {
                throw new IllegalStateException("Invalid configuration. Check App ID and Context.");
            }
        }else{
            throw new IllegalStateException("Offerwall is not initialized. Call init() first.");

        }
    }

    /**
     * Returns null until an init callback has stored a response.
     */
    public static OfferwallResponse getOfferwallData() {
        return offerwallResponse;
    }

    public static Config getConfig() {
        return config;
    }

    /**
     * Whitespace is trimmed before the empty check, so an app ID of "  " is rejected.
     */
    private static boolean isConfigValid(Config config) {
        return config != null && config.app_id != null && !config.app_id.trim().isEmpty() && config.context != null;
    }

    private static void startRewardChecking() {
        if (isSchedulerRunning) return;
        isSchedulerRunning = true;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The initial delay is 0, so the first check runs at once. Each later check starts one
        // minute after the previous run returns. The outer catch matters because a scheduled task
        // that throws would stop all of its later runs.
        rewardCheckTask = scheduler.scheduleWithFixedDelay(() -> {
            try {
            /*
                 * Check if the reward listener and context are initialized and not null
                 */
                if (rewardListener == null ||
                        config == null ||
                        config.context == null ||
                        config.context.getApplicationContext() == null) return;
                // The request carries the authToken saved during init.
                HttpClient.sendGet(TorsaLio.config.app_id + "/pending-rewards", 2, HttpClient.buildHeaders(TorsaLio.config, authToken), new HttpClient.Callback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            boolean state = response.getBoolean("status");
                            if (state) {
                                // Values are rounded HALF_UP to four places. A non-numeric string
                                // throws NumberFormatException, which the empty catch absorbs.
                                BigDecimal usdReward = new BigDecimal(response.getString("usd")).setScale(4, RoundingMode.HALF_UP);
                                BigDecimal reward = new BigDecimal(response.getString("reward")).setScale(4, RoundingMode.HALF_UP);
                                // compareTo ignores scale, so any amount that rounds to zero is
                                // skipped. For example, "0.00004" becomes 0.0000 and is skipped,
                                // while "0.00005" becomes 0.0001 and is delivered.
                                if(usdReward.compareTo(BigDecimal.ZERO) == 0)return;
                                // The listener is checked again because the field is static, and a
                                // later init call can replace it between the earlier check and
                                // this callback.
                                if(rewardListener != null)rewardListener.onRewardReceive(new Reward(usdReward,reward));
                            }
                        }catch (Exception e){
                        }

                    }

                    // Errors are ignored, and the next attempt comes on the next scheduled run.
                    @Override
                    public void onError(Exception e) {

                    }
                });

            }catch (Exception e){

            }

        }, 0, 1, TimeUnit.MINUTES);
    }
}
