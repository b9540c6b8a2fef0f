/*
 * Stores string values under string keys in the key-value table through DatabaseHelper: it reads a
 * value back, overwrites it on a repeated put and deletes it by key.
 */
package com.zalritra.play.core.local.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalritra.play.global.LogUtil;

public class EntityKeyValueAccessor {

    private static final String TAG = "EntityKeyValueAccessor";
    private DatabaseHelper mDatabaseHelper;

    public EntityKeyValueAccessor(DatabaseHelper databaseHelper) {
        mDatabaseHelper = databaseHelper;
    }

    /**
     * Upserts by first selecting rows with the key. If any row exists, every row with that key
     * gets the new value; otherwise one row is inserted.
     */
    public void put(String key,String value){
        Cursor cursor = mDatabaseHelper.select(DatabaseConstants.KeyValueTableName, null, DatabaseConstants.KeyValueTableColumn_Key+"=? ", new String[]{key}, null, null, null);
        boolean isExist = false;
        ContentValues contentValues = new ContentValues();
        contentValues.put(DatabaseConstants.KeyValueTableColumn_Key,key);
        contentValues.put(DatabaseConstants.KeyValueTableColumn_Value,value);
        while (cursor.moveToNext()) {
            isExist = true;
        }
        cursor.close();

        if (isExist) {
            LogUtil.i(TAG,"record exist, update");
            mDatabaseHelper.update(DatabaseConstants.KeyValueTableName,contentValues,DatabaseConstants.KeyValueTableColumn_Key+"=? ",new String[]{key});
        } else {
            LogUtil.i(TAG,"record no exist, insert");
            mDatabaseHelper.insert(DatabaseConstants.KeyValueTableName,contentValues);
        }
    }

    /**
     * Returns the value of the first matching row, or null when no row has the key or the stored
     * value is null.
     */
    public String get(String key){
        Cursor cursor = mDatabaseHelper.select(DatabaseConstants.KeyValueTableName, null, "key=?", new String[]{key}, null, null, null);
        String value = null;
        if (cursor.moveToNext()) {
            value = cursor.getString(cursor.getColumnIndex(DatabaseConstants.KeyValueTableColumn_Value));
        }
        cursor.close();
        return value;
    }

    public void removeWithKey(String key){
        // Deletes every row with this key; an absent key deletes nothing.
        mDatabaseHelper.delete(DatabaseConstants.KeyValueTableName,DatabaseConstants.KeyValueTableColumn_Key+"=?",new String[]{new String(key)});
    }
}
