/*
 * Wraps the shared OkHttpClient from MobileSDK in static helpers for form GETs and POSTs,
 * multipart uploads of logs and files, and file downloads. The enqueue-based helpers hand their
 * results to the listener through MobileSDK.handler. postError and postErrorWithFile run a
 * blocking execute() on a fresh thread and call the listener there, and syncPostActionData makes
 * its caller wait until its worker thread ends. Request bodies come from generateRequestBody,
 * which turns query-string text into form fields, and from generateLogRequestWithFile/WithoutFile,
 * which build one field plus up to two file parts. Every request helper returns without sending
 * anything when the listener is null. Downloads run through DownloadTask, an AsyncTask that
 * streams to disk and reports progress.
 */
package com.snail.mobilesdk.core.network;

import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.util.CommonUtil;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class HttpUtil {

    public final static String TAG = "HttpUtil";
    /**
     * Declared content type of every file part built by generateLogRequestWithFile, whatever the
     * file actually contains.
     */
    private final static MediaType MEDIA_TEXT_TYPE = MediaType.parse("text/plain; charset=utf-8");

    /**
     * Issues an asynchronous GET; with a null listener nothing is sent, and an empty or malformed
     * address makes Request.Builder.url throw on the caller's thread.
     */
    public static void get(String address, final HttpCallbackListener listener) {
        if (null == listener) {
            LogUtil.d(TAG, "get HttpCallbackListener is null");
            return;
        }
        final Request request = new Request.Builder().url(address).build();
        OkHttpClient client = MobileSDK.getOkHttpClient();
        // enqueue runs the call on OkHttp's dispatcher threads; both callbacks below re-post to
        // MobileSDK.handler, so the listener never runs on the network thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                LogUtil.e(TAG, e.getMessage(), e);
                MobileSDK.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(e.getMessage(), e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (null != response && response.isSuccessful()) {
                    // string() reads the whole body into memory; copying it into a final local
                    // lets the posted Runnable use it after the body is closed on the next line.
                    final String result = response.body().string();
                    response.body().close();
                    MobileSDK.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(result);
                        }
                    });
                } else {
                    LogUtil.d(TAG, "onResponse result is: null");
                    // Non-2xx status codes and a null response both end here, and the listener
                    // gets a fixed message without the status code or body.
                    postFailure(response, listener);
                }
            }
        });
    }

    /**
     * Same flow as get, but data is sent as a form body built by generateRequestBody, and an empty
     * address returns without sending.
     */
    public static void post(String address, String data, final HttpCallbackListener listener) {
        if (TextUtils.isEmpty(address)) {
            LogUtil.d(TAG, "post url is empty");
            return;
        }
        if (null == listener) {
            LogUtil.d(TAG, "post HttpCallbackListener is null");
            return;
        }
        final Request request = new Request.Builder().url(address).post(generateRequestBody(data)).build();
        OkHttpClient client = MobileSDK.getOkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                LogUtil.e(TAG, e.getMessage(), e);
                MobileSDK.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(e.getMessage(), e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (null != response && response.isSuccessful()) {
                    final String result = response.body().string();
                    LogUtil.d(TAG, "onResponse result is: " + result);
                    response.body().close();
                    MobileSDK.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(result);
                        }
                    });
                } else {
                    LogUtil.d(TAG, "onResponse result is: null");
                    postFailure(response, listener);
                }

            }
        });
    }

    /**
     * Uploads one key/value field plus file1, and file2 when it also exists, as multipart when
     * file1 exists; otherwise only the field goes out as a url-encoded form and file2 is ignored.
     */
    public static void postActionData(String address, String key, String value, final File file1, final File file2, final HttpCallbackListener listener) {
        if (TextUtils.isEmpty(address)) {
            LogUtil.d(TAG, "postActionData url is empty");
            return;
        }
        if (null == listener) {
            LogUtil.d(TAG, "postActionData HttpCallbackListener is null");
            return;
        }

        RequestBody requestBody = null;
        if (null != file1 && file1.exists()) {
            requestBody = generateLogRequestWithFile(key, value, file1, file2);
        } else {
            requestBody = generateLogRequestWithoutFile(key, value);
        }
        final Request request = new Request.Builder().url(address).post(requestBody).build();
        OkHttpClient client = MobileSDK.getOkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            // Files whose name contains ".zip" are deleted once the call finishes, in this failure
            // path and in onResponse alike, so archives passed in are removed whether or not the
            // upload succeeded; other files stay, and deletion happens before the listener is
            // notified.
            @Override
            public void onFailure(Call call, final IOException e) {
                //手动删除压缩包
                if (file1 != null && file1.getName().contains(".zip")) {
                    boolean delete = file1.delete();
                    LogUtil.d(TAG, "------method postActionData onFailure------ zip file1 delete flag is:" + delete);
                }
                if (file2 != null && file2.getName().contains(".zip")) {
                    boolean delete = file2.delete();
                    LogUtil.d(TAG, "------method postActionData onFailure------ zip file2 delete flag is:" + delete);
                }
                LogUtil.e(TAG, e.getMessage(), e);
                MobileSDK.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(e.getMessage(), e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //手动删除压缩包
                if (file1 != null && file1.getName().contains(".zip")) {
                    boolean delete = file1.delete();
                    LogUtil.d(TAG, "------method postActionData onResponse------ zip file1 delete flag is:" + delete);
                }
                if (file2 != null && file2.getName().contains(".zip")) {
                    boolean delete = file2.delete();
                    LogUtil.d(TAG, "------method postActionData onResponse------ zip file2 delete flag is:" + delete);
                }

                // The zips are already gone by this point, so neither the success nor the failure
                // callback finds them on disk.
                if (null != response && response.isSuccessful()) {
                    final String result = response.body().string();
                    response.body().close();
                    LogUtil.d(TAG, "------method postActionData onResponse------ result is:" + result);
                    MobileSDK.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(result);
                        }
                    });
                } else {
                    LogUtil.d(TAG, "onResponse result is: null");
                    postFailure(response, listener);
                }

            }
        });
    }

    /**
     * Blocking variant of postActionData: the request is built on the caller's thread and run with
     * execute() on a new thread, and the caller waits in join() until it ends. The listener is
     * called directly on the worker thread, not through MobileSDK.handler, and before this method
     * returns.
     */
    public static void syncPostActionData(final String address, final String key, final String value, final File file1, final File file2, final HttpCallbackListener listener) {
        try {
            if (TextUtils.isEmpty(address)) {
                LogUtil.d(TAG, "postActionData url is empty");
                return;
            }
            if (null == listener) {
                LogUtil.d(TAG, "syncPostActionData HttpCallbackListener is null");
                return;
            }

            RequestBody requestBody = null;
            if (null != file1 && file1.exists()) {
                requestBody = generateLogRequestWithFile(key, value, file1, file2);
            } else {
                requestBody = generateLogRequestWithoutFile(key, value);
            }
            final Request request = new Request.Builder().url(address).post(requestBody).build();

            // The network call runs on a separate thread so the blocking I/O never happens on the
            // calling thread, which Android rejects on the main thread, even though the caller
            // still waits for it.
            Thread httpThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        OkHttpClient client = MobileSDK.getOkHttpClient();
                        Response response = client.newCall(request).execute();
                        LogUtil.d(TAG, "======= response code is " + response.code());
                        //手动删除压缩包
                        if (file1 != null && file1.getName().contains(".zip")) {
                            boolean delete = file1.delete();
                            LogUtil.d(TAG, "------method postActionData onResponse------ zip file1 delete flag is:" + delete);
                        }
                        if (file2 != null && file2.getName().contains(".zip")) {
                            boolean delete = file2.delete();
                            LogUtil.d(TAG, "------method postActionData onResponse------ zip file2 delete flag is:" + delete);
                        }

                        if (null != response && response.isSuccessful()) {
                            final String result = response.body().string();
                            response.body().close();
                            LogUtil.d(TAG, "------method postActionData onResponse------ result is:" + result);
                            listener.onSuccess(result);
                        } else {
                            LogUtil.d(TAG, "onResponse result is: null");
                            // A non-2xx code is reported with a fixed message and an empty
                            // Throwable; the code itself is only logged above.
                            listener.onFailure("------method postActionData response is null", new Throwable(""));
                        }

                    } catch (Exception ex) {
                        LogUtil.e(TAG, ex.getMessage(), ex);
                        listener.onFailure(ex.getMessage(), ex);
                    }
                }
            });
            httpThread.start();
            LogUtil.d(TAG, "======= httpThread start");
            // join makes the method synchronous; an InterruptedException while waiting goes to the
            // outer catch, which reports it to the listener as a failure.
            httpThread.join();
            LogUtil.d(TAG, "======= httpThread finish");
        } catch (Exception e) {
            LogUtil.d(TAG, e.getMessage(), e);
            listener.onFailure(e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Sends value as a form body from a new thread using a blocking execute() and returns at once;
     * the listener runs on that background thread. Unlike the enqueue-based helpers, the body is
     * read even for non-2xx responses and passed as the Throwable message, with the status code in
     * the message string.
     */
    public static void postError(final String address, final String value, final HttpCallbackListener listener) {
        if (TextUtils.isEmpty(address)) {
            LogUtil.d(TAG, "postError url is empty");
            return;
        }
        if (null == listener) {
            LogUtil.d(TAG, "postError HttpCallbackListener is null");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Request request = new Request.Builder().url(address).post(generateRequestBody(value)).build();
                OkHttpClient client = MobileSDK.getOkHttpClient();
                try {
                    Response response = client.newCall(request).execute();
                    String result = response.body().string();
                    response.body().close();
                    LogUtil.d(TAG, "------method postError------ result is:" + result);

                    if (response.isSuccessful()) {
                        listener.onSuccess(result);
                    } else {
                        listener.onFailure("response code is " + response.code(), new Throwable(result));
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage(), e);
                    listener.onFailure(e.getMessage(), e);
                }
            }
        }).start();

    }

    /**
     * Like postError, but uploads key/value with file1, and file2 when it exists, as multipart;
     * the body is built on the worker thread and file1 is attached unconditionally, so it is
     * expected to be non-null.
     */
    public static void postErrorWithFile(final String address, final String key, final String value, final File file1, final File file2,
                                         final HttpCallbackListener listener) {
        if (TextUtils.isEmpty(address)) {
            LogUtil.d(TAG, "postErrorWithFile url is empty");
            return;
        }
        if (null == listener) {
            LogUtil.d(TAG, "postErrorWithFile HttpCallbackListener is null");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestBody requestBody = generateLogRequestWithFile(key, value, file1, file2);
                final Request request = new Request.Builder().url(address).post(requestBody).build();
                OkHttpClient client = MobileSDK.getOkHttpClient();
                try {
                    Response response = client.newCall(request).execute();
                    if (null != response) {
                        String result = response.body().string();
                        response.body().close();
                        LogUtil.d(TAG, "------method postErrorWithFile------ result is:" + result);
                        // file2 is deleted after any response, successful or not, without the
                        // ".zip" name check used elsewhere; file1 is kept, and nothing is deleted
                        // when execute throws.
                        boolean delete;
                        //手动删除压缩包
                        if (file2 != null) {
                            delete = file2.delete();
                            LogUtil.d(TAG, "------method postErrorWithFile onResponse------ zip file2 delete flag is:" + delete);
                        }

                        if (response.isSuccessful()) {
                            listener.onSuccess(result);
                        } else {
                            listener.onFailure("response code is " + response.code(), new Throwable(result));
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage(), e);
                    listener.onFailure(e.getMessage(), e);
                }
            }
        }).start();

    }

    /**
     * Starts a DownloadTask and returns it so the caller can call interrupt(). Returns null with
     * no callback when the listener is null, and null after a synchronous onFailure on the
     * caller's thread when the SD card is not mounted. The arguments are passed in the order
     * doInBackground reads them: address, target directory, file name.
     */
    public static DownloadTask download(String address, String toDirPath, String fileName, HttpDownloadListener listener) {
        LogUtil.i(TAG, "start download: " + address);
        if (null == listener) {
            LogUtil.d(TAG, "download HttpDownloadListener is null");
            return null;
        }

        if (!CommonUtil.isMountedSDCard()) {
            listener.onFailure("SD card is not mounted", new RuntimeException("SD card is not mounted"));
            return null;
        }

        DownloadTask task = new DownloadTask(listener);
        task.execute(address, toDirPath, fileName);
        return task;
    }

    /**
     * doInBackground streams the response body to toDir/fileName on a background thread; AsyncTask
     * delivers publishProgress values to onProgressUpdate and the returned path to onPostExecute
     * on the UI thread. A null return means failure, and the exception field tells an error apart
     * from an interrupt or a non-2xx response.
     */
    public static class DownloadTask extends AsyncTask<String, Integer, String> {

        HttpDownloadListener listener;
        Exception exception;
        /**
         * Bytes read per loop iteration; progress is published once per chunk, so a smaller buffer
         * gives more frequent updates.
         */
        int bufferSize = 2048;
        /**
         * Set by interrupt() from another thread and checked once per chunk in the copy loop, so a
         * stop takes effect only after the next read returns.
         */
        boolean interrupt = false;

        public DownloadTask(HttpDownloadListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            BufferedSink output = null;
            BufferedSource input = null;
            try {
                int percent = 0;
                String address = params[0];
                String toDir = params[1];
                String fileName = params[2];
                File saveFile;

                Request request = new Request.Builder().url(address).build();

                OkHttpClient client = MobileSDK.getOkHttpClient();
                Response response = client.newCall(request).execute();
                if (response != null && response.isSuccessful()) {
                    saveFile = new File(toDir + "/" + fileName);
                    if (saveFile.exists()) {
                        saveFile.delete();
                    }
                    // The target directory is not created here; toDir must already exist, or
                    // opening the sink throws and the download fails with that exception.
                    output = Okio.buffer(Okio.sink(saveFile));
                    input = response.body().source();

                    long fileLength = response.body().contentLength();
                    byte[] buffer = new byte[bufferSize];
                    int count = 0;

                    int offset = 0;
                    while ((count = input.read(buffer)) != -1) {
                        // On interrupt the partial file is deleted and null is returned with
                        // exception still null, so onPostExecute reports the generic interrupted
                        // message; the finally block still closes both streams.
                        if (interrupt) {
                            saveFile.delete();
                            response.body().close();
                            return null;
                        }
                        output.write(buffer, 0, count);
                        output.flush();
                        offset += count;
                        // 没有 Content-Length（-1）时无法算出百分比，不报进度
                        if (fileLength > 0) {
                            // Example: offset 1024 of fileLength 4096 gives (1024 / 4096) * 100 =
                            // 25; the double arithmetic avoids the int overflow that offset * 100
                            // would hit once offset passes about 21 million bytes.
                            percent = (int) (((1.0 * offset) / (1.0 * fileLength)) * 100);
                            publishProgress(percent);
                            LogUtil.d(TAG, "download percent is " + percent);
                        }
                    }
                    response.body().close();
                    return saveFile.getPath();
                } else if (response != null) {
                    response.close();
                }
            } catch (Exception e) {
                // Kept for onPostExecute, which runs on the UI thread and passes it to
                // listener.onFailure.
                exception = e;
                LogUtil.e(TAG, e.getMessage(), e);
                return null;
            } finally {
                // Runs on every path, including the success and interrupt returns, so both streams
                // are always closed once opened.
                try {
                    if (null != output) {
                        output.close();
                    }
                    if (null != input) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int percent = values[0];
            if (null != listener) {
                listener.onProgress(percent);
            }

        }

        @Override
        protected void onPostExecute(String filePath) {
            if (null != filePath) {
                if (null != listener) {
                    listener.onCompleted(filePath);
                }
            } else {
                if (null != listener) {
                    if (exception != null) {
                        listener.onFailure(exception.getMessage(), exception);
                    } else {
                        listener.onFailure("Interrupted by user or server response failed.", new RuntimeException("Interrupted by user or server response failed."));
                    }
                }
            }
        }

        /**
         * Only requests a stop; the task ends after the current read returns and then reports
         * failure, not completion.
         */
        public void interrupt() {
            interrupt = true;
        }

        /**
         * Joins the external storage root, toDir and the versioned name, then collapses doubled
         * slashes: toDir "/apk/" gives root + "//apk//" + name, which becomes root + "/apk/" +
         * name.
         */
        private static String getFullPath(String toDir, String address, String versionName) {
            String result = Environment.getExternalStorageDirectory().getPath() + "/" + toDir + "/" + getFileName(address, versionName);
            result = result.replace("//", "/");
            return result;
        }

        private static String getFileName(String address, String versionName) {
            String result = null;
            if (!TextUtils.isEmpty(address)) {
                int startIndex = address.lastIndexOf("/");
                int endIndex = address.lastIndexOf(".");
                if (-1 != startIndex && -1 != endIndex) {
                    String fileName = address.substring(startIndex + 1, endIndex);
                    String fileSuffix = address.substring(endIndex);
                    result = fileName + "-" + versionName + fileSuffix;
                }
            }
            return result;
        }

    }

    /**
     * With DownloadTask all three callbacks run on the UI thread through AsyncTask; the exception
     * is the onFailure that download() fires synchronously on the caller's thread when the SD card
     * is not mounted.
     */
    public interface HttpDownloadListener {
        void onProgress(int progress);

        void onCompleted(String filePath);

        void onFailure(String message, Throwable throwable);
    }

    /**
     * Which thread calls these depends on the helper: MobileSDK.handler for the enqueue-based
     * ones, and a worker thread for postError, postErrorWithFile and syncPostActionData.
     */
    public interface HttpCallbackListener {
        void onSuccess(String result);

        void onFailure(String message, Throwable throwable);
    }

    // 非 2xx 响应：关闭响应，在主线程回调失败
    private static void postFailure(Response response, final HttpCallbackListener listener) {
        // Closing releases the connection even though the body is never read; the listener gets
        // the same fixed message whether the response was null or only non-2xx.
        if (null != response) {
            response.close();
        }
        MobileSDK.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure("response is null", new Throwable(""));
            }
        });
    }

    /**
     * Turns query-string-like text into form fields: pairs split on "&", each split on the first
     * "=" only, so "a=1&b=x=y&c" gives a=1, b=x=y and c with an empty value. Values are taken as
     * given, and FormBody encodes them when sending. A null or empty value gives an empty form
     * body.
     */
    private static RequestBody generateRequestBody(String value) {
        FormBody.Builder builder = new FormBody.Builder();
        if (!TextUtils.isEmpty(value)) {
            String[] arr = value.split("&");
            for (String item : arr) {
                String[] keyAndValue = item.split("=", 2);
                String key = "";
                String v = "";
                if (keyAndValue.length > 0) {
                    key = keyAndValue[0];
                }
                if (keyAndValue.length == 2) {
                    v = keyAndValue[1];
                }
                builder.add(key, v);
            }
        }
        return builder.build();
    }

    /**
     * Builds a multipart form with the key/value field, file1 under part name "file" and, when
     * file2 exists, file2 under "file1"; file contents are read from disk when the body is
     * written, not here. Any exception is logged and null is returned.
     */
    private static RequestBody generateLogRequestWithFile(String key, String value, File file1, File file2) {
        LogUtil.d(TAG, "method generateLogRequestWithFile key is: " + key + " value is: " + value);
        RequestBody requestBody = null;
        try {
            if (null != file2 && file2.exists()) {

                requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart(key, value)
                        .addFormDataPart("file", file1.getName(), RequestBody.create(MEDIA_TEXT_TYPE, file1))
                        .addFormDataPart("file1", file2.getName(), RequestBody.create(MEDIA_TEXT_TYPE, file2))
                        .build();
            } else {
                requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart(key, value)
                        .addFormDataPart("file", file1.getName(), RequestBody.create(MEDIA_TEXT_TYPE, file1))
                        .build();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }
        return requestBody;
    }

    /**
     * Url-encoded form with the single key/value field, used when there is no file to attach.
     */
    private static RequestBody generateLogRequestWithoutFile(String key, String value) {
        LogUtil.d(TAG, "method generateLogRequestWithoutFile key is: " + key + " value is: " + value);
        return new FormBody.Builder().add(key, value).build();
    }

    /**
     * Only the status code matters here: 200 and 405 count as success, and every other code, other
     * 2xx codes included, counts as failure; the body is closed without being read.
     */
    public static void postForAdsCollection(String address, String data, final HttpCallbackListener listener) {
        if (null == listener) {
            LogUtil.d(TAG, "postForAdsCollection HttpCallbackListener is null");
            return;
        }
        final Request request = new Request.Builder().url(address).post(generateRequestBody(data)).build();
        OkHttpClient client = MobileSDK.getOkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                LogUtil.e(TAG, e.getMessage(), e);
                MobileSDK.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(e.getMessage(), e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (null != response) {
                    final int responseCode = response.code();
                    response.body().close();
                    MobileSDK.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (responseCode == 200 || responseCode == 405) {
                                listener.onSuccess("send successful");
                            } else {
                                listener.onFailure("send failed", new Exception("send failed"));
                            }
                        }
                    });
                } else {
                    LogUtil.d(TAG, "onResponse result is: null");
                    // This branch calls the listener directly on the OkHttp callback thread rather
                    // than through the handler.
                    listener.onFailure("response is null", new Throwable(""));
                }

            }
        });
    }

}
