package com.snail.mobilesdk.upgrade.downloadManager;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * 数据库 CRUD 操作接口
 */
public interface DataOperate {
    /**
     * 初始化数据库资源
     */
    void init();

    /**
     * 数据库插入操作
     */
    long insert(ContentValues values);

    /**
     * 数据库删除操作
     * @param id 插入时候生成的id
     */
    int delete(long id, String selection, String[] selectionArgs);

    /**
     * 数据库更新操作
     * @param id 插入时候生成的id
     */
    int update(long id, ContentValues values, String selection, String[] selectionArgs);

    /**
     * 数据库查询操作
     * @param id 插入时候生成的id
     */
    Cursor query(long id, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    /**
     * 读取文件描述符
     * @param id 插入时候生成的id
     * @throws FileNotFoundException
     */
    ParcelFileDescriptor openFile(long id, String mode) throws FileNotFoundException;
}
