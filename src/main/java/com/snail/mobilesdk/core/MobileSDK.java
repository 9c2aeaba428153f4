/*
 * Holds SDK-wide static state: the application Context, a lazily built shared OkHttpClient, a
 * memory-callback listener and a main-thread Handler. initialize has to run first, because the
 * install-check and copy helpers reach the Context through getContext. It records whether this is
 * the first launch, creates a new life-cycle id, loads translation.json from assets and registers
 * a receiver that feeds battery level and temperature to BatteryUtil. It then compares stored
 * install times with the package's last update time and, on an upgrade, copies the asset files
 * listed in ResFileList.dat to the external files directory.
 */
package com.snail.mobilesdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.snail.mobilesdk.core.log.LogUtil;
import com.snail.mobilesdk.core.network.NetworkLoggingInterceptor;
import com.snail.mobilesdk.core.util.BatteryUtil;
import com.snail.mobilesdk.core.util.CommonUtil;
import com.snail.mobilesdk.core.util.Const;
import com.snail.mobilesdk.core.util.FileUtil;
import com.snail.mobilesdk.core.util.ShareUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class MobileSDK {

    private static final String TAG = "MobileSDK";

    /**
     * Built on the first call to getOkHttpClient and reused afterwards.
     */
    private static OkHttpClient okHttpClient;

    private static Context sContext;

    private static OnMemoryCallbacks callListener = null;

    public static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True only when this process detected an upgrade install and copied at least one file the
     * manifest lists.
     */
    private static boolean isUpgradeInstall = false;

    /**
     * Each call creates a fresh life-cycle id, a random UUID with its hyphens removed (32 hex
     * characters), which the crash handler compares against the id it saved after a successful
     * upload.
     */
    public static void initialize(Context context) {
        sContext = context;
        //保存app是否是第一次运行
        if (ShareUtil.contains(Const.Core.IS_FIRST_LAUNCH)) {
            // Presence of the key alone decides the flag: the very first run stores true, and
            // every later run finds the key and overwrites it with false.
            LogUtil.i(TAG, "is not first launch");
            ShareUtil.save(Const.Core.IS_FIRST_LAUNCH, false);
        } else {
            LogUtil.i(TAG, "is first launch");
            ShareUtil.save(Const.Core.IS_FIRST_LAUNCH, true);
        }
        //初始化 LifeCycleId
        CommonUtil.lifeCycleId = UUID.randomUUID().toString().replace("-", "");
        //加载翻译json
        CommonUtil.translationJson = FileUtil.readFromAssets("translation.json");

        //注册电池广播
        BatteryBroadcastReceiver batteryBroadcastReceiver = new BatteryBroadcastReceiver();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the current
        // battery state right after registering, not only on later changes.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        sContext.registerReceiver(batteryBroadcastReceiver, intentFilter);
        //覆盖安装时拷贝资源
        handleResCopyLogic();
    }

    public static Context getContext() {
        return sContext;
    }

    public static void cleanContext() {
        sContext = null;
    }

    /**
     * Synchronized so concurrent first calls build a single client; it uses 20-second connect,
     * read and write timeouts and logs traffic through NetworkLoggingInterceptor.
     */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(new NetworkLoggingInterceptor())
                    .build();
        }
        return okHttpClient;
    }

    public static void setCallListener(OnMemoryCallbacks listener){
        MobileSDK.callListener = listener;
        LogUtil.d(TAG, "setCallListener  Listener == " + listener);
    }

    public static OnMemoryCallbacks getCallListener(){
        return MobileSDK.callListener;
    }

    public static boolean isUpgradeInstall() {
        return isUpgradeInstall;
    }

    // 处理res资源文件拷贝逻辑
    private static void handleResCopyLogic(){
        // INSTALL_TIME1 and INSTALL_TIME2 hold the previous and latest install times seen.
        // Example: the first run stores firstInstallTime T0 in both; after an update
        // lastUpdateTime T1 differs from INSTALL_TIME2, so the pair becomes T0 and T1 and the copy
        // runs; the next run finds T1 again and copies nothing.
        try {
            //判断是否是覆盖安装
            String installTime1 = ShareUtil.read(Const.Core.INSTALL_TIME1,null);
            String installTime2 = ShareUtil.read(Const.Core.INSTALL_TIME2,null);
            if (installTime1 != null && installTime2 != null){
                //上次安装时间 与 本次安装时间 不一致，则为覆盖安装
                PackageManager pm = getContext().getPackageManager();
                PackageInfo pkgInfo = pm.getPackageInfo(getContext().getPackageName(), 0);
                String lastUpdateTime = String.valueOf(pkgInfo.lastUpdateTime);
                LogUtil.d(TAG, "last update time  " + lastUpdateTime );

                // The times shift before the check, which still uses the installTime2 read above,
                // so the copy is attempted once per update even if it fails.
                ShareUtil.save(Const.Core.INSTALL_TIME1, installTime2);
                ShareUtil.save(Const.Core.INSTALL_TIME2, lastUpdateTime);
                if (!installTime2.equals(lastUpdateTime)) {
                    //拷贝清单文件（默认的文件：ResFileList.dat）到外部存储
                    final String manifestFileName = "ResFileList.dat";
                    // Two passes: first the manifest itself is copied out of assets, then each
                    // non-empty line of that copy names an asset to copy.
                    List<String> resourceList = new ArrayList<>();
                    resourceList.add(manifestFileName);
                    if (copyResource(resourceList)) {
                        //拷贝完成，读取清单文件，进行资源的拷贝
                        File externalFileDir = getContext().getExternalFilesDir(null);
                        if (externalFileDir != null) {
                            BufferedReader reader = null;
                            try {
                                // Cleared so the second pass copies only the names the manifest
                                // lists.
                                resourceList.clear();
                                FileReader fr = new FileReader(externalFileDir.getPath() + "/" + manifestFileName);
                                reader = new BufferedReader(fr);
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    if (!TextUtils.isEmpty(line)) {
                                        resourceList.add(line.trim());
                                    }
                                }
                                // The upgrade flag depends only on this second pass copying at
                                // least one file.
                                if(copyResource(resourceList)){
                                    isUpgradeInstall = true;
                                }
                            }finally {
                                if (reader != null) {
                                    reader.close();
                                }
                            }
                        }
                    }else{
                        LogUtil.d(TAG,"没有发现资源需要拷贝");
                    }
                }
            } else {
                //安装之后第一次拉起
                LogUtil.d(TAG,"first run after app was installed");
                PackageManager pm = getContext().getPackageManager();
                PackageInfo pkgInfo = pm.getPackageInfo(getContext().getPackageName(), 0);
                String installTime = String.valueOf(pkgInfo.firstInstallTime);
                LogUtil.d(TAG, "install time is " + installTime);
                ShareUtil.save(Const.Core.INSTALL_TIME1, installTime);
                ShareUtil.save(Const.Core.INSTALL_TIME2, installTime);
            }
        }catch (Exception e){
            // Exceptions from the package lookup or file I/O are printed here and do not reach
            // initialize.
            e.printStackTrace();
        }
    }

    /**
     * Copies each top-level asset whose name is in resourceList into the external files directory,
     * overwriting same-named files. Names are matched against assetManager.list(""), so entries
     * containing a subdirectory path never match. Returns true if at least one file was copied;
     * false if the directory is unavailable, the list is null or empty, nothing matched, or any
     * exception occurs, even after earlier files were copied.
     */
    private static boolean copyResource(List<String> resourceList) {
        File externalFileDir = getContext().getExternalFilesDir(null);
        if (externalFileDir == null){
            LogUtil.d(TAG,"目标目录不存在，资源拷贝失败");
            return false;
        }

        if (resourceList == null || resourceList.isEmpty()) {
            LogUtil.d(TAG,"resource list is empty. abort operation.");
            return false;
        }

        LogUtil.d(TAG,"resource list is " + resourceList);
        boolean isCopySuccess = false;
        AssetManager assetManager = getContext().getAssets();
        try {
            String[] resList = assetManager.list("");
            if (resList != null && resList.length > 0) {
                //遍历res并根据清单执行拷贝
                for (String fileName : resList) {
                    if (resourceList.contains(fileName)) {
                        BufferedInputStream bis = null;
                        BufferedOutputStream bos = null;
                        try {
                            InputStream inputStream = assetManager.open(fileName,AssetManager.ACCESS_BUFFER);
                            bis = new BufferedInputStream(inputStream);
                            FileOutputStream out = new FileOutputStream(externalFileDir.getPath() + "/" + fileName);
                            bos = new BufferedOutputStream(out);
                            // Streams in 1 KB chunks, flushing after each chunk.
                            byte[] b = new byte[1024];
                            int len;
                            while ((len = bis.read(b)) != -1) {
                                bos.write(b, 0, len);
                                bos.flush();
                            }
                            isCopySuccess = true;
                            LogUtil.d(TAG,"copy " + fileName + " success");
                        } finally {
                            if (bis != null) {
                                bis.close();
                            }
                            if (bos != null) {
                                bos.close();
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            LogUtil.e("TAG",e.getMessage(),e);
            return false;
        }
        return isCopySuccess;
    }

    public interface OnMemoryCallbacks{
        void componentCallbacks(int level);
    }


     static class BatteryBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: level 45 with scale 50 gives 45 * 100 / 50 = 90 percent, and a temperature
            // extra of 315 gives 31.5 ℃, since it is in tenths of a degree; missing level and
            // scale both default to 100, giving 100.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra("level", 100);
                int scale = intent.getIntExtra("scale", 100);
                int temperature = intent.getIntExtra("temperature", 0);
                int batteryLevel = level * 100 / scale;
                float temp = temperature / 10.0F;
                LogUtil.d(TAG, "battery level is " + batteryLevel);
                LogUtil.d(TAG, "battery temp is " + temp + "℃");
                // Only a percentage from 0 to 100 is passed on, while the temperature is passed on
                // without a check.
                if (batteryLevel >= 0 && batteryLevel <= 100){
                    BatteryUtil.setBatteryLevel(batteryLevel);
                }
                BatteryUtil.setBatteryTemp(temp);
            }
        }

    }



}
