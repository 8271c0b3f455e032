/*
 * Runs HlbUnlock on a plain activity against Robolectric's audio source and counts the handler's
 * calls. A 19000 Hz tone must succeed once and leave the press on until stop; with no tone fed or
 * with a 1000 Hz tone start must succeed and give only failures; without the record permission
 * start must return false.
 */
package cn.welnetra.sudasignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import cn.welnetra.sudasignin.models.AccountModel;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HlbUnlockTest extends AppTestBase {
    /**
     * Atomic because the reading thread updates these while the test thread reads them.
     */
    private final AtomicInteger successes = new AtomicInteger();
    private final AtomicInteger failures = new AtomicInteger();
    private HlbUnlock hlbUnlock;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        hlbUnlock = new HlbUnlock(activity, new HlbUnlock.SuccessHandler() {
            @Override
            public void onSuccess(AccountModel.AccountPOJO account) {
                successes.incrementAndGet();
            }

            @Override
            public void onFailed() {
                failures.incrementAndGet();
            }
        });
    }

    @Test
    public void beaconToneSucceedsOnceWhilePressed() throws Exception {
        feedTone(HlbUnlock.BEACON_FREQUENCY, 3000);
        assertTrue(hlbUnlock.start());
        waitFor(successes);
        // Leaves the reader time to call the handler again had it kept reading after the success.
        Thread.sleep(100);
        assertEquals(1, successes.get());
        assertEquals(0, failures.get());
        // A success ends the reading but leaves press set until stop.
        assertTrue(hlbUnlock.getPress());
        hlbUnlock.stop();
        assertFalse(hlbUnlock.getPress());
    }

    @Test
    public void silenceAndOtherTonesFail() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(hlbUnlock.start());
        waitFor(failures);
        hlbUnlock.stop();
        // A loud tone far from the beacon puts little power at 19000 Hz, so it stays under the
        // tenth-of-a-pure-tone bar.
        feedTone(1000, 30000);
        // Reset so the next wait counts only failures from the new recording.
        failures.set(0);
        assertTrue(hlbUnlock.start());
        waitFor(failures);
        hlbUnlock.stop();
        assertEquals(0, successes.get());
    }

    @Test
    public void startWithoutPermissionFails() {
        // No permission is granted in this test, so start asks for it and returns false.
        assertFalse(hlbUnlock.start());
        assertFalse(hlbUnlock.getPress());
    }

    private static void waitFor(final AtomicInteger count) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count.get() > 0;
            }
        });
    }
}
