package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.data.StringDecoder;

public class LocationDatabaseHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = StringDecoder.decode("");

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = StringDecoder.decode("");

    private static final String CREATE_TABLE_SQL = StringDecoder.decode("");

    private static final String CREATE_INDEX_SQL = StringDecoder.decode("");

    LocationDatabaseHelper(Context context) {
        super(context, StringDecoder.decode(""), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(StringDecoder.decode(""));
        Log.d(getClass().getName(), StringDecoder.decode(""));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
