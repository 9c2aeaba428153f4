/*
 * Fetches a patch description over HTTP and downloads every listed file into the app's external
 * files directory, then checks each finished file against its MD5. checkNewPatch passes the
 * response body to downloadFiles. downloadFiles validates the whole JSON first, then starts one
 * download per entry, and each download's callback hashes the saved file and deletes it on a
 * mismatch. The downloads are independent, so some files can succeed while others fail or are
 * deleted.
 */
package com.snail.mobilesdk.core.patch;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.encrypt.MD5Helper;
import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.network.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * 补丁更新：读取服务器补丁Json，下载其中的文件到游戏资源目录（getExternalFilesDir(null)），MD5不符的文件删除
 * Json: {"files":[{"name":"a.dat","url":"http://host/a.dat","md5":"小写十六进制md5"}]}
 */
public class PatchUpgrader {

    private static final String TAG = "PatchUpgrader";

    /**
     * The outcome is only logged; nothing is returned or reported to the caller.
     */
    public static void checkNewPatch(String url) {
        HttpUtil.get(url, new HttpUtil.HttpCallbackListener() {
            @Override
            public void onSuccess(String result) {
                LogUtil.d(TAG, "patch json is: " + result);
                downloadFiles(result);
            }

            @Override
            public void onFailure(String message, Throwable throwable) {
                LogUtil.e(TAG, "check patch failed: " + message, throwable);
            }
        });
    }

    private static void downloadFiles(String json) {
        // Null when external storage is unavailable, in which case nothing is downloaded.
        File resDir = MobileSDK.getContext().getExternalFilesDir(null);
        if (resDir == null) {
            LogUtil.e(TAG, "resource dir is not available");
            return;
        }
        JSONArray files;
        try {
            // 先校验整个Json，无效时什么都不下载
            files = new JSONObject(json).getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.getJSONObject(i);
                // These values are read only so that getString throws when a key is missing. One
                // bad entry therefore rejects the whole patch before any download starts.
                item.getString("name");
                item.getString("url");
                item.getString("md5");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "invalid patch json: " + json, e);
            return;
        }
        for (int i = 0; i < files.length(); i++) {
            // The opt getters cannot miss here, because the loop above has already checked every
            // entry.
            JSONObject item = files.optJSONObject(i);
            // Final copies so the anonymous listener can still use them after the loop has moved
            // on.
            final String name = item.optString("name");
            final String md5 = item.optString("md5");
            HttpUtil.download(item.optString("url"), resDir.getPath(), name, new HttpUtil.HttpDownloadListener() {
                @Override
                public void onProgress(int progress) {
                    LogUtil.d(TAG, name + " download percent is " + progress);
                }

                @Override
                public void onCompleted(String filePath) {
                    File file = new File(filePath);
                    // The hash is compared ignoring case. A null hash from an unreadable file also
                    // counts as a mismatch, so that file is deleted too.
                    if (md5.equalsIgnoreCase(MD5Helper.getFileMD5(file))) {
                        LogUtil.i(TAG, "patch file updated: " + filePath);
                    } else {
                        // The result of delete is only logged, not acted on.
                        boolean delete = file.delete();
                        LogUtil.e(TAG, "patch file md5 mismatch, delete " + filePath + ": " + delete);
                    }
                }

                @Override
                public void onFailure(String message, Throwable throwable) {
                    LogUtil.e(TAG, "download " + name + " failed: " + message, throwable);
                }
            });
        }
    }
}
