package com.snail.mobilesdk.core.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.snail.mobilesdk.core.MobileSDK;
import com.snail.mobilesdk.core.activity.PermissionActivity;
import com.snail.mobilesdk.core.log.LogUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {
    public static final String TAG = "CommonUtil";

    /**
     * Resource type names accepted as the type argument of getResId, which passes them on to
     * Resources.getIdentifier.
     */
    public static final String TYPE_LAYOUT = "layout";
    public static final String TYPE_DRAWABLE = "drawable";
    public static final String TYPE_ID = "id";
    public static final String TYPE_STRING = "string";
    public static final String TYPE_COLOR = "color";

    /**
     * ShareUtil key under which getDeviceID stores the identifier it first produces.
     */
    public static final String SHARE_DEVICE_ID = "u_d_s";
    /**
     * ShareUtil key holding the language code saved by setSelectedLanguage; an empty value sends
     * getString to the built-in defaults.
     */
    public static final String SELECTED_LANGUAGE = "select_language_key";
    /**
     * Filled lazily by getLifeCycleId and held only in memory, so a new process gets a new value;
     * because the field is public, clearing it makes the next call generate a fresh one.
     */
    public static String lifeCycleId;
    /**
     * Translation table read by getStringFromJson: a JSON array of objects, each with a "lang"
     * code and one object per node mapping keys to text; while null or empty, getString skips the
     * JSON path.
     */
    public static String translationJson;

    public static String getAppPackage() {
        return MobileSDK.getContext().getPackageName();
    }

    /**
     * Returns the versionName of this package; any failure, including a missing package, is logged
     * and yields null.
     */
    public static String getAppVersion() {
        try {
            return MobileSDK.getContext().getPackageManager().getPackageInfo(getAppPackage(), 0).versionName;
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * 获取资源ID
     * @param name
     * @param type layout,string,id
     * @return
     */
    public static int getResId(String name, String type){
        // Looks the name up in the package of MobileSDK's context; getIdentifier returns 0 when no
        // resource of that name and type exists.
        return MobileSDK.getContext().getResources().getIdentifier(name, type, MobileSDK.getContext().getPackageName());
    }

    public static int getResId(Context context, String name, String type){
        // The resources come from the given context but the package name still comes from
        // MobileSDK.getContext(), so both must refer to the same app for a lookup to succeed.
        return context.getResources().getIdentifier(name, type, MobileSDK.getContext().getPackageName());
    }

    /**
     * Example: with selected language "en" and translationJson set, node "login" and key "title"
     * read the "title" entry of the "login" object inside the "en" entry; any exception not
     * handled further down is logged and gives "".
     */
    public static String getString(String node, String key) {
        String value = "";
        try{
            if(TextUtils.isEmpty(getSelectedLanguage()) || TextUtils.isEmpty(translationJson)) {
                value = getDefaultString(node, key);
            } else {
                value = getStringFromJson(node, key);
            }
        } catch(Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }
        return value;
    }

    /**
     * Only the language code is compared, ignoring case, so any "zh" locale such as zh_CN or zh_TW
     * uses the Chinese table and every other locale the English one.
     */
    public static String getDefaultString(String node, String key) {
        if ("zh".equalsIgnoreCase(getSystemLanguage())) {
            return Language.Chinese.get(node, key);
        } else {
            return Language.English.get(node, key);
        }
    }

    /**
     * Parses translationJson on every call and scans entries in order, so the first entry whose
     * "lang" equals the selected code wins; a missing node or key throws JSONException, which is
     * logged as a warning.
     */
    public static String getStringFromJson(String node, String key) {
        try {
            String selectedLanguage = getSelectedLanguage();

            JSONArray jsonArray = new JSONArray(translationJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject languageRoot = jsonArray.getJSONObject(i);

                if (selectedLanguage.equals(languageRoot.getString("lang"))) {
                    JSONObject nodeRoot = languageRoot.getJSONObject(node);
                    return nodeRoot.getString(key);
                }
            }
        } catch (JSONException e) {
            LogUtil.w(TAG, e.getMessage());
        }

        // Reached when no entry matches the selected language or the lookup threw JSONException,
        // so callers get the built-in text instead of an error.
        return getDefaultString(node, key);
    }

    /**
     * 获取网络连接状态
     * @return
     */
    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) MobileSDK.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            // The active network must exist, be available and be connected; a missing
            // ConnectivityManager or any other failure lands in the catch and gives false.
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 可用内存大小
     * @return
     */
    public static long getAvailableMemorySize() {
        // availMem is in bytes, as reported by ActivityManager.MemoryInfo.
        ActivityManager.MemoryInfo outInfo = getMemoryInfo();

        long availMem = outInfo.availMem;
        LogUtil.d(TAG, "FreeMemory Size is " + availMem + " bytes");

        return availMem;
    }

    /**
     * 获取IP地址
     *
     * @return 返回当前设备的ip地址
     */
    public static String getIPAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enAddress = networkInterface.getInetAddresses(); enAddress.hasMoreElements(); ) {
                    InetAddress inetAddress = enAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String exp = "^\\d+\\.\\d+\\.\\d+\\.\\d+$";
                        if (inetAddress.getHostAddress().matches(exp)) {
                            String ip = inetAddress.getHostAddress();
                            return TextUtils.isEmpty(ip) ? "0.0.0.0" : ip;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }

        return "0.0.0.0";
    }

    /**
     * 获取MAC地址，获取失败返回 ""
     *
     * @return
     */
    public static String getMacAddress() {
        // When AndroidVersion.hasMarshmallow() is true the Wi-Fi service is not queried at all and
        // "" is returned directly.
        if (AndroidVersion.hasMarshmallow()) {
            return "";
        }

        try {
            // WifiManager is taken from the application context; a missing service or any
            // exception yields "", while a non-null WifiInfo's getMacAddress result is returned as
            // is.
            WifiManager wifi = (WifiManager) MobileSDK.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();

            if (info == null) {
                return "";
            }
            return info.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取设备序列号
     * @return 序列号
     */
    public static String getSerial() {
        return Build.SERIAL;
    }

    /**
     * 获取运营商信息
     * @return
     */
    public static String getProviderName() {
        // Starts as "" so that a failed or null getSubscriberId result ends at the "0" return
        // below.
        String providerId = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) MobileSDK.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            providerId = telephonyManager.getSubscriberId();
        } catch (Exception e) {
            LogUtil.w(TAG, e.getMessage());
        }
        //0 未知，1联通，2移动，3电信

        if(!TextUtils.isEmpty(providerId)) {
            // Maps the first five digits of the subscriber ID to the codes listed above: 46000 and
            // 46002 give "2", 46001 gives "1", 46003 gives "3"; any other prefix gives "0".
            if (providerId.startsWith("46000") || providerId.startsWith("46002")) {
                return "2";
            } else if (providerId.startsWith("46001")) {
                return "1";
            } else if (providerId.startsWith("46003")) {
                return "3";
            }
        }

        return "0";
    }

    /**
     * 获取设备标识
     * @return 唯一标识的字符串
     */
    public static String getDeviceID() {
        // A stored ID is returned first, so the value stays fixed after the first call until the
        // preference is cleared.
        String uuid = ShareUtil.read(SHARE_DEVICE_ID, "");
        if (!TextUtils.isEmpty(uuid)) {
            return uuid;
        }

        uuid = getSerial();
        // Serials that are empty, four characters or shorter, or equal to "android" ignoring case
        // are replaced by a random UUID; for example "1234" is rejected while "ABCDE" is kept.
        if (TextUtils.isEmpty(uuid) || uuid.length() <= 4 || "android".equalsIgnoreCase(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        // Saving here is what lets later calls skip the serial check and return the same ID.
        ShareUtil.save(SHARE_DEVICE_ID, uuid);
        return uuid;
    }

    public static String getDeviceName() {
        return Build.BRAND + " " + Build.MODEL;
    }

    public static int getScreenWidth(){
        WindowManager windowManager = (WindowManager) MobileSDK.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaysMetrics = new DisplayMetrics();

        // getRealMetrics measures the whole display including system bars; older versions fall
        // back to getMetrics, which may leave them out.
        if (AndroidVersion.hasJellyBeanMR1()) {
            windowManager.getDefaultDisplay().getRealMetrics(displaysMetrics);
        } else {
            windowManager.getDefaultDisplay().getMetrics(displaysMetrics);
        }

        return displaysMetrics.widthPixels;
    }

    /**
     * Same measurement as getScreenWidth but returns heightPixels; both follow the current
     * rotation, so width and height swap when the device turns.
     */
    public static int getScreenHeight(){
        WindowManager windowManager = (WindowManager) MobileSDK.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaysMetrics = new DisplayMetrics();

        if (AndroidVersion.hasJellyBeanMR1()) {
            windowManager.getDefaultDisplay().getRealMetrics(displaysMetrics);
        } else {
            windowManager.getDefaultDisplay().getMetrics(displaysMetrics);
        }

        return displaysMetrics.heightPixels;
    }

    /**
     * 获取屏幕像素密度
     * @return 像素密度
     */
    public static int getScreenDpi() {
        // Returns DisplayMetrics.densityDpi, the logical density in dots per inch, for example
        // 480.
        WindowManager wm = (WindowManager) MobileSDK.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        return metrics.densityDpi;
    }

    /**
     * 获取当前应用生命周期
     * @return
     */
    public static String getLifeCycleId() {
        // A UUID without its four hyphens, leaving 32 hexadecimal characters; generated once and
        // then reused for the rest of the process.
        if (TextUtils.isEmpty(lifeCycleId)) {
            lifeCycleId = UUID.randomUUID().toString().replace("-", "");
        }

        LogUtil.d(TAG, "lifeCycleId is " + lifeCycleId);
        return lifeCycleId;
    }

    public static String getDirPath(String toDir) {
        String dirPath = null;
        // App-specific external storage is used when external storage is mounted, internal files
        // storage otherwise; both place the directory under a "mobilesdk/" subfolder.
        if (CommonUtil.isMountedSDCard()){
            //sdcard
            File diskCache = MobileSDK.getContext().getExternalFilesDir("mobilesdk/"+toDir);
            // getExternalFilesDir can return null, and then this method returns null.
            if(diskCache != null){
                if(!diskCache.exists()){
                    diskCache.mkdirs();
                }
                dirPath = diskCache.getPath();
            }
        }else{
            //data
            dirPath = MobileSDK.getContext().getFilesDir().getPath() + "/mobilesdk/" + toDir;
            File file = new File(dirPath);
            if(!file.exists()){
                file.mkdirs();
            }
        }
        return dirPath;
    }

    public static String getAbsolutePath() {
        try {
            // An empty name gives the app's external files root; a null result throws on exists()
            // and the catch turns it into "".
            File file = MobileSDK.getContext().getExternalFilesDir("");
            if(!file.exists()) {
                file.mkdirs();
            }
            return file.getPath();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 判断设备是否root
     * @return
     */
    public static boolean isRoot() {
        boolean root = false;
        try {
            // Root is reported when either su binary exists; an exception during the checks leaves
            // false.
            if ((!new File("/system/bin/su").exists()) && (!new File("/system/xbin/su").exists())) {
                root = false;
            } else {
                root = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return root;
    }

    public static boolean isFirstLaunch() {
        // Reads the IS_FIRST_LAUNCH flag, with false as the default when nothing has been stored.
        return ShareUtil.read(Const.Core.IS_FIRST_LAUNCH, false);
    }

    /**
     * 判断SD卡是否可用
     * @return
     */
    public static boolean isMountedSDCard(){
        // Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) returns false.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            return true;
        }
        return false;
    }

    /**
     * 获取网络类型
     *
     * 0 未知；1 Wifi；2 2G；3 3G；4 4G
     *
     * @return
     */
    public static String getNetworkType() {
        ConnectivityManager connManager = (ConnectivityManager) MobileSDK.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is checked first, so a connected Wi-Fi gives "1" even when mobile data is also up.
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            NetworkInfo.State state = networkInfo.getState();
            if (state == NetworkInfo.State.CONNECTED) {
                return "1";
            }
        }

        // The mobile subtype is classified without checking its connection state; UNKNOWN gives
        // "0", the listed 2G types "2", LTE "4", the listed 3G types "3", and a missing mobile
        // NetworkInfo gives "0".
        networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
            int type = networkInfo.getSubtype();
            LogUtil.d(TAG, "network type is " + type);
            switch (type) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return "0";
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4";

                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "3";

                // Subtypes not listed above, including newer ones, are reported as "3".
                default:
                    return "3";
            }
        } else {
            return "0";
        }
    }

    /**
     * 校验方法是否存在
     * @param className 类全路径名称
     * @param methodName 方法名称
     * @return
     */
    public static boolean isMethodExist(String className, String methodName) {
        try {
            // Class.forName loads and initializes the class; an unknown name throws and is caught,
            // giving false. getMethods covers only public methods, inherited ones included, and
            // matching is by name alone, ignoring parameters.
            Class<?> clazz = Class.forName(className);
            Method[] methods = clazz.getMethods();
            for (Method method : methods) {
                if (methodName.equals(method.getName())) {
                    LogUtil.d(TAG, "find " + methodName + " method in " + className);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.d(TAG, "Not find " + methodName + "  method in " + className);
        return false;
    }

    public static boolean checkPermissionGranted(String permission) {
        // When ContextCompat has no checkSelfPermission, the permission is assumed granted and
        // true is returned.
        if (isMethodExist("android.support.v4.content.ContextCompat", "checkSelfPermission")) {
            return ContextCompat.checkSelfPermission(MobileSDK.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }

    /**
     * Holds only the listener of the latest request; a new request replaces it, and it is not
     * cleared after a result, so later notifications still reach it.
     */
    private static PermissionListener permissionListener;
    public static void requestPermission(Activity activity, String permission, PermissionListener listener) {
        permissionListener = listener;
        PermissionActivity.requestPermission(activity, permission);
    }

    public static void requestPermissionNew(Activity activity, String permission, PermissionListener listener) {
        permissionListener = listener;
        PermissionActivity.requestPermissionNew(activity, permission);
    }

    /**
     * Results go to whichever listener was registered last; with none registered the notification
     * is dropped.
     */
    public static void notifyRequestPermissionGranted(String permission) {
        if (permissionListener != null) {
            permissionListener.onGranted(permission);
        }
    }
    public static void notifyRequestPermissionDenied(String permission) {
        if (permissionListener != null) {
            permissionListener.onDenied(permission);
        }
    }

    public static String getAppName() {
        // 清单中 label 为字面字符串时 labelRes 为 0，由 PackageManager 读出两种写法的名称
        return MobileSDK.getContext().getPackageManager().getApplicationLabel(MobileSDK.getContext().getApplicationInfo()).toString();
    }

    public static int getScreenOrientation() {
        // Returns Configuration.orientation, for example ORIENTATION_PORTRAIT (1) or
        // ORIENTATION_LANDSCAPE (2).
        Configuration configuration = MobileSDK.getContext().getResources().getConfiguration();
        return configuration.orientation;
    }

    public static String getSelectedLanguage() {
        // "" when no language has been chosen, which makes getString use the system-language
        // defaults.
        return ShareUtil.read(SELECTED_LANGUAGE, "");
    }

    public static void setSelectedLanguage(String language) {
        ShareUtil.save(SELECTED_LANGUAGE, language);
    }

    /**
     * Only the ISO language code, such as "zh" or "en", without the country.
     */
    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDefaulLanguage(String zh, String en) {
        // Unlike getDefaultString this comparison is case-sensitive; Locale.getLanguage returns
        // lower-case codes, so the two agree.
        if (getSystemLanguage().equals("zh")) {
            return zh;
        }
        return en;
    }

    /**
     * 检测增量包
     */
    @SuppressWarnings("unused")
    public static void checkForPatches() {
        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
    }

    /**
     * 获取系统版本号
     * @return
     */
    public static String getOSVersion(){
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取总内存
     * @return 单位：KB
     */
    private static long getTotalMemoryFromMeminfo(){
        // Fallback of 40000 KB, returned when running, reading or parsing fails.
        long mTotal = 40 * 1000L;
        try {
            Process process = Runtime.getRuntime().exec("cat proc/meminfo");
            InputStream is = process.getInputStream();
            StringBuilder  sb = new StringBuilder();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                sb.append(new String(buffer, 0, len));
            }

            // The first line is taken as the total; e.g. "MemTotal:  2048000 kB" splits on spaces
            // into "MemTotal:", "2048000" and "kB", and index 1 gives 2048000.
            String[] infos = sb.toString().split("[\n]+");
            mTotal = Long.parseLong(infos[0].trim().split("[ ]+")[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mTotal;
    }

    /**
     * 获取软件占用内存信息
     * @return
     */
    public static int getCostMemorySize() {
        // Returns the total PSS, in kilobytes, of the running process whose name equals the
        // package name; 0 when no process matches or a call fails.
        try {
            ActivityManager mActivityManager = (ActivityManager) MobileSDK.getContext().
                    getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList = mActivityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcessesList) {
                String processName = runningAppProcessInfo.processName;
                Debug.MemoryInfo[] memoryInfo = mActivityManager.getProcessMemoryInfo(new int[]{runningAppProcessInfo.pid});
                int totalPss = memoryInfo[0].getTotalPss();

                if (getAppPackage().equals(processName)) {
                    return totalPss;
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }
        return 0;
    }

    /**
     * 获取总内存
     *
     * 如果版本小于4.1，使用读proc/meminfo的方法获取总内存，
     * 其他版本使用ActivityManager.getMemoryInfo(MemoryInfo outInfo)方法获取总内存；
     *
     * @return 总内存，单位byte
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    public static long getTotalMemory(){
        // Below Jelly Bean MemoryInfo has no totalMem, so the meminfo value in KB is multiplied by
        // 1024; e.g. 2048000 KB becomes 2097152000 bytes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return getTotalMemoryFromMeminfo() * 1024;
        }

        return getMemoryInfo().totalMem;
    }

    private static ActivityManager.MemoryInfo getMemoryInfo() {
        // Fills a fresh MemoryInfo from ActivityManager; shared by getAvailableMemorySize and
        // getTotalMemory.
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();

        ActivityManager am = (ActivityManager) MobileSDK.getContext().getSystemService(Activity.ACTIVITY_SERVICE);
        am.getMemoryInfo(outInfo);
        return outInfo;
    }

    /**
     * 获取CPU信息
     * @return
     */
    public static String getCpu() {
        String[] CPU_INFO_CMD = {"/system/bin/cat", "/proc/cpuinfo"};
        // Stays "" if starting the process or reading fails with IOException.
        String result = "";

        try {
            ProcessBuilder cmd = new ProcessBuilder(CPU_INFO_CMD);
            Process process = cmd.start();

            InputStream in = process.getInputStream();
            byte[] re = new byte[1024];

            // only the first block of output is returned
            int len = in.read(re);
            if (len != -1){
                result = result + new String(re, 0, len);
            }

            in.close();
            process.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * 获取CPU框架
     * @return
     */
    public static String getCpuFramework() {
        // Build.CPU_ABI, the primary ABI name such as "arm64-v8a".
        return Build.CPU_ABI;
    }

    /**
     * 获取CPU核数
     * @return CPU核数
     */
    public static int getCpuCores() {
        // Counts entries of /sys/devices/system/cpu accepted by CpuFilter; if listFiles returns
        // null the NullPointerException is caught and 1 is returned. The log tag here is the
        // literal "TAG".
        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());

            LogUtil.d("TAG", "CPU　is " + files.length + "核");
            return files.length;
        } catch(Exception e) {
            return 1;
        }
    }

    /**
     * CPU信息过滤
     */
    private static class CpuFilter implements FileFilter {
        /**
         * Accepts "cpu0" through "cpu9"; since Pattern.matches needs the whole name to fit,
         * "cpufreq", "cpuidle" and "cpu10" are rejected.
         */
        @Override
        public boolean accept(File pathname) {
            //Check if filename is "cpu", followed by a single digit number
            if(Pattern.matches("cpu[0-9]", pathname.getName())) {
                return true;
            }
            return false;
        }
    }

    /**
     * Diagonal size in inches from pixel size and physical dpi; e.g. 1080x1920 at 400 dpi on both
     * axes gives sqrt(2.7² + 4.8²) = sqrt(30.33), about 5.51. Any failure returns -1.
     */
    public static double getScreenSizeOfDevice() {
        try {
            Point point = new Point();

            WindowManager mWm = (WindowManager) MobileSDK.getContext().getSystemService(Context.WINDOW_SERVICE);

            // getRealSize includes system bars on Jelly Bean MR1 and later; older versions use the
            // deprecated getWidth and getHeight.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mWm.getDefaultDisplay().getRealSize(point);
            } else {
                point.x = mWm.getDefaultDisplay().getWidth();
                point.y = mWm.getDefaultDisplay().getHeight();
            }

            DisplayMetrics dm = MobileSDK.getContext().getResources().getDisplayMetrics();

            // point.x is an int and xdpi a float, so the division is floating-point rather than
            // truncating.
            double x = Math.pow(point.x / dm.xdpi, 2);
            double y = Math.pow(point.y / dm.ydpi, 2);
            return Math.sqrt(x + y);
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

}
