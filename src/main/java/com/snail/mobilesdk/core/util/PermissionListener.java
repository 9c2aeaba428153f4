/*
 * Callback pair for a runtime permission request; each method receives the name of the permission
 * that was granted or denied.
 */
package com.snail.mobilesdk.core.util;

/**
 * 权限申请回调
 */
public interface PermissionListener {
    void onGranted(String permission);

    void onDenied(String permission);
}
