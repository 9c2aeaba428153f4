/*
 * Reads and writes UTF-8 text files, either from the assets or from directories returned by
 * CommonUtil.getDirPath, and packs a file or folder into a new zip that holds only the tail of
 * each file. Every method catches and logs its own errors and signals failure by returning null or
 * an empty string, so callers check return values rather than catch exceptions. Streams are closed
 * by readText, by close, or in the zip path's finally blocks.
 */
package com.snail.mobilesdk.core.util;

import android.text.TextUtils;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 文件读写与日志压缩
 */
public class FileUtil {

    private static final String TAG = "FileUtil";
    /**
     * Process-wide counter that gives each zip its own suffix, e.g. log-1.zip and then log-2.zip.
     * It starts again at 1 after the process restarts, so names can repeat across runs.
     */
    private static final AtomicInteger ZIP_COUNT = new AtomicInteger();

    /**
     * 读取assets中的文本文件，读取失败返回null
     */
    public static String readFromAssets(String fileName) {
        try {
            return readText(MobileSDK.getContext().getAssets().open(fileName));
        } catch (Exception e) {
            LogUtil.w(TAG, "read assets " + fileName + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 读取 CommonUtil.getDirPath(dir) 下的文件，不存在或失败返回null
     */
    public static String readFrom(String dir, String fileName) {
        // A missing file gives null without a log entry; only read errors are logged.
        File file = new File(CommonUtil.getDirPath(dir), fileName);
        if (!file.exists()) {
            return null;
        }
        try {
            return readText(new FileInputStream(file));
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * 写入（覆盖） CommonUtil.getDirPath(dir) 下的文件
     */
    public static void writeTo(String dir, String fileName, String text) {
        FileOutputStream out = null;
        try {
            // FileOutputStream without append mode truncates an existing file before the new text
            // is written.
            out = new FileOutputStream(new File(CommonUtil.getDirPath(dir), fileName));
            // A null text throws here, which is caught and logged. The file has already been
            // opened by then, so it is left empty.
            out.write(text.getBytes("UTF-8"));
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        } finally {
            close(out);
        }
    }

    /**
     * 压缩文件或目录到 mobilesdk/zip 下（每次一个新压缩包：<源文件名>-<序号>.zip，上传后各自删除），
     * 返回压缩包路径，没有可压缩的内容时返回 ""
     * zipSize: 每个文件只压缩最后 zipSize KB（最新的日志）
     */
    public static String zipFile(String filePath, int zipSize) {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            LogUtil.d(TAG, "nothing to zip: " + filePath);
            return "";
        }
        File source = new File(filePath);
        // The counter is taken before the source is read, so a zip that fails still uses up a
        // number.
        File zip = new File(CommonUtil.getDirPath("zip"), source.getName() + "-" + ZIP_COUNT.incrementAndGet() + ".zip");
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zip));
            // The size is converted to bytes in long arithmetic, e.g. a zipSize of 64 gives 65536,
            // and large values cannot overflow an int.
            addToZip(zos, source, source.getName(), zipSize * 1024L);
            // Closing here writes the zip's central directory before the path is returned. Setting
            // the field to null then keeps the finally block from closing it a second time.
            zos.close();
            zos = null;
            return zip.getPath();
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
            return "";
        } finally {
            close(zos);
        }
    }

    /**
     * Recurses into directories and names each entry by its path under the source, e.g.
     * logs/sub/a.txt. Empty directories produce no entry.
     */
    private static void addToZip(ZipOutputStream zos, File file, String entryName, long maxBytes) throws Exception {
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error or when access is denied; such directories
            // are skipped.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToZip(zos, child, entryName + "/" + child.getName(), maxBytes);
                }
            }
            return;
        }
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            // Copying starts maxBytes before the end of the file. With a 64 KB limit, a 10 KB file
            // starts at byte 0 and is copied whole, while a 100 KB file starts at byte 102400 -
            // 65536 = 36864.
            long start = Math.max(0, raf.length() - maxBytes);
            raf.seek(start);
            zos.putNextEntry(new ZipEntry(entryName));
            byte[] buffer = new byte[4096];
            int len;
            while ((len = raf.read(buffer)) != -1) {
                zos.write(buffer, 0, len);
            }
            zos.closeEntry();
        } finally {
            raf.close();
        }
    }

    /**
     * Reads the stream to the end and decodes it as UTF-8. The stream is closed even when reading
     * throws, and the exception then goes to the caller.
     */
    private static String readText(InputStream is) throws Exception {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toString("UTF-8");
        } finally {
            is.close();
        }
    }

    /**
     * Close that accepts null and logs errors instead of throwing, for use in finally blocks.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                LogUtil.e(TAG, e.getMessage(), e);
            }
        }
    }
}
