/*
 * Drives the SDK's agreement and offerwall screens under Robolectric against the locally started
 * backend, after initialising the SDK before each test with the backend's APP_ID. Screens are
 * built with Robolectric.buildActivity and then driven through their views, the WebView's shadow
 * clients and the JavaScript object registered as AndroidBridge. Outcomes are read from started
 * intents, dialogs, toasts, saved preferences and the backend's counters, through the
 * SdkTestSupport helpers. Steps that reach the network finish on other threads, so those tests
 * poll with waitFor. Two tests call resetSdk before opening the offerwall and then check what
 * TorsaLio.isIsInitialized reports.
 */
package io.torsalio.sdk.playtime.internal;

import static io.torsalio.stub.OfferwallBackend.APP_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.torsalio.sdk.R;
import io.torsalio.sdk.playtime.SdkTestSupport;
import io.torsalio.sdk.playtime.TorsaLio;
import io.torsalio.sdk.playtime.internal.Activity.AgreementActivity;
import io.torsalio.sdk.playtime.internal.Activity.WebViewActivity;
import io.torsalio.sdk.playtime.internal.Bottomsheet.RedirectingOverlayFragment;
import io.torsalio.sdk.playtime.internal.data.models.response.OfferwallResponse;
import io.torsalio.sdk.playtime.internal.utils.AsyncTaskHandler;
import io.torsalio.sdk.playtime.internal.utils.PreferenceManager;
import io.torsalio.sdk.playtime.internal.utils.VPNDetector;
import io.torsalio.sdk.playtime.internal.utils.WebAppInterface;
import io.torsalio.stub.OfferwallBackend;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class ScreensTest extends SdkTestSupport {

    @Before
    public void initSdk() throws Exception {
        // Runs before each test: init must answer "ok" for the backend's app id with a null second
        // argument, so every test starts with offerwall data such as the token and links available
        // from TorsaLio.getOfferwallData.
        assertEquals("ok", init(config(APP_ID), null));
    }

    private WebViewActivity openOfferwall() {
        // setup() takes the activity through create, start and resume, so the WebView has already
        // been given its URL, clients and bridge when this returns.
        return Robolectric.buildActivity(WebViewActivity.class).setup().get();
    }

    private static WebAppInterface bridge(WebViewActivity screen) {
        // Reads back the object the activity registered under the name AndroidBridge; the cast
        // fails if an object of another type was registered there.
        return (WebAppInterface) shadowOf(screen.webView).getJavascriptInterface("AndroidBridge");
    }

    private static boolean overlayClosed(WebViewActivity screen) {
        // The redirect overlay is shown with the tag OfferView, so it counts as closed once the
        // fragment manager holds no fragment with that tag; tests wait on this to know the
        // redirect has finished.
        return screen.getSupportFragmentManager().findFragmentByTag("OfferView") == null;
    }

    @Test
    public void agreementShowsLinksAndAcceptOpensTheOfferwall() {
        AgreementActivity screen = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        String policyLink = TorsaLio.getOfferwallData().policyLink;
        TextView policy = screen.findViewById(R.id.policyLink);
        assertTrue(policy.getText().toString().contains(policyLink));
        assertTrue(((TextView) screen.findViewById(R.id.termsLink)).getText().toString().contains(TorsaLio.getOfferwallData().termsLink));
        // Clicking the policy text must start an intent whose data is exactly the policy URI.
        policy.performClick();
        assertEquals(Uri.parse(policyLink), shadowOf(screen).getNextStartedActivity().getData());

        // Accepting must save AGREEMENT_STATE as true, start WebViewActivity and finish, so the
        // next started activity after the policy link is the offerwall.
        screen.findViewById(R.id.btnAccept).performClick();
        assertTrue(new PreferenceManager(app).preferences.getBoolean("AGREEMENT_STATE", false));
        assertEquals(WebViewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void agreementDeclineClosesWithoutAccepting() {
        AgreementActivity screen = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        // Declining finishes the screen and leaves AGREEMENT_STATE unset, so the getBoolean
        // default of false comes back.
        screen.findViewById(R.id.btnDecline).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(new PreferenceManager(app).preferences.getBoolean("AGREEMENT_STATE", false));
    }

    @Test
    public void offerwallLoadsItsLinkAndReportsDisplaysButNewUserOnce() throws Exception {
        WebViewActivity screen = openOfferwall();
        ShadowWebView web = shadowOf(screen.webView);
        OfferwallResponse offerwall = TorsaLio.getOfferwallData();
        // The loaded URL is parsed so each query parameter can be checked on its own: token,
        // primary colour and currency name come from the init answer, external-id from the test
        // user and offerwall-id from the app id.
        Uri loaded = Uri.parse(web.getLastLoadedUrl());
        assertTrue(loaded.toString().startsWith(offerwall.webviewLink + "?"));
        assertEquals(offerwall.token, loaded.getQueryParameter("token"));
        assertEquals("#3D5AFE", loaded.getQueryParameter("primary-color"));
        assertEquals("Coins", loaded.getQueryParameter("currency-name"));
        assertEquals(user, loaded.getQueryParameter("external-id"));
        assertEquals(APP_ID, loaded.getQueryParameter("offerwall-id"));
        // The secret key must travel only as an HTTP header, so it is asserted absent from the
        // query and present in the extra headers of the last load.
        assertNull(loaded.getQueryParameter("secret-key"));
        assertEquals(OfferwallBackend.SECRET, web.getLastAdditionalHttpHeaders().get("secret-key"));
        assertNotNull(bridge(screen));
        // The loading overlay stays visible until onPageFinished is called.
        assertEquals(View.VISIBLE, screen.loadingOverlay.getVisibility());

        // Robolectric never finishes loading a page by itself, so the client's onPageFinished is
        // called by hand to trigger the display reports.
        web.getWebViewClient().onPageFinished(screen.webView, loaded.toString());
        // Both events are sent in the background, so the test polls until the backend has counted
        // one of each.
        waitFor(() -> events("OFFERWALL_DISPLAYED") == 1 && events("NEW_USER") == 1);
        // The star's turn ends (frames are not drawn here), then the overlay leaves.
        Animation turn = screen.star.getAnimation();
        // Asking for the transformation at a time past start plus duration moves the animation to
        // its end.
        turn.getTransformation(turn.getStartTime() + turn.getDuration() + 1, new Transformation());
        // Idling one second runs the work posted for that span, after which the overlay must be
        // gone.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, screen.loadingOverlay.getVisibility());
        // The text shown when the overlay leaves must stay the same over three more idle seconds,
        // so nothing posted later changes it.
        CharSequence message = screen.textView.getText();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(message, screen.textView.getText());

        // A second offerwall for the same user raises OFFERWALL_DISPLAYED to 2 while NEW_USER
        // stays at 1.
        WebViewActivity again = openOfferwall();
        shadowOf(again.webView).getWebViewClient().onPageFinished(again.webView, loaded.toString());
        waitFor(() -> events("OFFERWALL_DISPLAYED") == 2);
        assertEquals(1, events("NEW_USER"));
    }

    @Test
    public void mainFrameErrorShowsTheErrorView() {
        WebViewActivity screen = openOfferwall();
        // WebResourceRequest is an interface, so a dynamic proxy implements it; the handler
        // returns a Boolean for every call, true only for isForMainFrame, so only boolean methods
        // can be called on it.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame"));
        // An HTTP 500 on the main frame must swap the WebView for the error view.
        shadowOf(screen.webView).getWebViewClient().onReceivedHttpError(screen.webView, mainFrame,
                new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        assertEquals(View.VISIBLE, screen.errorView.getVisibility());
        assertEquals(View.GONE, screen.webView.getVisibility());
    }

    @Test
    public void fileChooserAnswersThePageAlsoWhenCancelled() {
        WebViewActivity screen = openOfferwall();
        List<Uri[]> answers = new ArrayList<>();
        // The page's callback is answers::add, so each answer the activity hands back lands in the
        // list in order; the chooser params are null.
        shadowOf(screen.webView).getWebChromeClient().onShowFileChooser(screen.webView, answers::add, null);
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The chooser is started for a result with ACTION_GET_CONTENT, and that same intent is
        // used to deliver the result back.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // Cancelling must still answer the page exactly once, with null.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        // A second chooser, answered with RESULT_OK and a data URI, becomes the list's second
        // entry: an array whose first item is that URI.
        shadowOf(screen.webView).getWebChromeClient().onShowFileChooser(screen.webView, answers::add, null);
        Uri picked = Uri.parse("content://files/1");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answers.get(1)[0]);
    }

    @Test
    public void backAsksBeforeLeaving() {
        WebViewActivity screen = openOfferwall();
        // Back must show exitDialog instead of finishing the activity.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.exitDialog.isShowing());
        // Keep exploring closes the dialog and leaves the activity running, and a second back
        // press shows the dialog again.
        screen.exitDialog.findViewById(R.id.btnKeepExploring).performClick();
        assertFalse(screen.exitDialog.isShowing());
        assertFalse(screen.isFinishing());

        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.exitDialog.isShowing());
        // Exit now finishes the activity.
        screen.exitDialog.findViewById(R.id.btnExitNow).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void vpnIsDetectedAndBlocksTheOfferwall() {
        // With no VPN network registered, the detector reports false.
        assertFalse(VPNDetector.isVpnActive(app));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network vpn = ShadowNetwork.newInstance(77);
        // The network is marked as VPN both by its NetworkInfo type TYPE_VPN and by TRANSPORT_VPN
        // in its capabilities, so the assertion holds whichever of the two the detector reads.
        shadowOf(connectivity).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(vpn, capabilities);
        assertTrue(VPNDetector.isVpnActive(app));

        // With the VPN in place, opening the offerwall shows vpnDialog.
        WebViewActivity screen = openOfferwall();
        assertTrue(screen.vpnDialog.isShowing());
    }

    @Test
    public void offerwallWithoutLiveStateInitialisesFromSavedCredentials() throws Exception {
        // After resetSdk the activity has to initialise from the saved preferences; the wait
        // covers that round trip, after which the activity finishes and the agreement screen is
        // started from the application context.
        resetSdk();
        WebViewActivity screen = openOfferwall();
        waitFor(() -> TorsaLio.isIsInitialized() && screen.isFinishing());
        assertEquals(AgreementActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offerwallWithoutSavedUserCloses() throws Exception {
        resetSdk();
        // Clearing the preferences removes the saved user, so the activity cannot initialise: it
        // shows the toast and finishes, and the SDK stays uninitialised.
        new PreferenceManager(app).preferences.edit().clear().commit();
        WebViewActivity screen = openOfferwall();
        assertEquals("User ID not found.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertFalse(TorsaLio.isIsInitialized());
    }

    @Test
    public void redirectToOfferResolvesTheTrackingLinkAndOpensTheStore() throws Exception {
        WebViewActivity screen = openOfferwall();
        // Offer id 1 maps to com.example.towers in the backend's offers, and the title given here
        // reappears in the overlay text.
        bridge(screen).redirectToOffer("n-1", "1", "Tower Defense");
        // Commits the overlay's pending transaction now, so the fragment can be found by its
        // OfferView tag.
        screen.getSupportFragmentManager().executePendingTransactions();
        RedirectingOverlayFragment overlay = (RedirectingOverlayFragment) screen.getSupportFragmentManager().findFragmentByTag("OfferView");
        assertEquals("Redirecting to Tower Defense...", ((TextView) overlay.getView()).getText().toString());

        // The overlay closes only after the tracking link has been followed to its store address,
        // so the store intent and the recorded click for com.example.towers are checked after the
        // wait.
        waitFor(() -> overlayClosed(screen));
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.towers", store.getDataString());
        assertNotNull(clickOf("com.example.towers"));
    }

    @Test
    public void unresolvableOfferLinkShowsAMessageAndCloses() throws Exception {
        WebViewActivity screen = openOfferwall();
        // The overlay is shown directly with a link that cannot be resolved; it must close itself,
        // toast the failure and start no activity.
        new RedirectingOverlayFragment(TorsaLio.getConfig(), "no link", "1", "Quiz").show(screen.getSupportFragmentManager(), "OfferView");
        // Runs the main looper so the show transaction and the overlay's start-up take place.
        runMainLooper();
        waitFor(() -> overlayClosed(screen));
        assertEquals("Unable to open this offer. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A task cancelled while it waits is reported as cancelled.
        AsyncTaskHandler<String> tasks = new AsyncTaskHandler<>();
        // All three callbacks complete one future, and only the first completion counts, so
        // whichever callback runs first sets the outcome string.
        CompletableFuture<String> outcome = new CompletableFuture<>();
        CountDownLatch started = new CountDownLatch(1);
        tasks.execute(new AsyncTaskHandler.TaskCallback<String>() {
            @Override
            public void onResult(String result) {
                outcome.complete(result);
            }

            @Override
            public void onError() {
                outcome.complete("error");
            }

            @Override
            public void onCancelled() {
                outcome.complete("cancelled");
            }
        }, () -> {
            started.countDown();
            Thread.sleep(20_000);
            return "done";
        });
        // Waiting on the latch ensures the task is running, not merely queued, when it is
        // cancelled; the 20-second sleep keeps it from finishing within the 10-second wait.
        started.await();
        // cancel(true) also asks for the running thread to be interrupted; the outcome must be
        // "cancelled", not "error" or "done".
        tasks.task.cancel(true);
        assertEquals("cancelled", outcome.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void redirectToPlaytimeAsksForUsageAccessFirst() throws Exception {
        WebViewActivity screen = openOfferwall();
        // Registering a settings activity for the package-scoped usage access intent makes that
        // intent resolvable in the test.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "UsageAccessSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS,
                Uri.parse("package:" + app.getPackageName())), settings);

        // MODE_IGNORED means usage access is not granted, so the playtime redirect for offer 2
        // must first show an alert dialog.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        bridge(screen).redirectToPlaytime("2", "play");
        runMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button opens usage access settings, and no click is recorded for offer 2's
        // package com.example.farm.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runMainLooper();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertNull(clickOf("com.example.farm"));

        // With MODE_ALLOWED the same call goes straight to the redirect: the overlay closes after
        // the store intent for com.example.farm starts, and a click for that package is recorded.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        bridge(screen).redirectToPlaytime("2", "play");
        runMainLooper();
        waitFor(() -> overlayClosed(screen));
        assertEquals("market://details?id=com.example.farm", shadowOf(screen).getNextStartedActivity().getDataString());
        assertNotNull(clickOf("com.example.farm"));
    }

    @Test
    public void bridgeColoursBarsAndAnswersInstalledAppsAndAdvertisingId() {
        WebViewActivity screen = openOfferwall();
        WebAppInterface bridge = bridge(screen);
        // The first argument colours the status bar and the second the navigation bar; they take
        // effect only after the main looper runs.
        bridge.setThemeColor("#FF0000", "#00FF00");
        runMainLooper();
        assertEquals(Color.RED, screen.getWindow().getStatusBarColor());
        // An unparsable first colour drops the whole call: the status bar stays red and the
        // navigation bar stays green instead of taking the valid #0000FF.
        bridge.setThemeColor("not a colour", "#0000FF");
        runMainLooper();
        assertEquals(Color.RED, screen.getWindow().getStatusBarColor());
        assertEquals(Color.GREEN, screen.getWindow().getNavigationBarColor());

        // isAppInstalled is true only for a package installed on the device.
        installOnDevice("com.example.towers", 1);
        assertTrue(bridge.isAppInstalled("com.example.towers"));
        assertFalse(bridge.isAppInstalled("com.example.absent"));

        // With no GAID saved, the bridge answers an empty string; once a value is saved under the
        // GAID key, that value is returned.
        assertEquals("", bridge.getGoogleAdvertisingID());
        new PreferenceManager(app).saveString("GAID", "ad-id-1");
        assertEquals("ad-id-1", bridge.getGoogleAdvertisingID());
    }
}
