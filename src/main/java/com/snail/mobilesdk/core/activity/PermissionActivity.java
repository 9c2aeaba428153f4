/*
 * Asks for one runtime permission at a time. requestPermission returns at once when the permission
 * is already held; otherwise it passes the name in an extra to this activity. The activity calls
 * requestPermissions and reports the first result through CommonUtil's notify methods before
 * finishing. Results go to CommonUtil, not to a listener passed in here, so whoever waits for them
 * must be listening there. Below Android 6.0 a grant is reported without asking the user.
 */
package com.snail.mobilesdk.core.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.util.AndroidVersion;
import com.snail.mobilesdk.core.util.CommonUtil;

/**
 * 透明页面：申请一个运行时权限，结果经 CommonUtil.notifyRequestPermissionGranted/Denied 回调，然后关闭
 */
public class PermissionActivity extends Activity {

    private static final String TAG = "PermissionActivity";
    /**
     * Intent extra key that carries the permission name from requestPermission to onCreate.
     */
    private static final String EXTRA_PERMISSION = "permission";
    private static final int REQUEST_CODE = 1;

    /**
     * 请求权限：已授权时立即回调，否则打开本页面申请
     */
    public static void requestPermission(Activity activity, String permission) {
        // When the permission is already held, the grant is reported synchronously and no activity
        // is started.
        if (CommonUtil.checkPermissionGranted(permission)) {
            LogUtil.d(TAG, permission + " already granted");
            CommonUtil.notifyRequestPermissionGranted(permission);
            return;
        }
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSION, permission);
        activity.startActivity(intent);
    }

    /**
     * 录屏时，请求录屏所需权限（与 requestPermission 同一流程）
     */
    public static void requestPermissionNew(Activity activity, String permission) {
        requestPermission(activity, permission);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String permission = getIntent().getStringExtra(EXTRA_PERMISSION);
        LogUtil.d(TAG, "request permission " + permission);
        // 6.0 以下安装时即已授权
        if (!AndroidVersion.hasMarshmallow()) {
            CommonUtil.notifyRequestPermissionGranted(permission);
            finish();
            return;
        }
        // The permission is asked as a one-element array, so the result handler only looks at
        // index 0.
        requestPermissions(new String[]{permission}, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request arrives with an empty permissions array; nothing is reported, but
        // the activity still finishes.
        if (requestCode == REQUEST_CODE && permissions.length > 0) {
            // A non-empty permissions array with an empty grantResults array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogUtil.d(TAG, "granted " + permissions[0]);
                CommonUtil.notifyRequestPermissionGranted(permissions[0]);
            } else {
                LogUtil.d(TAG, "denied " + permissions[0]);
                CommonUtil.notifyRequestPermissionDenied(permissions[0]);
            }
        }
        finish();
    }
}
