/*
 * Opens the app's SQLite database through one process-wide SQLiteOpenHelper. Schema work is driven
 * by the DATABASE_TABLES array. onCreate runs every table's create SQL, while upgrade and
 * downgrade walk one version at a time, using the lower version number of each step as the array
 * index.
 */
package cn.welnetra.sudasignin.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.welnetra.sudasignin.db.models.SignInHistory;

public class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "suda_sign_in.db";
    private static final int DB_VERSION = 1;
    private static final DbTable[] DATABASE_TABLES = new DbTable[] {
            new SignInHistory.TABLE()
    };

    private static final String TAG = "DbHelper";

    private static DbHelper instance = null;
    /**
     * Synchronized so only one helper is ever built, and it keeps the application context so no
     * activity is held by the static field.
     */
    static synchronized DbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Creating database");
        for (DbTable t : DATABASE_TABLES) {
            Log.i(TAG, "ExecSQL create table:" + t.getClass().getName());
            db.execSQL(t.getCreateSql());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.i(TAG, "Upgrading schema from " + oldVersion + " to " + newVersion);
        // Each step from version i to i+1 runs every query returned by
        // DATABASE_TABLES[i].getUpgrade(), in order.
        for (int i=oldVersion; i < newVersion; ++i) {
            Log.i(TAG, "Upgrading from " + i + " to " + (i+1));
            String[] queries = DATABASE_TABLES[i].getUpgrade();
            for (String query: queries) {
                db.execSQL(query);
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Downgrading schema from " + oldVersion + " to " + newVersion);
        // Each step from version i down to i-1 drops the table at index i-1, the one that the
        // upgrade from i-1 to i added.
        for (int i=oldVersion; i > newVersion; i--) {
            Log.i(TAG, "Downgrading from " + i + " to " + (i-1));
            db.execSQL(DATABASE_TABLES[i-1].getDropSql());
        }
    }
}
