/*
 * Holds the base address that ActionLog builds its JSON report endpoints from. Before storing a
 * caller's address it trims it and drops one trailing slash. The two-argument init can first point
 * ActionLog.sUrl at another address when isAbroad is true.
 */
package com.snail.mobilesdk.collect;

import android.text.TextUtils;

import com.snail.mobilesdk.collect.action.ActionLog;

/**
 * 数据收集
 */
public class DataCollect {
    public static String baseAddress = "http://crashlogs.gamesdk.example/crashlogs";

    public static void init(String address) {
        // Blank or whitespace-only input keeps the current address. For example, " host/logs/ "
        // becomes "host/logs", and "host//" keeps one slash because only one is removed.
        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(address.trim())) {
            address = address.trim();
            char lastChar = address.charAt(address.length() - 1);
            if (lastChar == '/') {
                address = address.substring(0, address.length() - 1);
            }
            // ActionLog.init copies this value, so a custom address must be set here before
            // ActionLog.init runs.
            DataCollect.baseAddress = address;
        }
    }

    public static void init(String diverseBaseAddress, boolean isAbroad) {
        if (isAbroad) {
            ActionLog.sUrl = "http://us.gamesdk.example/actionimp.json";
        }
        init(diverseBaseAddress);
    }
}
