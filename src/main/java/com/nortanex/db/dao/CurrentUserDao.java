/*
 * Reads the single current_user row from michat.db. The database is created on first open by
 * running each semicolon-separated statement of R.raw.schema, and it stays at version 1 with no
 * upgrade steps.
 */
package com.nortanex.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnetra.michat.R;
import com.nortanex.db.table.CurrentUser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * 当前登录用户（表 current_user，建表语句见 res/raw/schema.sql）。
 */
public final class CurrentUserDao {
    static final String DB_NAME = "michat.db";

    private CurrentUserDao() {
    }

    /** 当前用户；没有登录用户时返回 null。 */
    public static CurrentUser query(Context context) {
        // getReadableDatabase creates the file and runs onCreate the first time it is called.
        SQLiteDatabase db = new Helper(context).getReadableDatabase();
        // LIMIT 1 has no ORDER BY, so with several rows SQLite decides which one is returned. The
        // column order fixes the indices read below.
        try (Cursor cursor = db.rawQuery("SELECT uid, loginname, nick, phone, avatar FROM current_user LIMIT 1", null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new CurrentUser(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4));
        }
    }

    private static final class Helper extends SQLiteOpenHelper {
        private final Context context;

        Helper(Context context) {
            // The application context is kept, not the caller's context.
            super(context.getApplicationContext(), DB_NAME, null, 1);
            this.context = context.getApplicationContext();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try (InputStream in = context.getResources().openRawResource(R.raw.schema)) {
                // The "\A" delimiter reads the whole resource as one token, which is then split on
                // ';'. Empty fragments, such as the one after the last ';', are skipped.
                for (String statement : new Scanner(in, "UTF-8").useDelimiter("\\A").next().split(";")) {
                    if (!statement.trim().isEmpty()) {
                        db.execSQL(statement);
                    }
                }
            } catch (IOException e) {
                // Rethrown unchecked because onCreate cannot declare IOException, so opening the
                // database fails.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
