/*
 * Stores download records in one SQLite table and serves insert, delete, update, query and
 * file-open calls, selected by row id plus an optional extra selection. getInstance keeps one
 * instance per MobileSDK context and builds a new helper when that context changes. Each operation
 * opens the database through the helper when it runs. where and args are built together, so "_id =
 * ?" always binds to the first argument, ahead of the caller's own arguments.
 */
package com.snail.mobilesdk.upgrade.downloadManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.log.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 下载记录的 SQLite 存储。id 为 0 时不按 id 过滤(所有记录)
 */
class DownloadDatabase implements DataOperate {
    private static final String TAG = "DownloadDatabase";
    private static final String DB_NAME = "mobilesdk_downloads.db";
    private static final String TABLE = "downloads";
    private static DownloadDatabase sInstance;

    private Context mContext;
    private SQLiteOpenHelper mHelper;

    static synchronized DownloadDatabase getInstance() {
        // MobileSDK.initialize 换了 context 时重新打开
        if (sInstance == null || sInstance.mContext != MobileSDK.getContext()) {
            sInstance = new DownloadDatabase();
            sInstance.init();
        }
        return sInstance;
    }

    @Override
    public void init() {
        mContext = MobileSDK.getContext();
        // The database is at version 1 and onUpgrade is empty, so an existing table is never
        // altered. A schema change needs both a higher version and upgrade code.
        mHelper = new SQLiteOpenHelper(mContext, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // total_bytes starts at -1 until a size is known, and current_bytes and control
                // start at 0. _data holds the local file path that openFile reads.
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, version TEXT, package TEXT,"
                        + " title TEXT, description TEXT, control INTEGER DEFAULT 0, status INTEGER,"
                        + " visibility INTEGER, total_bytes INTEGER DEFAULT -1, current_bytes INTEGER DEFAULT 0,"
                        + " lastmod INTEGER, _data TEXT, mimetype TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Override
    public long insert(ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that value is
        // passed back to the caller.
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        LogUtil.d(TAG, "insert download " + id);
        return id;
    }

    @Override
    public int delete(long id, String selection, String[] selectionArgs) {
        // Returns the number of rows removed. With an id of 0 and a null selection, every row is
        // deleted.
        return mHelper.getWritableDatabase().delete(TABLE, where(id, selection), args(id, selectionArgs));
    }

    @Override
    public int update(long id, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(TABLE, values, where(id, selection), args(id, selectionArgs));
    }

    @Override
    public Cursor query(long id, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(TABLE, projection, where(id, selection),
                args(id, selectionArgs), null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(long id, String mode) throws FileNotFoundException {
        // A missing row and a null _data value both raise FileNotFoundException, and the cursor is
        // closed in every case.
        Cursor cursor = query(id, new String[]{"_data"}, null, null, null);
        try {
            if (!cursor.moveToFirst() || cursor.getString(0) == null) {
                throw new FileNotFoundException("no file for download " + id);
            }
            // parseMode turns a mode string such as "r" or "rw" into flags, and throws
            // IllegalArgumentException for a mode it doesn't know.
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            cursor.close();
        }
    }

    // id 不为 0 时加上 "_id = ?"
    private static String where(long id, String selection) {
        if (id == 0) {
            return selection;
        }
        // For example, id 7 with the selection "status = ?" gives "_id = ? AND (status = ?)". The
        // parentheses keep an OR inside the selection from bypassing the id filter.
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] args(long id, String[] selectionArgs) {
        if (id == 0) {
            return selectionArgs;
        }
        // For example, id 7 with the arguments {"200"} gives {"7", "200"}, matching the order in
        // where. Null arguments give {"7"}.
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] result = new String[n + 1];
        result[0] = String.valueOf(id);
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, result, 1, n);
        }
        return result;
    }
}
