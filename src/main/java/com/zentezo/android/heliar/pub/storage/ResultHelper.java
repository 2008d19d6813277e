/*
 * Runs generic SQLite queries and writes against one SQLiteOpenHelper and turns query rows into
 * objects of type T through an ObjectMapper supplied by the caller. Each method opens a readable
 * or writable database and runs a single statement. It then closes the cursor and the database
 * before returning, so no cursor outlives a call.
 */
package com.zentezo.android.heliar.pub.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

public class ResultHelper<T> {
    
    private SQLiteOpenHelper dbHelper;
    
    public ResultHelper(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Maps rows from the first onward. An empty cursor adds nothing, so callers get an empty list
     * rather than null.
     */
    private void addObjectToList(ObjectMapper<T> mapper, List<T> results, Cursor c) {
        if (c.moveToFirst()) {
            do {
                T vo = mapper.map(c);
                results.add(vo);
            } while (c.moveToNext());
        }
    }
    
    /**
     * 直接执行原生的sql语句来完成查询
     */
    public List<T> list(String rawSql, String[] selectionArgs, ObjectMapper<T> mapper) {
        List<T> results = new LinkedList<T>();
        
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // selectionArgs fill the ? placeholders of rawSql in order.
        Cursor c = db.rawQuery(rawSql, selectionArgs);
        addObjectToList(mapper, results, c);
        c.close();
        db.close();
        return results;
    }
    
    public List<T> list(String tablename, String[] columns, 
            String selection, String[] selectionArgs, 
            String groupBy, String having,
            String orderBy, ObjectMapper<T> mapper) {
        List<T> results = new LinkedList<T>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(tablename, columns, selection, selectionArgs, 
                groupBy, having, orderBy);
        addObjectToList(mapper, results, c);
        c.close();
        db.close();
        return results;
    }
    
    public T get(String tablename, String[] columns, 
            String selection, String[] selectionArgs, 
            String groupBy, String having,
            String orderBy, ObjectMapper<T> mapper) {
        // Null is returned when no row matches. When several rows match, only the first is mapped,
        // so orderBy decides which one is returned.
        T result = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(tablename, columns, selection, selectionArgs, groupBy, having, orderBy);
        if (c.moveToFirst()) {
            result = mapper.map(c);
        }
        c.close();
        db.close();
        return result;
    }

    public long insert(String tablename, ContentValues cv) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
        long retId = db.insert(tablename, null, cv);
        db.close();
        return retId;
    }

    public void update(String tablename, ContentValues cv, String whereClauses, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The number of affected rows is discarded, so callers cannot tell whether any row
        // matched.
        db.update(tablename, cv, whereClauses, whereArgs);
        db.close();
    }

    public void delete(String tablename, String whereClauses, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(tablename, whereClauses, whereArgs);
        db.close();
    }
    
    public int count(String tablename, String[] columns, 
            String selection, String[] selectionArgs, 
            String groupBy, String having,
            String orderBy) {
        int result = 0;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(tablename, columns, selection, selectionArgs, groupBy, having, orderBy);
        // The count is the number of rows the query returns, so neither the projected columns nor
        // orderBy change it.
        result = c.getCount();
        c.close();
        db.close();
        return result;
    }
}
