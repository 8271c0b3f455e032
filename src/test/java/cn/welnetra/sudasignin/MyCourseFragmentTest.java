/*
 * Drives the my-courses tab against queued studentcourses replies: rows come from the course list
 * and a tap opens SignHistoryActivity with that course's fields; after the fragment's view is
 * rebuilt, the old course still shows until a slow empty reply clears it; with no network a dialog
 * is shown on the sign-in tab and a new one on the course tab.
 */
package cn.welnetra.sudasignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.welnetra.sudasignin.activities.MainActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MyCourseFragmentTest extends AppTestBase {

    @Test
    public void coursesFillRowsAndTapOpensCourseHistory() throws Exception {
        // Two courses, so the list must reach two rows before checks run.
        respond("studentcourses", "{\"code\":0,\"courses\":["
                + "{\"id\":1,\"shortName\":\"高数\",\"weekName\":\"星期一\",\"section\":\"1-2节\",\"classroomName\":\"101\"},"
                + "{\"id\":2,\"shortName\":\"英语\",\"weekName\":\"星期二\",\"section\":\"3-4节\",\"classroomName\":\"202\"}]}");
        logIn("1527405001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_course).performClick();
        RecyclerView list = showList(main, R.id.my_courser_recyclerview, 2);
        assertEquals("英语", ((TextView) list.getChildAt(1).findViewById(R.id.item_course_name)).getText().toString());

        // Tapping the row at index 1 must open the history of the course with id 2 and its four
        // text fields.
        list.getChildAt(1).performClick();
        assertOpensCourseHistory(shadowOf(main).getNextStartedActivity(), 2, "英语", "星期二", "3-4节", "202");
    }

    @Test
    public void emptyReplyOnRecreatedViewClearsShownCourses() throws Exception {
        // A course with only id and shortName is enough to make one row.
        respond("studentcourses", "{\"code\":0,\"courses\":[{\"id\":1,\"shortName\":\"高数\"}]}");
        logIn("1527405001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_course).performClick();
        showList(main, R.id.my_courser_recyclerview, 1);

        // The next reply is empty and held back for a second, so the rebuilt view can be checked
        // before it lands.
        responses.put(URL + "studentcourses", new MockResponse().setBody("{\"code\":0,\"courses\":[]}")
                .setHeadersDelay(1, TimeUnit.SECONDS));
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment fragment = fragments.findFragmentById(R.id.main_container);
        // Detaching and attaching tears down and rebuilds the same fragment's view without a new
        // fragment instance, and commitNow runs both at once.
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
        // The rebuilt view must first show the one course kept from the earlier reply.
        final RecyclerView list = showList(main, R.id.my_courser_recyclerview, 1);
        // The delayed empty reply must then leave the list with no rows.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 0;
            }
        });
    }

    @Test
    public void noNetworkDialogsShowAndClose() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetWorkUtils report no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        logIn("1527405001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sign-in tab shown at setup must already have a dialog up.
        Dialog signInDialog = closeLatestDialog();
        main.findViewById(R.id.main_tab_course).performClick();
        // Runs the replace so the course tab is created and shows its own dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // A different dialog object shows the course tab opened a new one rather than reusing the
        // first.
        assertNotSame(signInDialog, closeLatestDialog());
    }

    /**
     * Expects a showing dialog and closes it with its dialog_search_sign_his button.
     */
    private static Dialog closeLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_search_sign_his).performClick();
        assertFalse(dialog.isShowing());
        return dialog;
    }
}
