/*
 * Setters store values under the class lock, and getUploadParameters returns a copy so callers
 * cannot change the stored map.
 */
package com.snailgames.googlebreakpad;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native crash library (GoogleBreakpad) of the SDK's maker, which is not served.
 * It only keeps the upload parameters and the settings that initGoogleBreakpad gets; it catches
 * no native crash and uploads nothing.
 */
public class GoogleBreakpad {

    private static final Map<String, String> uploadParameters = new HashMap<String, String>();

    private static String uploadUrl;
    private static String dumpPath;
    private static String gameFilePath;
    private static boolean debug;

    public static synchronized void addUploadParameter(String key, String value) {
        uploadParameters.put(key, value);
    }

    public static synchronized void initGoogleBreakpad(String url, String logPath, String filePath, boolean isDebug) {
        uploadUrl = url;
        dumpPath = logPath;
        gameFilePath = filePath;
        debug = isDebug;
    }

    public static synchronized Map<String, String> getUploadParameters() {
        return new HashMap<String, String>(uploadParameters);
    }

    public static String getUploadUrl() {
        return uploadUrl;
    }

    public static String getDumpPath() {
        return dumpPath;
    }

    public static String getGameFilePath() {
        return gameFilePath;
    }

    public static boolean isDebug() {
        return debug;
    }
}
