/*
 * The host app's part, run as `mvn test -Dtest=Example` (Android is Robolectric here): starts the
 * offerwall backend stand-in, points the SDK at it, initialises the SDK and opens the offerwall.
 */
import android.app.Application;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import io.torsalio.sdk.playtime.Config;
import io.torsalio.sdk.playtime.TorsaLio;
import io.torsalio.sdk.playtime.listener.OnInitResultListener;
import io.torsalio.stub.OfferwallBackend;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        OfferwallBackend backend = OfferwallBackend.start();
        // HttpClient reads this property on every request, so it has to be set before
        // TorsaLio.init sends its first call; the backend's URL exists only after start() above.
        System.setProperty("torsalio.api.url", backend.url());
        Application app = RuntimeEnvironment.getApplication();
        // Init enqueues background work through WorkManager, so an instance has to exist before
        // TorsaLio.init runs.
        WorkManager.initialize(app, new Configuration.Builder().build());

        Config config = new Config.Builder(app)
                .setAppID(OfferwallBackend.APP_ID)
                .setSecretKey(OfferwallBackend.SECRET)
                .setUserID("example-user")
                .build();
        // Counted down on success and on failure alike, so the await below ends as soon as init
        // reports either way.
        CountDownLatch done = new CountDownLatch(1);
        TorsaLio.init(config, new OnInitResultListener() {
            @Override
            public void onSuccess() {
                System.out.println("TorsaLio init: success");
                done.countDown();
            }

            @Override
            public void onFailed(String message) {
                System.out.println("TorsaLio init failed: " + message);
                done.countDown();
            }
        }, reward -> System.out.println("Reward: " + reward.getUsdReward() + " USD = " + reward.getReward()));
        // The wait returns after 30 seconds even when init never answered; show() below then
        // throws IllegalStateException, as it does for an SDK that is not initialised.
        done.await(30, TimeUnit.SECONDS);

        TorsaLio.show();
        // Robolectric records the launch instead of running it; on a first run no agreement is
        // stored, so this is the agreement screen.
        Intent opened = shadowOf(app).getNextStartedActivity();
        System.out.println("Opened screen: " + opened.getComponent().getShortClassName());
        backend.stop();
    }
}
