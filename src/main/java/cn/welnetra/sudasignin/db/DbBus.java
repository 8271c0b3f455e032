/*
 * Holds the process-wide SqlBrite database over DbHelper, set up once by the Application, and the
 * mapper that turns a sign_in_history row into a SignInHistory.
 */
package cn.welnetra.sudasignin.db;

import android.content.Context;
import android.database.Cursor;

import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import cn.welnetra.sudasignin.db.models.SignInHistory;

import rx.functions.Func1;
import rx.schedulers.Schedulers;

public final class DbBus {
    public static final Func1<Cursor, SignInHistory> SIGN_MAPPER = new Func1<Cursor, SignInHistory>() {
        @Override
        public SignInHistory call(Cursor cursor) {
            SignInHistory history = new SignInHistory();
            history.setValuesFromCursor(cursor);
            return history;
        }
    };

    private static BriteDatabase db;

    private DbBus() {
    }

    public static synchronized void init(Context context) {
        if (db == null) {
            db = SqlBrite.create().wrapDatabaseHelper(DbHelper.getInstance(context), Schedulers.io());
        }
    }

    public static BriteDatabase getDb() {
        return db;
    }
}
