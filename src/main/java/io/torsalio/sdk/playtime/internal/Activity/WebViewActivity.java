/*
 * Hosts the offerwall page in a WebView behind an animated loading overlay, and guards it with VPN
 * and exit dialogs. onCreate reads the cached offerwall response and config from the SDK's static
 * getters, configures the WebView, builds the page URL from query parameters, attaches a
 * JavaScript bridge and loads the page with a header. A star spins in 3-second passes until
 * onPageFinished sets pageFinished; the next pass end then calls playExitAnimation, which hides
 * the overlay 700 ms later. A VPN dialog is raised at creation, on resume and when a VPN becomes
 * the default network, and it is dismissed when the network is lost. If neither response nor
 * config is present, a config is rebuilt from stored preferences, the SDK is initialised again and
 * this activity finishes.
 */
package io.torsalio.sdk.playtime.internal.Activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;

import io.torsalio.sdk.R;
import io.torsalio.sdk.playtime.Config;
import io.torsalio.sdk.playtime.TorsaLio;
import io.torsalio.sdk.playtime.internal.HttpClient;
import io.torsalio.sdk.playtime.internal.Background.InstallVerifier;
import io.torsalio.sdk.playtime.internal.data.models.response.OfferwallResponse;
import io.torsalio.sdk.playtime.internal.utils.PreferenceManager;
import io.torsalio.sdk.playtime.internal.utils.VPNDetector;
import io.torsalio.sdk.playtime.internal.utils.WebAppInterface;
import io.torsalio.sdk.playtime.listener.OnInitResultListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Main-looper handler shared by the loading-text loop and its delayed steps; onDestroy and
     * playExitAnimation remove every pending message on it at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable loadingTextRunnable;
    /**
     * Pending WebView file-chooser callback. It is set in onShowFileChooser and consumed and
     * cleared by fileChooserLauncher.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public WebView webView;
    public ImageView appLogo;
    public LinearLayout errorView;
    public ConstraintLayout loadingOverlay;
    /**
     * Becomes true on the first onPageFinished and is read by the star rotation listener at the
     * end of each pass.
     */
    public boolean pageFinished = false;
    public AlertDialog vpnDialog;

    public Config config;
    public OfferwallResponse offerwallResponse;
    /**
     * Self-reference for anonymous classes and lambdas, where "this" would mean the inner object.
     */
    public WebViewActivity activity;
    public ImageView star;
    /**
     * Guard that makes showExitDialog a no-op while the dialog is up; the dialog's buttons and its
     * dismiss listener reset it.
     */
    public boolean exitDialogShown = false;
    public AlertDialog exitDialog;
    public OnBackPressedCallback backPressedCallback;
    public PreferenceManager preferenceManager;
    /**
     * True until the first onPageFinished, so OFFERWALL_DISPLAYED is sent once per activity even
     * if more pages finish later.
     */
    public boolean offerwallDisplayPending = true;
    public LottieAnimationView lottieView;
    public AppCompatTextView textView;
    public ConnectivityManager connectivityManager;
    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Registered in a field initializer so that registration happens before the activity starts,
     * which the Activity Result API requires.
     */
    public final ActivityResultLauncher<Intent> fileChooserLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // The WebView expects one onReceiveValue per chooser request; passing
                            // null for a cancel or an empty result reports the chooser as
                            // cancelled.
                            if (filePathCallback != null) {
                                Uri[] results = null;
                                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                                    Uri uri = result.getData().getData();
                                    if (uri != null) {
                                        // Only the single URI in getData is returned; a result
                                        // with no URI leaves results null.
                                        results = new Uri[]{uri};
                                    }
                                }
                                filePathCallback.onReceiveValue(results);
                                // Cleared so that a later result, with no request pending, is
                                // ignored.
                                filePathCallback = null;
                            }
                        }
                    }
            );

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.white));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.white));
        setContentView(R.layout.activity_webview);

        appLogo = findViewById(R.id.app_logo);
        webView = findViewById(R.id.webview);
        errorView = findViewById(R.id.errorView);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        star = findViewById(R.id.star);
        lottieView = findViewById(R.id.lottie);
        textView = findViewById(R.id.textview);
        preferenceManager = new PreferenceManager(this.activity);
        offerwallResponse = TorsaLio.getOfferwallData();

        // config is assigned before the icon lookup, so a failed lookup still keeps config. Any
        // exception is swallowed and the logo keeps its layout image.
        try {
            config = TorsaLio.getConfig();
            String packageName = getPackageName();
            android.content.pm.PackageManager pm = getPackageManager();
            android.graphics.drawable.Drawable icon = pm.getApplicationIcon(packageName);
            if (appLogo != null) {
                appLogo.setImageDrawable(icon);
            }
        } catch (Exception ignored) {
        }

        lottieView.setAnimation(R.raw.right_arrow_1aabac6d0);
        lottieView.playAnimation();

        // Full turn about the star's own centre (0.5 of its width and height).
        RotateAnimation rotate = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotate.setDuration(3000);
        rotate.setFillAfter(true);
        rotate.setInterpolator(new LinearInterpolator());
        star.startAnimation(rotate);
        rotate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each 3-second pass ends here. While the page is unfinished, a fresh rotation
                // from 0 is started with this same listener, so the exit waits for a pass
                // boundary. For example, if the page finishes at 4.2 s, the exit starts at 6 s.
                if (pageFinished) {
                    playExitAnimation();
                } else {
                    RotateAnimation repeatRotate = new RotateAnimation(
                            0, 360,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f
                    );
                    repeatRotate.setDuration(3000);
                    repeatRotate.setFillAfter(true);
                    repeatRotate.setInterpolator(new LinearInterpolator());
                    star.startAnimation(repeatRotate);
                    repeatRotate.setAnimationListener(this);
                }
            }
        });

        // The index is a one-element array because lambdas can capture only effectively final
        // locals, yet the index must change.
        final String[] loadingMessages = {"Lining up the best deals for you", "Hang tight!", "Almost there..."};
        final int[] messageIndex = {0};

        // Each cycle sets the text and slides it in, slides it out 1000 ms later, and after
        // another 500 ms advances the index modulo 3 and posts itself again. Each message
        // therefore lasts 1.5 s, and index 2 wraps to (2+1)%3 = 0. The loop runs until the
        // handler's messages are removed.
        loadingTextRunnable = new Runnable() {
            @Override
            public void run() {
                textView.setText(loadingMessages[messageIndex[0]]);
                Animation slideIn = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_in_bottom);
                textView.startAnimation(slideIn);
                handler.postDelayed(() -> {
                    Animation slideOut = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_out_top);
                    textView.startAnimation(slideOut);
                    handler.postDelayed(() -> {
                        messageIndex[0] = (messageIndex[0] + 1) % loadingMessages.length;
                        handler.post(loadingTextRunnable);
                    }, 500);
                }, 1000);
            }
        };

        handler.post(loadingTextRunnable);

        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setSupportZoom(false);
        // No cache mode, plus clearing the cache and history, makes each opening fetch the page
        // afresh, with no back stack from earlier visits.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        webView.clearHistory();

        webView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                super.onReceivedError(view, req, rerr);
                // Only main-frame failures swap the page for the error view; subresource errors
                // leave the page visible. Nothing here shows the WebView again.
                if (req.isForMainFrame()) {
                    WebViewActivity.this.errorView.setVisibility(View.VISIBLE);
                    WebViewActivity.this.webView.setVisibility(View.GONE);
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse resp) {
                super.onReceivedHttpError(view, req, resp);
                if (req.isForMainFrame()) {
                    WebViewActivity.this.errorView.setVisibility(View.VISIBLE);
                    WebViewActivity.this.webView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Set for every finished page, error pages included, so the star loop stops at its
                // next pass end.
                pageFinished = true;

                if (offerwallDisplayPending) {
                    try {
                        // The flag is cleared before sending, so a thrown exception, which is
                        // swallowed below, does not cause a retry on later pages.
                        offerwallDisplayPending = false;
                        JSONObject payload = new JSONObject();
                        payload.put("event_type", "OFFERWALL_DISPLAYED");
                        payload.put("event_details", new JSONArray());
                        HttpClient.sendEvent(payload, HttpClient.buildHeaders(config, offerwallResponse.token));

                        // A missing flag reads as "". Any value other than "true" sends NEW_USER
                        // by overwriting the type on the same payload object, then stores "true",
                        // so this fires once until preferences are cleared.
                        String isNewUser = preferenceManager.preferences.getString("IS_NEW_USER", "");
                        if(!isNewUser.equals("true")){
                            payload.put("event_type", "NEW_USER");
                            payload.put("event_details", new JSONArray());
                            HttpClient.sendEvent(payload, HttpClient.buildHeaders(config, offerwallResponse.token));
                            preferenceManager.saveString("IS_NEW_USER", "true");
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true tells the WebView that the app handles the chooser and will
                // invoke this callback through the launcher.
                WebViewActivity.this.filePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Any MIME type is offered; the accept types in fileChooserParams are not applied.
                intent.setType("*/*");
                fileChooserLauncher.launch(intent);
                return true;
            }
        });


        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Lets page media autoplay without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        Map<String, String> params = new HashMap<>();
        // The secret key goes in a request header, not in the page URL.
        Map<String, String> headers = new HashMap<>();
        // Without a response, every response-derived value is an empty string; offerwallData is
        // dereferenced only when the response exists.
        params.put("token", offerwallResponse != null ? offerwallResponse.token  : "");
        params.put("primary-color", offerwallResponse != null ? offerwallResponse.offerwallData.primaryColor : "");
        params.put("currency-icon", offerwallResponse != null ? offerwallResponse.currencyIcon : "");
        params.put("currency-name", offerwallResponse != null ? offerwallResponse.currencyName : "");
        params.put("sdk-version", "1.0.18-beta");

        // An exception here stops filling the remaining entries but keeps those already put. GAID
        // comes from preferences saved elsewhere and defaults to empty, and the country comes from
        // the default locale.
        if (config != null) {
            try {
                headers.put("secret-key", config.secret_key);
                params.put("offerwall-id", config.app_id);
                params.put("device-id", Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("google-advertising-id", preferenceManager.preferences.getString("GAID", ""));
                params.put("external-id", config.external_id);
                params.put("country-code", Locale.getDefault().getCountry());
            } catch (Exception ignored) {
            }
        }

        // On the featured home page, or when there is no history, the callback disables itself and
        // opens the exit dialog; the dialog re-enables it when it is kept open or dismissed. Any
        // other page navigates back inside the WebView.
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    String currentUrl = webView.getUrl();
                    if (currentUrl != null && currentUrl.startsWith("https://offerwall.example/featured")) {
                        setEnabled(false);
                        showExitDialog();
                    } else {
                        webView.goBack();
                    }
                } else {
                    setEnabled(false);
                    showExitDialog();
                }
            }
        };
        // Passing this activity as the lifecycle owner ties the callback's registration to the
        // activity's lifecycle.
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        // A missing response parses an empty link. Parameters are appended in HashMap iteration
        // order, which is unspecified, and appendQueryParameter encodes each key and value.
        Uri.Builder builder = Uri.parse(offerwallResponse != null ? offerwallResponse.webviewLink : "").buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }

        String urlWithParams = builder.build().toString();
        WebAppInterface bridge = new WebAppInterface(this, this, webView, offerwallResponse, config, getSupportFragmentManager());

        // Added before loadUrl so that the first page can reach it as the AndroidBridge object.
        webView.addJavascriptInterface(bridge, "AndroidBridge");
        webView.loadUrl(urlWithParams, headers);


        // Initial check; the network callback below covers changes after this point.
        if (VPNDetector.isVpnActive(this)) {
            showVpnDialog();
        }

        // Show the VPN dialog whenever a VPN network becomes available
         connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
         // ConnectivityManager invokes these callbacks off the main thread, so dialog work is
         // posted with runOnUiThread.
         networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                     activity.runOnUiThread(() -> showVpnDialog());
                }
            }

            @Override
            public void onLost(Network network) {
                // Runs on loss of any default network, VPN or not.
                activity.runOnUiThread(() -> {
                    if (vpnDialog != null && vpnDialog.isShowing()) {
                        vpnDialog.dismiss();
                    }
                });
            }
        };

        // Tracks only the default network. If one already exists, onAvailable fires right away,
        // and showVpnDialog replaces any dialog already shown. The callback is unregistered in
        // onDestroy.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);

        // This runs after the WebView setup above, which has already loaded with empty values and
        // no key header.
        if (this.offerwallResponse==null && config == null) {
            String appID = preferenceManager.preferences.getString("TORSALIO_APP_ID", "");
            String userID = preferenceManager.preferences.getString("TORSALIO_EXTERNAL", "");
            String secretKey = preferenceManager.preferences.getString("TORSALIO_SECRET", "");
            // An empty stored user ID ends the activity; otherwise the config is rebuilt, even if
            // the stored app ID or key is empty.
            if (userID.isEmpty()) {
                Toast.makeText(this.activity, "User ID not found.", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Config config = new Config.Builder(this)
                        .setAppID(appID)
                        .setUserID(userID)
                        .setSecretKey(secretKey)
                        .build();

                // Either outcome finishes this instance; on success, show is called first.
                TorsaLio.init(config, new OnInitResultListener() {
                    @Override
                    public void onSuccess() {
                        TorsaLio.show();
                        finish();
                    }

                    @Override
                    public void onFailed(String s) {
                        Toast.makeText(activity, "Something went wrong", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });

            }
        }


    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Clean up Lottie and Star Animations
        star.clearAnimation();
        lottieView.pauseAnimation();
        lottieView.clearAnimation();

        if (loadingTextRunnable != null) {
            // The message loop's inner delayed steps post it again, so all of them are removed.
            handler.removeCallbacksAndMessages(null);
        }

        if (vpnDialog != null && vpnDialog.isShowing()) {
            vpnDialog.dismiss();
        }

        // Both are set once onCreate reaches registration; the check covers a destroy before that
        // point.
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    @Override
    public final void onResume() {
        // Install verification starts again on every resume while both the config and the SDK's
        // offerwall data exist, and the VPN state is re-evaluated each time.
        super.onResume();
        if(this.config!=null && TorsaLio.getOfferwallData() != null){
            InstallVerifier installVerifier = new InstallVerifier(this.config);
            installVerifier.startVerification();
        }
        if (VPNDetector.isVpnActive(this)) {
            showVpnDialog();
        } else {
            if (vpnDialog != null && vpnDialog.isShowing()) {
                vpnDialog.dismiss();
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Same decision as backPressedCallback, but the callback is not disabled here;
        // exitDialogShown prevents a second dialog.
        if (webView.canGoBack()) {
            String currentUrl = webView.getUrl();

            // If current URL is homepage, trigger exit
            if (currentUrl != null && currentUrl.startsWith("https://offerwall.example/featured")) {
                showExitDialog();
            } else {
                webView.goBack();
            }
        } else {
            showExitDialog();
        }
    }

    /**
     * Each call replaces any dialog already showing with a new one. The dialog cannot be cancelled
     * and its back key is consumed, so only its two buttons close it.
     */
    public final void showVpnDialog() {
        if (vpnDialog != null && vpnDialog.isShowing()) {
            vpnDialog.dismiss();
        }
        vpnDialog = new AlertDialog.Builder(this)
                .setTitle("VPN Not Allowed")
                .setMessage("Please disable VPN to continue using Playtime Wall.")
                .setCancelable(false)
                .setPositiveButton("Disable VPN", (dialog, which) -> {
                    try {
                        startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
                    } catch (Exception e) {
                        Toast.makeText(this, "Unable to open VPN settings", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Exit", (dialog, which) -> finish())
                .show();

       vpnDialog.setCanceledOnTouchOutside(false);
       // Returning true for the back key consumes it, so back neither cancels the dialog nor
       // reaches the activity.
       vpnDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

        // getButton returns a button only after the dialog is shown, which is why this follows
        // show().
        TextView positive = vpnDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setTextColor(getResources().getColor(R.color.primary_color, getTheme()));
    }

    /**
     * Called from the rotation listener on the main thread, so the bare Handler below binds to the
     * main looper. The loading-text loop is stopped first so it cannot restart over the exit.
     */
    public final void playExitAnimation() {
        star.clearAnimation();

        if (loadingTextRunnable != null) {
            // The message loop's inner delayed steps post it again, so all of them are removed.
            handler.removeCallbacksAndMessages(null);
        }

        // true makes the scale and the fade share one interpolator and run together for their 700
        // ms.
        AnimationSet starExitAnim = new AnimationSet(true);

        // Scale up the star
        ScaleAnimation scaleUp = new ScaleAnimation(
                1f, 25f,
                1f, 25f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        scaleUp.setDuration(700);
        scaleUp.setFillAfter(true);

        // Fade out the star
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0.2f);
        fadeOut.setDuration(700);
        fadeOut.setFillAfter(true);

        // Combine scale and fade into one animation set
        starExitAnim.addAnimation(scaleUp);
        starExitAnim.addAnimation(fadeOut);

        // Start the combined animation
        star.startAnimation(starExitAnim);

        // After animation ends, hide the loading overlay
        new Handler().postDelayed(this::hideLoadingOverlay, 700);
    }


    /**
     * The dialog and its listeners are built once and reused on later calls.
     */
    public final void showExitDialog() {
        if (exitDialogShown) {
            return; // Prevent showing again
        }

        if (exitDialog == null) {
            View dialogView = LayoutInflater.from(this.activity).inflate(R.layout.fragment_confirm_exit, null);

            exitDialog = new AlertDialog.Builder(this.activity)
                    .setView(dialogView)
                    .setCancelable(true)
                    .create();

            MaterialButton keepExploringBtn = dialogView.findViewById(R.id.btnKeepExploring);
            MaterialButton exitNowBtn = dialogView.findViewById(R.id.btnExitNow);

            exitNowBtn.setOnClickListener(v -> {
                exitDialog.dismiss();
                // The flag is reset before finish so that state stays consistent even though the
                // activity is closing.
                exitDialogShown = false;
                finish();
            });

            keepExploringBtn.setOnClickListener(v -> {
                backPressedCallback.setEnabled(true);
                exitDialog.dismiss();
                exitDialogShown = false;
            });

            // Runs for every dismissal, including a cancel by back or an outside touch, so the
            // back callback and the guard are always restored.
            exitDialog.setOnDismissListener(dialog -> {
                exitDialog.dismiss();
                backPressedCallback.setEnabled(true);
                exitDialogShown = false;
            });

            // Custom dialog background
            if (exitDialog.getWindow() != null) {
                exitDialog.getWindow().setBackgroundDrawableResource(R.drawable.custom_alert_dialog_bg);
            }
        }

        exitDialog.show();
        // Set after show, so the guard blocks repeat calls until a listener above clears it.
        exitDialogShown = true; // Prevent showing again
    }

    public final void hideLoadingOverlay() {
        lottieView.pauseAnimation();
        lottieView.clearAnimation();

        // Detaches the star's finished exit animation set; hiding the overlay then reveals the
        // WebView beneath it.
        star.setAnimation(null);
        loadingOverlay.setVisibility(View.GONE);
    }

}
