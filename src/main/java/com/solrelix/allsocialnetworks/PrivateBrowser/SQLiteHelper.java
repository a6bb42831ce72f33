/*
 * Stores the private browser's bookmarks and visited addresses in two tables, one URL per row with
 * an autoincrement ID. The public methods fill these tables through one shared insert helper and
 * read them through one shared read helper. Rows come back in ID order, which is the order they
 * were inserted. getCount is the only lookup by value, and callers can use it to find an address
 * that is already stored.
 */
package com.solrelix.allsocialnetworks.PrivateBrowser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The private browser's bookmarks and history, one address a row.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "PrivateBrowser.db";
    /**
     * onUpgrade does nothing, so raising this version would keep both tables exactly as they are.
     */
    private static final int DATABASE_VERSION = 1;

    public SQLiteHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        db.execSQL("CREATE TABLE BOOKMARKS (ID INTEGER PRIMARY KEY AUTOINCREMENT, URL_BOOKMARK TEXT)");
        db.execSQL("CREATE TABLE HISTORY (ID INTEGER PRIMARY KEY AUTOINCREMENT, URL_HISTORY TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){}

    // Rows of the table whose column holds exactly the value.
    public long getCount(String table, String column, String value){
        // Only the value is passed as a bound argument; the table and column go into the SQL as
        // given. For example, getCount("HISTORY", "URL_HISTORY", url) returns 1 after that url has
        // been inserted once.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), table, column + " = ?", new String[]{value});
    }

    public void insertBookmarkRecord(String url){
        insert("BOOKMARKS", "URL_BOOKMARK", url);
    }

    public void insertHistoryRecord(String url){
        insert("HISTORY", "URL_HISTORY", url);
    }

    public ArrayList<String> getAllBookMarksRecords(){
        return getAll("BOOKMARKS", "URL_BOOKMARK");
    }

    public ArrayList<String> getAllHistoryRecords(){
        return getAll("HISTORY", "URL_HISTORY");
    }

    public void deleteAllHistoryRecords(){
        // A null where clause deletes every row, but the autoincrement counter keeps counting up
        // from where it was.
        getWritableDatabase().delete("HISTORY", null, null);
    }

    public void deleteAllBookmarkRecord(){
        getWritableDatabase().delete("BOOKMARKS", null, null);
    }

    /**
     * Inserts without checking for duplicates, so calling this twice with one url stores two rows.
     */
    private void insert(String table, String column, String url){
        ContentValues values = new ContentValues();
        values.put(column, url);
        getWritableDatabase().insert(table, null, values);
    }

    private ArrayList<String> getAll(String table, String column){
        ArrayList<String> urls = new ArrayList<>();
        // Ordering by ID returns addresses oldest first, so two bookmarks added as example then
        // google are listed in that order.
        Cursor cursor = getReadableDatabase().query(table, new String[]{column}, null, null, null, null, "ID");
        while (cursor.moveToNext())
            urls.add(cursor.getString(0));
        cursor.close();
        return urls;
    }
}
