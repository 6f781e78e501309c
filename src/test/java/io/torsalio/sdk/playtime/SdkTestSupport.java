/*
 * Sets up and tears down the Android side for the SDK tests and gives them blocking helpers.
 * Before each test startHost points the SDK at the shared OfferwallBackend, picks a fresh user id
 * and installs a WorkManager whose work runs on the enqueuing thread; after it stopHost wipes
 * TorsaLio's static state through reflection while SharedPreferences survive. init() turns the
 * SDK's callback into a result string, waitFor() pumps the main looper until a condition holds,
 * and the backend queries are scoped to APP_ID plus the current user so tests sharing one backend
 * do not see each other's clicks, events or requests.
 */
package io.torsalio.sdk.playtime;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.airbnb.lottie.LottieTask;

import io.torsalio.sdk.playtime.internal.utils.TrackingLinkParser;
import io.torsalio.sdk.playtime.listener.OnInitResultListener;
import io.torsalio.sdk.playtime.listener.RewardListener;
import io.torsalio.stub.OfferwallBackend;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/** The host app's side for the tests: the backend stand-in, a synchronous WorkManager, a fresh SDK. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {
    /**
     * Started once per JVM and shared by all tests, which is why each test gets its own user id.
     */
    protected static OfferwallBackend backend;
    private static int users;
    protected Application app;
    protected WorkManagerImpl workManager;
    protected String user;

    @Before
    public void startHost() throws Exception {
        if (backend == null) backend = OfferwallBackend.start();
        System.setProperty("torsalio.api.url", backend.url());
        app = RuntimeEnvironment.getApplication();
        // The counter only grows, so the third test in a run uses "user-3" and the backend keys it
        // as APP_ID + "/user-3".
        user = "user-" + ++users;
        // Lottie loads animations on the calling thread, so no background executor has to be
        // drained.
        LottieTask.EXECUTOR = Runnable::run;
        // The offerwall's loading animations repeat until the page finishes: frames run only as the clock is moved.
        ShadowChoreographer.setPaused(true);
        // SynchronousExecutor runs work as soon as it is enqueued, so work finishes within the
        // test's own control.
        Configuration cfg = new Configuration.Builder()
                .setExecutor(new SynchronousExecutor()).setTaskExecutor(new SynchronousExecutor()).build();
        workManager = new WorkManagerImpl(app, cfg, new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true);
        // Makes WorkManager.getInstance return this instance, so SDK code enqueues into it rather
        // than a default one.
        WorkManagerImpl.setDelegate(workManager);
    }

    @After
    public void stopHost() throws Exception {
        resetSdk();
        workManager.getWorkDatabase().close();
    }

    /** As after a process restart: TorsaLio's static state is gone, preferences stay. */
    protected static void resetSdk() throws Exception {
        // The scheduler is stopped first so the reward poller cannot run against fields that are
        // being cleared.
        ScheduledExecutorService scheduler = (ScheduledExecutorService) field("scheduler").get(null);
        if (scheduler != null) scheduler.shutdownNow();
        // These names have to match TorsaLio's private static fields; a renamed field fails here
        // with NoSuchFieldException.
        for (String name : new String[]{"config", "offerwallResponse", "scheduler", "rewardCheckTask", "authToken", "rewardListener"}) {
            field(name).set(null, null);
        }
        for (String name : new String[]{"isInitialized", "isInitializing", "isSchedulerRunning", "isRegistered"}) {
            field(name).set(null, false);
        }
    }

    private static Field field(String name) throws Exception {
        Field field = TorsaLio.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected Config config(String appId) {
        return new Config.Builder(app).setAppID(appId).setSecretKey(OfferwallBackend.SECRET).setUserID(user).build();
    }

    /** TorsaLio.init as a host app calls it: "ok", or the message onFailed got. */
    protected String init(Config config, RewardListener rewards) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        OnInitResultListener listener = new OnInitResultListener() {
            @Override
            public void onSuccess() {
                result.complete("ok");
            }

            @Override
            public void onFailed(String message) {
                result.complete(message);
            }
        };
        // A null listener picks the two-argument init, so reward polling is exercised only by
        // tests that pass one.
        if (rewards == null) TorsaLio.init(config, listener);
        else TorsaLio.init(config, listener, rewards);
        // Throws TimeoutException if neither callback fires within 20 seconds.
        String outcome = result.get(20, TimeUnit.SECONDS);
        // On success it also waits for the offerwall data, so a test can read getOfferwallData()
        // right after init returns.
        if (outcome.equals("ok")) waitFor(() -> TorsaLio.getOfferwallData() != null);
        return outcome;
    }

    /** Moves the main looper's clock on by 50 ms, running what falls due (frames included). */
    protected static void runMainLooper() {
        // With Choreographer paused in startHost, animation frames advance only through this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 50 ms looper time plus 50 ms real sleep, about 15 seconds real; the
        // sleep lets HTTP threads finish, and the final assert fails with "timed out".
        for (int i = 0; i < 300; i++) {
            runMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected WorkInfo finishedWork(String tag) throws Exception {
        // A one-element array lets the lambda hand the latest WorkInfo back out.
        WorkInfo[] info = new WorkInfo[1];
        waitFor(() -> {
            try {
                List<WorkInfo> infos = workManager.getWorkInfosByTag(tag).get();
                info[0] = infos.isEmpty() ? null : infos.get(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Finished covers SUCCEEDED, FAILED and CANCELLED, so callers still have to check
            // which state it ended in.
            return info[0] != null && info[0].getState().isFinished();
        });
        return info[0];
    }

    /** Follows the user's offer link, as the redirecting overlay does. */
    protected String click(String query) throws Exception {
        // offerUrl already carries "?token=", so the query is joined with "&", e.g.
        // "...click?token=t&type=1".
        return TrackingLinkParser.resolveRedirectUrl(TorsaLio.getOfferwallData().offerUrl + "&" + query);
    }

    protected OfferwallBackend.Click clickOf(String packageName) {
        OfferwallBackend.Click found = null;
        for (OfferwallBackend.Click click : backend.clicks()) {
            // Matches the click's user key and the package in offer[1]; the last match wins and
            // null means none.
            if (click.user.equals(OfferwallBackend.APP_ID + "/" + user) && click.offer[1].equals(packageName)) found = click;
        }
        return found;
    }

    protected int events(String type) {
        return backend.eventCount(OfferwallBackend.APP_ID + "/" + user, type);
    }

    protected int requests(String request) {
        return backend.requests(OfferwallBackend.APP_ID + "/" + user, request);
    }

    /**
     * The chosen firstInstallTime is what the SDK later reads, so tests can predict the reported
     * install time.
     */
    protected void installOnDevice(String packageName, long firstInstallTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = firstInstallTime;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
