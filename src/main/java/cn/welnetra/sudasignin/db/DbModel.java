/*
 * Contract for records that load from a Cursor and save as ContentValues.
 */
package cn.welnetra.sudasignin.db;

import android.content.ContentValues;
import android.database.Cursor;

public interface DbModel {
    void setValuesFromCursor(Cursor cursor);
    ContentValues toContentValues();
    void setId(long id);
}
