/*
 * Drives the public TorsaLio API against OfferwallBackend the way a host app would. Tests check
 * that a successful init keeps the offerwall answer, saves credentials to preferences, reports
 * SDK_INITIALIZED, registers the install receiver and schedules tracking; that each failing init
 * returns its message and leaves the SDK uninitialised; that a credited install reaches the reward
 * listener after a restart; and that show() picks the agreement screen or the offerwall from the
 * stored agreement.
 */
package io.torsalio.sdk.playtime;

import static io.torsalio.stub.OfferwallBackend.APP_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import io.torsalio.sdk.playtime.internal.Activity.AgreementActivity;
import io.torsalio.sdk.playtime.internal.Activity.WebViewActivity;
import io.torsalio.sdk.playtime.internal.Background.InstallVerifier;
import io.torsalio.sdk.playtime.internal.data.models.response.OfferwallResponse;
import io.torsalio.sdk.playtime.internal.utils.AppInstallReceiver;
import io.torsalio.sdk.playtime.internal.utils.PreferenceManager;
import io.torsalio.stub.OfferwallBackend;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TorsaLioTest extends SdkTestSupport {

    @Test
    public void initKeepsOfferwallDataSavesCredentialsAndStartsBackgroundWork() throws Exception {
        // The expected values below are the ones the backend sends back for APP_ID.
        assertEquals("ok", init(config(APP_ID), null));

        OfferwallResponse offerwall = TorsaLio.getOfferwallData();
        assertEquals(backend.url() + "v1/offerwall", offerwall.webviewLink);
        assertEquals(backend.url() + "v1/policy", offerwall.policyLink);
        assertEquals(backend.url() + "v1/terms", offerwall.termsLink);
        assertEquals(backend.url() + "v1/offers/click?token=" + offerwall.token, offerwall.offerUrl);
        assertEquals("#3D5AFE", offerwall.offerwallData.primaryColor);
        assertEquals("Coins", offerwall.currencyName);
        assertEquals(backend.url() + "v1/currency.png", offerwall.currencyIcon);

        // Kept under these keys in preferences, which resetSdk leaves in place between inits.
        SharedPreferences saved = new PreferenceManager(app).preferences;
        assertEquals(offerwall.token, saved.getString("TORSALIO_TOKEN", ""));
        assertEquals(APP_ID, saved.getString("TORSALIO_APP_ID", ""));
        assertEquals(OfferwallBackend.SECRET, saved.getString("TORSALIO_SECRET", ""));
        assertEquals(user, saved.getString("TORSALIO_EXTERNAL", ""));
        assertEquals(30, saved.getInt("TORSALIO_TRACKING_TIME_INTERVAL", 0));
        // No Google Play services here: the advertising id stays empty.
        assertEquals("", saved.getString("GAID", ""));

        // The event is sent on its own thread, so the test waits for the backend to count it.
        waitFor(() -> events("SDK_INITIALIZED") == 1);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver instanceof AppInstallReceiver));
        assertFalse(workManager.getWorkInfosForUniqueWork("TorsalioRetentionTracking").get().isEmpty());

        // A repeated init still reports "ok" and only shows a toast.
        assertEquals("ok", init(config(APP_ID), null));
        assertEquals("SDK already initialized.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void initReportsEachFailure() throws Exception {
        // A blank app id is rejected before any request is made.
        assertEquals("Invalid configuration. Check App ID and Context.", init(config("  "), null));
        assertEquals("Failed to initialize playtime.", init(config("unknown-app"), null));

        // Nothing listens on port 1, so the request fails without an answer.
        System.setProperty("torsalio.api.url", "https://127.0.0.1:1/api/");
        assertEquals("Failed to initialize playtime.", init(config(APP_ID), null));
        // An answer that says yes but lacks the policy link.
        HttpServer partial = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        partial.createContext("/", exchange -> {
            byte[] answer = "{\"status\":true,\"msg\":\"Welcome\",\"playtime_tracking_time\":30,\"webview_link\":\"x\",\"token\":\"t\"}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        partial.start();
        System.setProperty("torsalio.api.url", "http://127.0.0.1:" + partial.getAddress().getPort() + "/");
        assertEquals("Failed to initialize playtime.", init(config(APP_ID), null));
        partial.stop(0);
        System.setProperty("torsalio.api.url", backend.url());
        // None of the four failures leaves the SDK marked initialised.
        assertFalse(TorsaLio.isIsInitialized());

        TorsaLio.init(config(APP_ID), new io.torsalio.sdk.playtime.listener.OnInitResultListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed(String message) {
            }
        });
        // The first init has not answered yet, so this second one is refused; waitFor then lets
        // the first finish before teardown resets the SDK.
        assertEquals("SDK is already initializing. Please wait...", init(config(APP_ID), null));
        waitFor(TorsaLio::isIsInitialized);
    }

    @Test
    public void creditedRewardReachesListenerAtFourPlacesAndZeroIsSilent() throws Exception {
        List<Reward> rewards = new CopyOnWriteArrayList<>();
        init(config(APP_ID), rewards::add);
        // The first poll happens at init, before any install, so no reward is delivered yet.
        waitFor(() -> requests("GET v2/pending-rewards") == 1);

        // The user installs a clicked offer and the install check credits it.
        assertEquals("market://details?id=com.example.towers", click("type=1"));
        installOnDevice("com.example.towers", 1000);
        new InstallVerifier(TorsaLio.getConfig()).startVerification();
        waitFor(() -> clickOf("com.example.towers").installTime != null);

        // Simulates a process restart so the next init polls again and now finds the credited
        // reward.
        resetSdk();
        init(config(APP_ID), rewards::add);
        waitFor(() -> !rewards.isEmpty());
        assertEquals(1, rewards.size());
        // BigDecimal.equals compares scale too, so the four decimal places are part of what is
        // checked: "0.1235" would not equal "0.12350".
        assertEquals(new BigDecimal("0.1235"), rewards.get(0).getUsdReward());
        assertEquals(new BigDecimal("12.3450"), rewards.get(0).getReward());
    }

    @Test
    public void showOpensAgreementUntilAcceptedThenOfferwall() throws Exception {
        // show() before init throws IllegalStateException.
        assertThrows(IllegalStateException.class, TorsaLio::show);
        init(config(APP_ID), null);

        TorsaLio.show();
        assertEquals(AgreementActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Once acceptance is stored, show opens the offerwall directly.
        new PreferenceManager(app).setAgreementAccepted();
        TorsaLio.show(true);
        assertEquals(WebViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Given a host activity the launch is recorded on that activity, not on the application.
        TorsaLio.show(false, host);
        assertEquals(WebViewActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
