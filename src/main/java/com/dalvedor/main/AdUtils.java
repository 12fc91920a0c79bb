/*
 * Static helpers for the push SDK. Preference getters and setters use SharedPreferences in private
 * mode and commit synchronously. The prefixed push settings all live in the one file named by
 * PREFS under keys such as d_interval or t_pushnum, which keeps a formal and a trial schedule
 * apart. Other helpers format dates, pick random numbers, report network type and IMEI, serialize
 * objects to private files, build the JSON for device and ad requests, and load cached images.
 */
package com.dalvedor.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import com.dalvedor.c.d.StoragePaths;
import com.dalvedor.c.f.LocationTracker;

/**
 * 工具类：配置存取、日期、设备信息、网络状态等
 */
public final class AdUtils {

    /** SDK 版本 */
    private static final String SDK_VERSION = "4.0";

    /** 所有带前缀的配置所在的文件 */
    private static final String PREFS = "airpush";

    private static final Random RANDOM = new Random();

    private AdUtils() {
    }

    private static SharedPreferences prefs(Context context, String file) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    // ===== 配置存取；最后一个参数 key 不使用，值按原样保存 =====

    public static String getStringPref(Context context, String file, String name, String defValue, String key) {
        // name is the key inside the given file; e.g. file PREFS with name d_endhour reads the
        // stored end hour.
        return prefs(context, file).getString(name, defValue);
    }

    public static void putStringPref(Context context, String file, String name, String value, String key) {
        // commit blocks until the write finishes, so a caller on the main thread waits on disk
        // I/O; its boolean result is dropped.
        prefs(context, file).edit().putString(name, value).commit();
    }

    public static int getIntPref(Context context, String file, String name, int defValue, String key) {
        return prefs(context, file).getInt(name, defValue);
    }

    public static void putIntPref(Context context, String file, String name, int value, String key) {
        prefs(context, file).edit().putInt(name, value).commit();
    }

    public static boolean getBooleanPref(Context context, String file, String name, boolean defValue, String key) {
        return prefs(context, file).getBoolean(name, defValue);
    }

    public static void putBooleanPref(Context context, String file, String name, boolean value, String key) {
        prefs(context, file).edit().putBoolean(name, value).commit();
    }

    private static long getLong(Context context, String name, long defValue) {
        // In this class longs are stored only through these two helpers and only in PREFS. Reading
        // such a key with getIntPref would throw ClassCastException.
        return prefs(context, PREFS).getLong(name, defValue);
    }

    private static void putLong(Context context, String name, long value) {
        prefs(context, PREFS).edit().putLong(name, value).commit();
    }

    // ===== 带前缀（"d" 正式，"t" 试玩）的推送配置，保存为 前缀_名称 =====

    public static long getCurrentDate(Context context, String prefix, long defValue) {
        // Example: prefix "d" reads d_currentdate from PREFS and falls back to defValue when it is
        // absent.
        return getLong(context, prefix + "_currentdate", defValue);
    }

    public static void saveCurrentDate(Context context, String prefix, long value) {
        putLong(context, prefix + "_currentdate", value);
    }

    public static int getAlreadyPushNum(Context context, String prefix, int defValue) {
        return getIntPref(context, PREFS, prefix + "_alreadypushnum", defValue, null);
    }

    public static void saveAlreadyPushNum(Context context, String prefix, int value) {
        putIntPref(context, PREFS, prefix + "_alreadypushnum", value, null);
    }

    public static boolean getOpenWeb(Context context, String prefix, boolean defValue) {
        return getBooleanPref(context, PREFS, prefix + "_openweb", defValue, null);
    }

    public static void saveOpenWeb(Context context, String prefix, boolean value) {
        putBooleanPref(context, PREFS, prefix + "_openweb", value, null);
    }

    public static int getInterval(Context context, String prefix, int defValue) {
        return getIntPref(context, PREFS, prefix + "_interval", defValue, null);
    }

    public static void saveInterval(Context context, String prefix, int value) {
        putIntPref(context, PREFS, prefix + "_interval", value, null);
    }

    public static int getPushNum(Context context, String prefix, int defValue) {
        return getIntPref(context, PREFS, prefix + "_pushnum", defValue, null);
    }

