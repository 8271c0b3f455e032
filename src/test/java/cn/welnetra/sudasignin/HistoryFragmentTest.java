/*
 * Fills the local sign-in history table with rows for two students, logs one of them in and checks
 * that the history tab lists only that student's rows, newest timestamp first, and that a later
 * insert shows up without reopening the tab.
 */
package cn.welnetra.sudasignin;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.welnetra.sudasignin.activities.MainActivity;
import cn.welnetra.sudasignin.db.DbBus;
import cn.welnetra.sudasignin.db.models.SignInHistory;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HistoryFragmentTest extends AppTestBase {

    @Test
    public void showsOwnRowsNewestFirstAndFollowsInserts() throws Exception {
        // Timestamps 1000, 2000 and 3000; the third row belongs to another student, so two rows
        // are expected.
        insert("1527405001", SignInHistory.TABLE.SIGN_OK, 1000L);
        insert("1527405001", SignInHistory.TABLE.SIGN_FAILED, 2000L);
        insert("1527405099", SignInHistory.TABLE.SIGN_OK, 3000L);
        logIn("1527405001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_history).performClick();
        RecyclerView list = showList(main, R.id.history_list, 2);
        // Row 0 is the failed sign-in at 2000 and row 1 the successful one at 1000, newest first.
        assertEquals("失败", status(list, 0));
        assertEquals("成功", status(list, 1));
        assertEquals("1527405001", ((TextView) list.getChildAt(1).findViewById(R.id.student_name)).getText().toString());

        // Inserted through the same BriteDatabase, so the list is expected to follow the change
        // while the tab stays open.
        insert("1527405001", SignInHistory.TABLE.SIGN_OK, 4000L);
        list = showList(main, R.id.history_list, 3);
        assertEquals("成功", status(list, 0));
    }

    /**
     * Only student number, status and timestamp are set on the row.
     */
    private static void insert(String sno, int status, long timeStamp) {
        ContentValues values = new ContentValues();
        values.put(SignInHistory.TABLE.COL_STUDENT_NO, sno);
        values.put(SignInHistory.TABLE.COL_SIGN_STATUS, status);
        values.put(SignInHistory.TABLE.COL_TIME_STAMP, timeStamp);
        DbBus.getDb().insert(SignInHistory.TABLE.NAME, values);
    }

    private static String status(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.status)).getText().toString();
    }
}
