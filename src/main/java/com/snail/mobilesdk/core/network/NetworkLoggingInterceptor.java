/*
 * Logs each outgoing request's URL and headers, passes it down the chain unchanged, then logs the
 * response URL, status code, headers and elapsed wall-clock milliseconds at verbose level.
 */
package com.snail.mobilesdk.core.network;

import com.snail.mobilesdk.core.log.LogUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkLoggingInterceptor implements Interceptor {

    private static final String TAG = "NetworkLoggingInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();

        StringBuilder builder = new StringBuilder();
        builder.append("Sending request ").append(request.url()).append("\n");

        builder.append(request.headers());
        LogUtil.v(TAG, builder.toString());

        long t1 = System.currentTimeMillis();
        // If proceed throws, the exception propagates and no response line is logged; otherwise
        // the builder is cleared and reused for the second message.
        Response response = chain.proceed(request);
        long t2 = System.currentTimeMillis();
        builder.setLength(0);

        builder.append("Received response for ").append(response.request().url()).append(" in ").append(t2 - t1).append("ms. Code ").append(response.code()).append("\n");
        builder.append(response.headers());
        LogUtil.v(TAG, builder.toString());
        return response;
    }
}
