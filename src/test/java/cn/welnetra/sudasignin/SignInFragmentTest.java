/*
 * Robolectric tests of the sign-in screen in MainActivity. Each test scripts server replies by
 * path, logs in a fixed student number and boots the activity, then waits until the current-course
 * reply enables the start button. hold then plays the beacon tone and presses the button. Results
 * are read back from toasts, the latest dialog, the recorded requests in the order they were sent,
 * and rows in sign_in_history. Several tests switch to the courses tab while a request is in
 * flight, to check how late replies are handled.
 */
package cn.welnetra.sudasignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import cn.welnetra.sudasignin.activities.MainActivity;
import cn.welnetra.sudasignin.db.DbBus;
import cn.welnetra.sudasignin.models.AccountModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInFragmentTest extends AppTestBase {
    /**
     * Current-course reply with code 0. pressWithoutConstIdLeavesLaterPressesWorking swaps 5015
     * for 0 by text replacement, so 5015 must appear only once here.
     */
    private static final String COURSE = "{\"code\":0,\"course\":{\"constId\":5015,\"id\":5,\"name\":\"移动应用开发\","
            + "\"shortName\":\"移动开发\",\"section\":\"1-2节\",\"classroomName\":\"理工楼501\","
            + "\"weekName\":\"星期五\",\"currentWeek\":\"第15周\"}}";
    private MainActivity main;

    @Test
    public void currentCourseFillsScreenAndEnablesButton() throws Exception {
        // open returns only after the reply has enabled the start button, so the fields are
        // already filled.
        open(COURSE);
        assertEquals("移动应用开发", text(R.id.sign_name));
        assertEquals("第15周", text(R.id.sign_current_week));
        // The constId from the reply is kept in the saved account, and the sign-in request later
        // sends it.
        assertEquals(5015, AccountModel.get().load().constId);
    }

    @Test
    public void failedCurrentCourseCallToasts() throws Exception {
        // The current-course call fails before boot, so the button must stay disabled and the
        // failure shows only as a toast.
        disconnect("currentcourse");
        logIn("1527405001");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForToast();
        assertEquals("获取当前课时数据失败", ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.sign_in_btn_start).isEnabled());
    }

    @Test
    public void heardBeaconSignsInAndDialogOpensCourseHistory() throws Exception {
        respond("signin", "{\"code\":0}");
        open(COURSE);
        hold();
        waitForDialog();
        // Exactly one history row is written, with status 1 for an accepted sign-in.
        assertEquals(1, statuses().size());
        assertEquals(1, (int) statuses().get(0));
        // The first recorded request is the course fetch made at boot, and the second is the
        // sign-in, whose body carries only the stored constId.
        assertEquals("GET /currentcourse HTTP/1.1", takeRequest().getRequestLine());
        assertEquals("{\"constId\":5015}", takeRequest().getBody().readUtf8());

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's history button must open course history for course id 5 with the reply's
        // short name, weekday, section and classroom, and must close the dialog.
        dialog.findViewById(R.id.dialog_search_sign_his).performClick();
        assertOpensCourseHistory(shadowOf(main).getNextStartedActivity(), 5, "移动开发", "星期五", "1-2节", "理工楼501");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void refusalShowsServerMessageAndRecordsFailure() throws Exception {
        // A nonzero code is a refusal: its message is toasted and the row gets status 2.
        respond("signin", "{\"code\":1,\"message\":\"本周已签到\"}");
        signInExpectingToast("本周已签到");
        assertEquals(2, (int) statuses().get(0));
    }

    @Test
    public void serverErrorShowsCanNotSignAndRecordsFailure() throws Exception {
        // An HTTP 500 toasts the generic can-not-sign text but still records status 2, the same as
        // a refusal.
        responses.put(URL + "signin", new MockResponse().setStatus("HTTP/1.1 500 Internal Server Error"));
        signInExpectingToast(RuntimeEnvironment.getApplication().getString(R.string.can_not_sign));
        assertEquals(2, (int) statuses().get(0));
    }

    @Test
    public void networkFailureToastsAndRecordsNothing() throws Exception {
        // When the connection drops, no answer is known, so no row is written.
        disconnect("signin");
        signInExpectingToast(RuntimeEnvironment.getApplication().getString(R.string.failed_sign_in_and_retry_plz));
        assertTrue(statuses().isEmpty());
    }

    @Test
    public void pressWithoutConstIdLeavesLaterPressesWorking() throws Exception {
        respond("signin", "{\"code\":0}");
        // A reply with constId 0 still enables the button, so the first press happens while 0 is
        // stored.
        ActivityController<MainActivity> controller = open(COURSE.replace("5015", "0"));
        hold();
        // Pausing and resuming starts another course fetch. The 1 s header delay keeps it pending
        // until the wait below sees the stored constId change from 0 to 5015.
        responses.put(URL + "currentcourse", new MockResponse().setBody(COURSE).setHeadersDelay(1, TimeUnit.SECONDS));
        controller.pause().resume();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountModel.get().load().constId == 5015;
            }
        });
        // A second press after the refetch must still reach the success dialog.
        hold();
        waitForDialog();
    }

    @Test
    public void failuresAfterLeavingShowNothing() throws Exception {
        // Each reply fails 500 ms after its request, which leaves time to switch tabs while it is
        // in flight.
        responses.put(URL + "signin", failingLater());
        open(COURSE);
        hold();
        leaveOnceSent("/signin");
        responses.put(URL + "currentcourse", failingLater());
        // Going back to the sign-in tab starts a new course fetch, which is then abandoned the
        // same way.
        main.findViewById(R.id.main_tab_signin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        leaveOnceSent("/currentcourse");
        // 1500 ms covers both 500 ms delays. Idling afterwards runs whatever callbacks they
        // posted, and none of them may toast.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusalAfterLeavingIsStillRecorded() throws Exception {
        responses.put(URL + "signin", new MockResponse().setBody("{\"code\":1,\"message\":\"本周已签到\"}")
                .setHeadersDelay(500, TimeUnit.MILLISECONDS));
        open(COURSE);
        hold();
        // The refusal arrives after the screen is left. Its history row must still appear with
        // status 2, even though no toast shows.
        leaveOnceSent("/signin");
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return statuses().size() == 1;
            }
        });
        assertEquals(2, (int) statuses().get(0));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Headers come after 500 ms, then the socket drops during the body, so the client sees the
     * failure only after that delay.
     */
    private static MockResponse failingLater() {
        return new MockResponse().setBody("{}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                .setHeadersDelay(500, TimeUnit.MILLISECONDS);
    }

    /**
     * Once the request for the path has reached the server, and before its reply, goes to the
     * courses screen.
     */
    private void leaveOnceSent(String path) throws Exception {
        RecordedRequest request = null;
        // Polls up to 500 times, waiting 10 ms each (about 5 s plus idling). Recorded requests for
        // other paths are discarded until one for the given path arrives.
        for (int i = 0; i < 500 && (request == null || !path.equals(request.getPath())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = server.takeRequest(10, TimeUnit.MILLISECONDS);
        }
        // The loop ends either on a match or at the limit, and this checks that it was a match.
        assertEquals(path, request.getPath());
        // Switching tabs now, before the delayed reply, makes that reply land while the sign-in
        // screen is not shown.
        main.findViewById(R.id.main_tab_course).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shared by the refusal and failure tests: a press must end in the given toast and never in a
     * dialog.
     */
    private void signInExpectingToast(String toast) throws Exception {
        open(COURSE);
        hold();
        waitForToast();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }

    /**
     * Returns the controller so that a test can pause and resume the activity later.
     */
    private ActivityController<MainActivity> open(String course) throws Exception {
        respond("currentcourse", course);
        logIn("1527405001");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.sign_in_btn_start).isEnabled();
            }
        });
        return controller;
    }

    /**
     * Presses the sign-in button while the microphone hears the beacon, a second after boot so
     * that the button's 1 s debounce lets the press through.
     */
    private void hold() {
        // The tone starts before the press, so the microphone is already hearing the beacon when
        // the button goes down.
        feedTone(HlbUnlock.BEACON_FREQUENCY, 3000);
        // Advances the main looper clock by 1 s to clear the debounce counted from boot.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Button button = main.findViewById(R.id.sign_in_btn_start);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, which holds the button down; the assertion checks that the
        // button consumed the touch.
        assertTrue(button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0)));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void waitForDialog() throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
    }

    private static List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<>();
        // Returns the statuses of the test student's history rows in query order; an empty list
        // means nothing was recorded.
        Cursor cursor = DbBus.getDb().query("SELECT sign_status FROM sign_in_history WHERE student_no = ?", "1527405001");
        while (cursor.moveToNext()) {
            statuses.add(cursor.getInt(0));
        }
        cursor.close();
        return statuses;
    }
}
