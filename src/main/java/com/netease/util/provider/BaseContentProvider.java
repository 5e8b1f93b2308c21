package com.netease.util.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A provider over one SQLite database in which the first path segment of a URI names the table,
 * e.g. content://authority/t_book_marks (empty segments, as in "//t_book_marks", are skipped).
 * Every change notifies observers of the URI it was made through, and cursors are registered
 * for that URI.
 */
public abstract class BaseContentProvider extends ContentProvider {

    private SQLiteOpenHelper mOpenHelper;

    protected void setSQLiteOpenHelper(SQLiteOpenHelper helper) {
        // Must be set, typically in onCreate, before any query or change; every operation uses it.
        mOpenHelper = helper;
    }

    protected String getTableName(Uri uri) {
        // Throws IndexOutOfBoundsException for a URI with no path. Later segments are ignored, so
        // an id in the URI does not narrow the query.
        return uri.getPathSegments().get(0);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as a directory type, e.g. "vnd.android.cursor.dir/t_book_marks".
        return "vnd.android.cursor.dir/" + getTableName(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor cursor = db.query(getTableName(uri), projection, selection, selectionArgs, null,
                null, sortOrder);
        // Registered on the request URI, so changes notified on it reach this cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Returns the URI with the new row id appended, or null when the insert failed.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(getTableName(uri), null, values);
        // insert returns -1 on failure; nothing is notified then.
        if (rowId < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, rowId);
    }

    /**
     * Inserts all rows in one transaction and notifies once; returns the number inserted.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = getTableName(uri);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                // A row that fails to insert is skipped rather than rolled back, and the others
                // still commit.
                if (db.insert(table, null, value) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // Commits only when setTransactionSuccessful was reached, so an exception rolls back
            // every row.
            db.endTransaction();
        }
        // Notifies after the commit, so observers that re-query see the new rows.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.update(getTableName(uri), values, selection, selectionArgs);
        // Notifies only when rows actually changed.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.delete(getTableName(uri), selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
