/*
 * Computes the MD5 digest of a file or stream as a lowercase hex string. Any failure is logged and
 * gives null.
 */
package com.snail.mobilesdk.core.encrypt;

import com.snail.mobilesdk.core.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 摘要（小写十六进制）
 */
public class MD5Helper {

    private static final String TAG = "MD5Helper";

    /**
     * A missing or unreadable file gives null. Once the stream is opened, getInputStreamMD5 closes
     * it.
     */
    public static String getFileMD5(File file) {
        try {
            return getInputStreamMD5(new FileInputStream(file));
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * 读完并关闭输入流，失败时为 null
     */
    public static String getInputStreamMD5(InputStream is) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads in 8 KB chunks, so large files are hashed without loading them into memory
            // whole.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte is masked to 0..255 and printed as exactly two hex digits, so byte -1
                // becomes 255 and prints "ff". The 16 digest bytes always give 32 characters.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            try {
                // Closing runs on both success and failure. A close error is only logged and
                // doesn't change the returned value.
                is.close();
            } catch (Exception e) {
                LogUtil.e(TAG, e.getMessage(), e);
            }
        }
    }
}