    public static void savePushNum(Context context, String prefix, int value) {
        putIntPref(context, PREFS, prefix + "_pushnum", value, null);
    }

    public static long getPushTime(Context context, String prefix, long defValue) {
        return getLong(context, prefix + "_pushtime", defValue);
    }

    public static void savePushTime(Context context, String prefix, long value) {
        putLong(context, prefix + "_pushtime", value);
    }

    public static int getIsPush(Context context, String prefix, int defValue) {
        return getIntPref(context, PREFS, prefix + "_ispush", defValue, null);
    }

    public static void saveIsPush(Context context, String prefix, int value) {
        putIntPref(context, PREFS, prefix + "_ispush", value, null);
    }

    /**
     * Hours are kept as strings such as "00:00" or "24:00" and can be read back with getStringPref
     * under PREFS and keys like d_endhour.
     */
    public static void saveStartHour(Context context, String prefix, String value) {
        putStringPref(context, PREFS, prefix + "_starthour", value, null);
    }

    public static void saveEndHour(Context context, String prefix, String value) {
        putStringPref(context, PREFS, prefix + "_endhour", value, null);
    }

    public static void saveFirstTime(Context context, String prefix, int value) {
        putIntPref(context, PREFS, prefix + "_firsttime", value, null);
    }

    public static void saveIsFirstOpen(Context context, String prefix, int value) {
        putIntPref(context, PREFS, prefix + "_isfirstopen", value, null);
    }

    // ===== 其他 =====

    public static String formatDate(String pattern, long millis) {
        // A new SimpleDateFormat per call means no formatter instance is shared between threads.
        // It uses the default locale and time zone.
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * @return [0, n) 之间的随机数
     */
    public static int randomInt(int n) {
        // n must be positive, because nextInt throws IllegalArgumentException for 0 or less.
        // Example: randomInt(3) returns 0, 1 or 2.
        return RANDOM.nextInt(n);
    }

    /**
     * @return 无网络时为 0，WIFI 为 1，其他网络为 2
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, and a network that is present
        // but not connected also counts as 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Any connected type other than Wi-Fi, such as mobile, maps to 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    /**
     * @return 设备 IMEI，取不到时为空串
     */
    public static String getImei(Context context) {
        try {
            // getDeviceId needs phone-state permission. Without it a SecurityException is caught
            // and an empty string returned, as for a null id.
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * 把对象序列化到应用的 files 目录
     */
    public static void writeObjectToFile(Context context, String name, Object object) throws IOException {
        // openFileOutput in private mode overwrites any file of that name. The stream is closed in
        // finally even when writeObject fails, e.g. on a non-serializable object.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
        try {
            out.writeObject(object);
        } finally {
            out.close();
        }
    }

    /**
     * 设备信息：设备号、型号、系统、网络类型和经纬度
     */
    public static JSONObject buildDeviceJson(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("devid", getImei(context));
        json.put("model", Build.MODEL);
        json.put("os", "android " + Build.VERSION.RELEASE);
        json.put("nettype", getNetworkType(context));
        // The coordinates come from the LocationTracker singleton that AdService starts in
        // onCreate, so they hold whatever it last recorded.
        json.put("lat", LocationTracker.getInstance().getLatitude());
        json.put("lng", LocationTracker.getInstance().getLongitude());
        return json;
    }

    /**
     * 广告上报信息：广告ID、设备号和 SDK 版本
     */
    public static JSONObject buildAdJson(Context context, String adId) {
        JSONObject json = new JSONObject();
        try {
            json.put("adid", adId);
            json.put("devid", getImei(context));
            json.put("adsdkversion", SDK_VERSION);
        } catch (JSONException e) {
            // put 只在键为 null 或数值非有限时抛出
        }
        return json;
    }

    /**
     * @return 图片缓存目录中该名称的图片，没有则为 null
     */
    public static Bitmap loadCachedImage(Context context, String name) {
        // The directory is resolved through StoragePaths for "/cache/image/". decodeFile can still
        // return null for a file that is not a decodable image.
        File file = new File(StoragePaths.getInstance().getStoragePath(context, "/cache/image/"), name);
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }
}
