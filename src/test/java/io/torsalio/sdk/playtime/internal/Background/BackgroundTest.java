/*
 * Exercises install reporting and playtime tracking end to end. Each test starts after a
 * successful init and after the tracking run it starts has asked for campaigns; clicks are made
 * through the offer link, installs and usage are faked through Robolectric shadows, and the work
 * is triggered by resuming WebViewActivity, a package-added broadcast, InstallVerifier, a one-time
 * RetentionTracker request or the page bridge. Assertions read what the backend recorded for the
 * current user: install times, usage minutes, status values, events, and the state of WorkManager
 * jobs.
 */
package io.torsalio.sdk.playtime.internal.Background;

import static io.torsalio.stub.OfferwallBackend.APP_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;

import io.torsalio.sdk.playtime.SdkTestSupport;
import io.torsalio.sdk.playtime.internal.Activity.WebViewActivity;
import io.torsalio.sdk.playtime.internal.utils.PreferenceManager;
import io.torsalio.sdk.playtime.internal.utils.WebAppInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowUsageStatsManager;

public class BackgroundTest extends SdkTestSupport {

    @Before
    public void initSdk() throws Exception {
        assertEquals("ok", init(config(APP_ID), null));
        // The tracking run that init starts has asked for campaigns before a test makes any.
        waitFor(() -> requests("GET v1/user/retention-campaigns") == 1);
    }

    private void setUsageAccess(int mode) {
        // Sets the app-op that grants usage-stats access for this app's uid and package, e.g.
        // MODE_ALLOWED or MODE_IGNORED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** One run of the tracking work, as WorkManager runs it. */
    private WorkInfo.State runTracking() throws Exception {
        // A separate "run" tag lets finishedWork find this single run instead of the periodic
        // unique work.
        workManager.enqueue(new OneTimeWorkRequest.Builder(RetentionTracker.class).addTag("run").build());
        return finishedWork("run").getState();
    }

    @Test
    public void resumedOfferwallReportsTheInstalledPendingOffers() throws Exception {
        click("type=1");
        click("type=2");
        installOnDevice("com.example.towers", 5000);
        // setup() takes the activity through onResume, which sends the report for installed
        // clicked apps.
        Robolectric.buildActivity(WebViewActivity.class).setup();
        waitFor(() -> clickOf("com.example.towers").installTime != null);
        // The reported time is the firstInstallTime given to installOnDevice; farm was clicked but
        // not installed, so it stays null.
        assertEquals(5000L, (long) clickOf("com.example.towers").installTime);
        assertNull(clickOf("com.example.farm").installTime);
    }

    @Test
    public void packageAddedBroadcastReportsTheInstall() throws Exception {
        click("type=2");
        installOnDevice("com.example.farm", 7000);
        // AppInstallReceiver, registered during init, hands this broadcast to
        // InstallVerifierWorker, which is tagged with its class name.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.farm")));
        assertEquals(WorkInfo.State.SUCCEEDED, finishedWork(InstallVerifierWorker.class.getName()).getState());
        assertEquals(7000L, (long) clickOf("com.example.farm").installTime);
        waitFor(() -> events("APP_INSTALLED") == 1);
    }

    @Test
    public void installReportFailsWhenTheBackendRefusesItsSignature() throws Exception {
        // A secret that differs from the backend's gets the report refused, so the work fails and
        // neither an install time nor an event is recorded.
        new PreferenceManager(app).saveString("TORSALIO_SECRET", "not-the-secret");
        click("type=2");
        installOnDevice("com.example.farm", 7000);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.farm")));
        assertEquals(WorkInfo.State.FAILED, finishedWork(InstallVerifierWorker.class.getName()).getState());
        assertNull(clickOf("com.example.farm").installTime);
        assertEquals(0, events("APP_INSTALLED"));
    }

    @Test
    public void trackingReportsTodaysMinutesAndExpiresGoneOrReinstalledApps() throws Exception {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        click("notification_id=1&button_redirect_id=play");
        click("notification_id=2&button_redirect_id=play");
        click("notification_id=3&button_redirect_id=play");
        installOnDevice("com.example.towers", 1_000_000);
        installOnDevice("com.example.farm", 1_000_000);
        new InstallVerifier(io.torsalio.sdk.playtime.TorsaLio.getConfig()).startVerification();
        waitFor(() -> clickOf("com.example.farm").installTime != null && clickOf("com.example.towers").installTime != null);
        // farm now shows a firstInstallTime 181 seconds later than the one already reported, and
        // the test expects status 5 for it.
        installOnDevice("com.example.farm", 1_000_000 + 181_000);

        long now = System.currentTimeMillis();
        UsageStats towers = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.towers")
                .setFirstTimeStamp(now - 1000).setLastTimeStamp(now).build();
        // 5 minutes 59 seconds visible; 359000 / 60000 gives the 5 whole minutes asserted below.
        towers.mTotalTimeVisible = 5 * 60_000 + 59_000;
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, towers);

        assertEquals(WorkInfo.State.SUCCEEDED, runTracking());
        assertEquals(5, clickOf("com.example.towers").usageMinutes);
        assertEquals(1, clickOf("com.example.towers").status);
        assertEquals(5, clickOf("com.example.farm").status);
        // quiz was clicked but never installed, and the test expects status 5 for it as well.
        assertEquals(5, clickOf("com.example.quiz").status);
    }

    @Test
    public void trackingWithoutUsageAccessReportsNoAccess() throws Exception {
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        click("notification_id=3&button_redirect_id=play");
        assertEquals(WorkInfo.State.SUCCEEDED, runTracking());
        // With usage access denied the run still succeeds and the test expects status 3 for the
        // clicked app.
        assertEquals(3, clickOf("com.example.quiz").status);
    }

    @Test
    public void unauthorisedTrackingCancelsThePeriodicWork() throws Exception {
        // A token the backend does not accept: the run itself succeeds, but the periodic unique
        // work is cancelled afterwards.
        new PreferenceManager(app).saveString("TORSALIO_TOKEN", "revoked");
        assertEquals(WorkInfo.State.SUCCEEDED, runTracking());
        waitFor(() -> {
            try {
                return workManager.getWorkInfosForUniqueWork("TorsalioRetentionTracking").get().get(0).getState() == WorkInfo.State.CANCELLED;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void pageAskingForAPlaytimeUpdateIsCalledBackWithTheResult() throws Exception {
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebAppInterface bridge = (WebAppInterface) shadowOf(screen.webView).getJavascriptInterface("AndroidBridge");
        // A callback name containing code such as "alert(1);done" is not evaluated; the looper is
        // run first so any posted call would already show up.
        bridge.updatePlaytimeUsage("alert(1);done");
        runMainLooper();
        assertNull(shadowOf(screen.webView).getLastEvaluatedJavascript());

        bridge.updatePlaytimeUsage("page.onUsage");
        // A plain name is called back with the result, here "page.onUsage(true)".
        waitFor(() -> "page.onUsage(true)".equals(shadowOf(screen.webView).getLastEvaluatedJavascript()));
    }
}
