package com.dralatec.store.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One table of key/value text pairs, and the keys the library keeps in it.
 */
public class KeyValDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "store.kv.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "kv";
    private static final String COL_KEY = "key";
    private static final String COL_VAL = "val";

    public KeyValDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + COL_KEY + " TEXT PRIMARY KEY, " + COL_VAL + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized String getKeyVal(String key) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{COL_VAL}, COL_KEY + " = ?",
                new String[]{key}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public synchronized void setKeyVal(String key, String val) {
        ContentValues values = new ContentValues();
        values.put(COL_KEY, key);
        values.put(COL_VAL, val);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteKeyVal(String key) {
        getWritableDatabase().delete(TABLE, COL_KEY + " = ?", new String[]{key});
    }

    /** Keys */

    public static String keyMetaStoreInfo() {
        return "meta.storeinfo";
    }

    public static String keyGoodBalance(String itemId) {
        return "good." + itemId + ".balance";
    }

    public static String keyGoodEquipped(String itemId) {
        return "good." + itemId + ".equipped";
    }

    public static String keyGoodUpgrade(String itemId) {
        return "good." + itemId + ".currentUpgrade";
    }

    public static String keyCurrencyBalance(String itemId) {
        return "currency." + itemId + ".balance";
    }
}
