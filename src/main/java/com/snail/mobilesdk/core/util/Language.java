/*
 * Built-in fallback texts in Chinese and English, looked up by a node and a key. Each constant's
 * constructor flattens its rows into a map keyed "node.key". get joins its two arguments the same
 * way and turns a missing entry into an empty string.
 */
package com.snail.mobilesdk.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 内置文字表（未选择语言或没有翻译文件时使用），按 节点.键 查找，找不到时为 ""
 */
public enum Language {

    Chinese(new String[][]{
            {"crash_tip", "message", "游戏刚才异常退出了，留下您的手机号码，方便我们联系您解决问题"},
            {"crash_tip", "confirm", "提交"},
            {"crash_tip", "ignore", "忽略"},
            {"illegal_watcher", "install_illegal_app", "检测到您安装了非法应用，请卸载后再进入游戏："},
            {"illegal_watcher", "running_illegal_app", "检测到您正在运行非法应用，请关闭后再进入游戏："},
            {"illegal_watcher", "confirm", "退出"},
            {"select_lang", "title", "选择语言"},
            {"upgrade", "download_error_msg", "下载失败，点击重试"}
    }),

    English(new String[][]{
            {"crash_tip", "message", "The game closed unexpectedly. Leave your phone number so that we can help you."},
            {"crash_tip", "confirm", "Submit"},
            {"crash_tip", "ignore", "Ignore"},
            {"illegal_watcher", "install_illegal_app", "An illegal app is installed. Please uninstall it to play:"},
            {"illegal_watcher", "running_illegal_app", "An illegal app is running. Please close it to play:"},
            {"illegal_watcher", "confirm", "Exit"},
            {"select_lang", "title", "Select language"},
            {"upgrade", "download_error_msg", "Download failed, tap to retry"}
    });

    private final Map<String, String> table = new HashMap<String, String>();

    Language(String[][] rows) {
        for (String[] row : rows) {
            // Each key is the node and key joined by a dot, e.g. crash_tip.confirm. A later row
            // with the same pair overwrites the earlier one.
            table.put(row[0] + "." + row[1], row[2]);
        }
    }

    public String get(String node, String key) {
        String value = table.get(node + "." + key);
        // Callers never receive null, so the result can be set as text directly; a misspelled key
        // simply shows nothing.
        return value == null ? "" : value;
    }
}
