/*
 * Opens SignHistoryActivity with a course's extras and a queued reply for that course's history,
 * then checks that the header shows the extras, each week row shows its name with the signed mark
 * hidden when created is "0" and shown for a real time, and that the back image finishes the
 * activity.
 */
package cn.welnetra.sudasignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.welnetra.sudasignin.activities.SignHistoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SignHistoryActivityTest extends AppTestBase {

    @Test
    public void showsCourseAndWeeksAndBackFinishes() throws Exception {
        // The reply is keyed by the path built from the id extra, 3, and holds two weeks.
        respond("signhistory/3", "[{\"week\":\"第1周\",\"created\":\"0\"},"
                + "{\"week\":\"第2周\",\"created\":\"2026-09-14 08:05:00\"}]");
        logIn("1527405001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignHistoryActivity.class)
                .putExtra("id", 3).putExtra("weekName", "星期三").putExtra("section", "5-6节")
                .putExtra("classroomName", "理工楼301").putExtra("shortName", "数据结构");
        // setup runs the lifecycle to resume, so the header is filled before the first assertion.
        SignHistoryActivity activity = Robolectric.buildActivity(SignHistoryActivity.class, intent).setup().get();
        assertEquals("星期三", text(activity.findViewById(R.id.sign_history_weekname)));
        assertEquals("5-6节", text(activity.findViewById(R.id.sign_history_section)));
        assertEquals("理工楼301", text(activity.findViewById(R.id.sign_history_classroomname)));
        assertEquals("数据结构", text(activity.findViewById(R.id.sign_history_shortname)));

        RecyclerView list = showList(activity, R.id.signed_history_recyclerView, 2);
        assertEquals("第1周", text(list.getChildAt(0).findViewById(R.id.item_sign_history_day)));
        // created "0" hides the signed mark; the week with a real time shows it.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.item_sign_history_signed_iv).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.item_sign_history_signed_iv).getVisibility());

        // The back image finishes the activity rather than starting another.
        activity.findViewById(R.id.im_back).performClick();
        assertTrue(activity.isFinishing());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
