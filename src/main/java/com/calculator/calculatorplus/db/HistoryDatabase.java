/*
 * Keeps the calculation history in a single SQLite table and hands it out as ResultEntry objects.
 * Every public method opens the database, does its work and closes the helper, so no connection
 * stays open between calls. Row order follows the _id primary key, which SQLite assigns in insert
 * order, and that is how list order survives a save and a reload.
 */
package com.calculator.calculatorplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The saved history, one row per line in the order the lines were computed. MainActivity rewrites
 * it from HistoryStore at every stop (clear, then saveAll); HistoryStore reads it back once.
 */
public class HistoryDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "history";
    /**
     * Used by position: getAllEntries reads cursor columns 0 to 3 in this order, so reordering or
     * inserting names here shifts what each getter gets.
     */
    private static final String[] COLUMNS = {"expression", "result", "time", "type"};

    public HistoryDatabase(Context context) {
        super(context.getApplicationContext(), "history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, expression TEXT,"
                + " result TEXT, time INTEGER, type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every saved line, oldest first, in a list the caller may change.
     */
    public ArrayList<ResultEntry> getAllEntries() {
        ArrayList<ResultEntry> entries = new ArrayList<>();
        // Ordering by _id gives insert order, which saveAll makes the same as list order; an empty
        // table gives an empty list.
        Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // The id argument is passed as 0 because ResultEntry does not keep it.
                entries.add(new ResultEntry(cursor.getString(0), cursor.getString(1), 0,
                        cursor.getLong(2), cursor.getInt(3)));
            }
        } finally {
            cursor.close();
            // Closing in finally releases the database even when reading a row throws.
            close();
        }
        return entries;
    }

    public void clear() {
        // Removes every row; new rows then number again from the start, still in insert order.
        getWritableDatabase().delete(TABLE, null, null);
        close();
    }

    /**
     * Appends the lines in list order, all or none.
     */
    public void saveAll(ArrayList<ResultEntry> entries) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // One ContentValues is reused for all rows; each of the four columns is overwritten
            // per entry, so no value carries over from the previous row.
            ContentValues values = new ContentValues();
            for (ResultEntry entry : entries) {
                values.put(COLUMNS[0], entry.getExpression());
                values.put(COLUMNS[1], entry.getResult());
                values.put(COLUMNS[2], entry.getTime());
                values.put(COLUMNS[3], entry.getType());
                db.insert(TABLE, null, values);
            }
            // endTransaction commits only after this mark, so an exception partway through the
            // list rolls back every row inserted before it.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            close();
        }
    }
}
