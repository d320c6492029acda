package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocationDatabaseHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = StringDecoder.O("");

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = StringDecoder.O("");

    private static final String CREATE_TABLE_SQL = StringDecoder.O("");

    private static final String CREATE_INDEX_SQL = StringDecoder.O("");

    LocationDatabaseHelper(Context context) {
        super(context, StringDecoder.O(""), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(StringDecoder.O(""));
        Log.d(getClass().getName(), StringDecoder.O(""));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
