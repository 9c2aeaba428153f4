/*
 * Lazily created singleton that holds game, channel, player and upload-URL context, which CrashLog
 * reads when it builds crash and upgrade payloads. setRoleName, setAccount and addCatcherParam
 * also push their values to GoogleBreakpad upload parameters, so native crash reports carry them
 * as well. The two error URLs are fixed from DataCollect.baseAddress when the instance is first
 * created and have only private setters.
 */
package com.snail.mobilesdk.collect.crash;

import android.text.TextUtils;

import com.snail.mobilesdk.collect.DataCollect;
import com.snailgames.googlebreakpad.GoogleBreakpad;

import java.util.HashMap;
import java.util.Map;

/**
 * 游戏crash数据
 * Process-wide holder of crash-report context, shared by the Java and native crash paths.
 */
public class CatcherInfo {

    private String gameId;
    private String channelID;
    private String channelName;
    private String roleName;
    private String account;

    private String errorUrl;
    private String nativeErrorUrl;

    private static CatcherInfo sCatcherInfo;

    /**
     * CrashLog sends this value as "ptime" in Java crash JSON.
     */
    private long gameTime;
    /**
     * CrashLog zips this path for Java crash uploads and passes it to initGoogleBreakpad, so it
     * must be set before the catcher is initialised to reach the native side.
     */
    private String gameFilePath;

    /**
     * This map stays null until the first addCatcherParam call.
     */
    private Map<String, String> paramMap;

    private CatcherInfo() {
    }

    /**
     * The first call creates the instance and sets both URLs; every later call returns that same
     * object.
     */
    public static CatcherInfo getInstance() {
        if (sCatcherInfo == null) {
            sCatcherInfo = new CatcherInfo();
            sCatcherInfo.setErrorUrl(DataCollect.baseAddress + "/api/comm/sys");
            sCatcherInfo.setNativeErrorUrl(DataCollect.baseAddress + "/api/comm/cpp");
        }
        return sCatcherInfo;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    private void setErrorUrl(String errorUrl) {
        this.errorUrl = errorUrl;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getRoleName() {
        return roleName;
    }

    /**
     * The value is forwarded to GoogleBreakpad even when it is null, with no check first.
     */
    public void setRoleName(String roleName) {
        this.roleName = roleName;
        GoogleBreakpad.addUploadParameter("roleName", roleName);
    }

    public String getAccount() {
        return account;
    }

    /**
     * As with setRoleName, the stored value and the native upload parameter are set together.
     */
    public void setAccount(String account) {
        this.account = account;
        //用户账号
        GoogleBreakpad.addUploadParameter("userAccount", account);
    }

    public String getChannelID() {
        return channelID;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getNativeErrorUrl() {
        return nativeErrorUrl;
    }

    private void setNativeErrorUrl(String nativeErrorUrl) {
        this.nativeErrorUrl = nativeErrorUrl;
    }

    /**
     * The map is created even when the pair is then rejected. An empty or null key, or a null
     * value, is ignored, while an empty-string value is accepted. A repeated key overwrites the
     * earlier value in the map and is sent to GoogleBreakpad again.
     */
    public void addCatcherParam(String key, String value) {
        if (paramMap == null) {
            paramMap = new HashMap<String, String>();
        }
        if (!TextUtils.isEmpty(key) && value != null) {
            paramMap.put(key, value);
            //自定义参数
            GoogleBreakpad.addUploadParameter(key, value);
        }
    }

    /**
     * Returns the held map itself, not a copy, and returns null if addCatcherParam has never been
     * called.
     */
    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public String getGameFilePath() {
        return gameFilePath;
    }

    public void setGameFilePath(String gameFilePath) {
        this.gameFilePath = gameFilePath;
    }
}
