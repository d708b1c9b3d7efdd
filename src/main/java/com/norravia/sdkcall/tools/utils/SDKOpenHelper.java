package com.norravia.sdkcall.tools.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Creates the pending-order table that DBUtils reads and writes. */
public class SDKOpenHelper extends SQLiteOpenHelper {
    public static int Version = 1;

    public SDKOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE norravia_purchase (id INTEGER PRIMARY KEY AUTOINCREMENT, skuId TEXT, "
                + "extraData TEXT, orderId TEXT, accessToken TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
