/*
 * One sign-in record for the sign_in_history table, holding a status code, a millisecond timestamp
 * and a student number. The nested TABLE class gives DbHelper the column names and SQL. The
 * DbModel methods move the record to and from rows, and setId lets the caller store a row id on
 * the object.
 */
package cn.welnetra.sudasignin.db.models;

import android.content.ContentValues;
import android.database.Cursor;

import cn.welnetra.sudasignin.db.Db;
import cn.welnetra.sudasignin.db.DbModel;
import cn.welnetra.sudasignin.db.DbTable;
import cn.welnetra.sudasignin.models.AccountModel;

public final class SignInHistory implements DbModel {
    public static class TABLE implements DbTable {
        public static final String NAME = "sign_in_history";

        public static final String COL_ID = "_id";
        public static final String COL_SIGN_STATUS = "sign_status";
        public static final String COL_TIME_STAMP = "time_stamp";
        public static final String COL_STUDENT_NO = "student_no";

        /**
         * Values stored in COL_SIGN_STATUS; a new record starts at SIGN_DEFAULT.
         */
        public static final int SIGN_DEFAULT = 0;
        public static final int SIGN_OK = 1;
        public static final int SIGN_FAILED = 2;

        @Override
        public String getCreateSql() {
            return new StringBuilder()
                    .append("CREATE TABLE ").append(NAME).append(" (")
                    .append(COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append(COL_SIGN_STATUS).append(" INTEGER,")
                    .append(COL_TIME_STAMP).append(" INTEGER,")
                    .append(COL_STUDENT_NO).append(" TEXT")
                    .append(");")
                    .toString();
        }

        @Override
        public String getDropSql() {
            return "DROP TABLE IF EXISTS " + NAME + ";";
        }

        @Override
        public String[] getUpgrade() {
            // The upgrade step only creates the table, so it expects the table not to exist yet.
            return new String[]{
                    getCreateSql()
            };
        }
    }

    /**
     * -1 marks a record without a row id; toContentValues omits the id until it is positive, so
     * AUTOINCREMENT assigns one on insert.
     */
    private long id = -1;
    public int status = TABLE.SIGN_DEFAULT;
    /**
     * Taken when the object is constructed, so a record built now and saved later keeps that time
     * unless it is loaded from a cursor.
     */
    public long timeStamp = System.currentTimeMillis();
    public String sNo;

    @Override
    public void setValuesFromCursor(Cursor cursor) {
        id = Db.getLong(cursor, TABLE.COL_ID);
        status = Db.getInt(cursor, TABLE.COL_SIGN_STATUS);
        timeStamp = Db.getLong(cursor, TABLE.COL_TIME_STAMP);
        sNo = Db.getString(cursor, TABLE.COL_STUDENT_NO);
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues out = new ContentValues();
        if (id > 0) {
            out.put(TABLE.COL_ID, id);
        }
        out.put(TABLE.COL_SIGN_STATUS, status);
        out.put(TABLE.COL_TIME_STAMP, timeStamp);
        // a logged-in account's student number overrides the stored one
        final AccountModel.AccountPOJO accountPOJO = AccountModel.get().load();
        // This also overwrites the sNo field on this object, not just the outgoing values; when
        // not logged in, whatever sNo already holds is written, which may be null.
        if (accountPOJO.isLogin()) {
            sNo = accountPOJO.sno;
        }
        out.put(TABLE.COL_STUDENT_NO, sNo);
        return out;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
