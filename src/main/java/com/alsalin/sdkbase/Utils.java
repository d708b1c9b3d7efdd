/*
 * Static helpers for UI-thread toasts, device identifiers, MD5 hashing of files and strings, a
 * screenshot, an app restart and clipboard copy. Methods without an Activity parameter take it
 * from SDKManager.GetActivity, so they depend on SDKManager.Init having run. getDeviceId and
 * getRandomUUID share the "deviceId" entry of the "SDKBaseUtil" preferences, so whichever stores a
 * value first fixes what both later return.
 */
package com.alsalin.sdkbase;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class Utils {
    public static void toastMessage(final Activity activity, final String msg) {
        // runOnUiThread lets callers on any thread show a toast; on the UI thread it runs at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void toastMessage(final Activity activity, final int rscId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The string is resolved on the UI thread and handed to the String overload, whose
                // own runOnUiThread then runs immediately.
                String msg = activity.getString(rscId);
                toastMessage(activity, msg);
            }
        });
    }

    public static String getFormatedDatetime(String format) {
        // Uses the device's default locale; a pattern such as "HH:mm" yields the current hour and
        // minute, and an invalid pattern throws IllegalArgumentException.
        SimpleDateFormat formattedDate = new SimpleDateFormat(format);
        String strDate = formattedDate.format(new Date());
        return strDate;
    }

    public static String getImeiId(Activity activity) {
        String device_imei = "";
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Any exception, such as a SecurityException without phone-state permission, is logged and
        // leaves the id empty; a null from getDeviceId also ends as "" below.
        try {
            device_imei = tm.getDeviceId();
        } catch (Exception e) {
            Log.e("SDKBase", "failed to getDeviceId");
            e.printStackTrace();
        }
        Log.e("SDKBase", "Device imei :" + device_imei);
        if (!TextUtils.isEmpty(device_imei)) {
            return device_imei;
        }
        return "";
    }

    public static String getAdId(Activity ctx) {
        try {
            // Reflection keeps the Play services ads library optional: without it,
            // ClassNotFoundException is caught and "" is returned. Errors thrown inside
            // getAdvertisingIdInfo arrive wrapped in InvocationTargetException and end the same
            // way.
            Class<?> adid_identifierClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            Method adid_method = adid_identifierClass.getMethod("getAdvertisingIdInfo", Context.class);
            Object adinfo = adid_method.invoke(null, ctx);

            Class<?> adid_infoClazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
            Method id_method = adid_infoClazz.getMethod("getId");
            String adid = (String) id_method.invoke(adinfo);
            return adid;
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static boolean isValidDeviceId(String deviceId) {
        if (TextUtils.isEmpty(deviceId))
            return false;

        // An id made only of zeros counts as invalid: "0000" gives false, while "0040" gives true
        // at its third character.
        for (int n = 0; n < deviceId.length(); ++n) {
            if (deviceId.charAt(n) != '0') {
                return true;
            }
        }

        return false;
    }

    public static String getDeviceId() {
        Activity activity = SDKManager.GetActivity();
        String id = getImeiId(activity);

        // Falls back to a stored id, and only when none is stored creates one from a random UUID
        // cut to 16 characters: 8 hex digits, a hyphen, 4 hex, a hyphen and 2 hex.
        if (!isValidDeviceId(id)) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("SDKBaseUtil", Context.MODE_PRIVATE);
            id = sharedPreferences.getString("deviceId", "");

            if (TextUtils.isEmpty(id)) {
                String uniqueId = UUID.randomUUID().toString();
                if (uniqueId.length() > 16) {
                    uniqueId = uniqueId.substring(0, 16);
                }

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("deviceId", uniqueId);
                // commit writes synchronously, so the id is persisted before it is returned.
                editor.commit();
                id = uniqueId;
            }

        }
        Log.e("SDKBase", "device id = " + id);
        return id;
    }

    public static String getRandomUUID(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("SDKBaseUtil", Context.MODE_PRIVATE);
        String uniqueId = sharedPreferences.getString("deviceId", "");

        // Unlike getDeviceId, a new id here keeps the full 36-character UUID behind a fixed
        // prefix, stored under the same key.
        if (TextUtils.isEmpty(uniqueId)) {
            uniqueId = UUID.randomUUID().toString();
            uniqueId = "hqfy" + uniqueId;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("deviceId", uniqueId);
            editor.commit();
        }
        return uniqueId;
    }

    /**
     * 获取手机型号
     */
    public static String getDeviceType() {
        String deviceType;
        // Spaces and plus signs become underscores, so manufacturer "Maker" and model "X 5+" give
        // "Maker_X_5_".
        deviceType = getManufacturer() + "_" + getModel();
        deviceType = deviceType.replace("+", "_");
        deviceType = deviceType.replace(" ", "_");
        return deviceType;
    }


    private static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String calcMd5(String f) {
        return calcMd5(new File(f));
    }

    public static String calcMd5(File file) {
        // Returns null for a path that is not a regular file, and also when hashing fails, since
        // md5 is only set inside the try.
        if (!file.isFile()) {
            return (null);
        }

        byte[] buf = new byte[1024];
        int len;
        MessageDigest digest;
        String md5 = null;

        try {
            digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);

            while ((len = in.read(buf, 0, buf.length)) != -1) {
                digest.update(buf, 0, len);
            }

            in.close();

            BigInteger bigInt = new BigInteger(1, digest.digest());
            md5 = bigInt.toString(16);

            // BigInteger drops leading zero digits, so a digest whose first byte is 0x0a prints 31
            // characters and gets one "0" prepended.
            while (md5.length() != 32) {
                md5 = "0" + md5;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (md5);
    }

    public static String calcStringMD5(String str) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }

        byte[] digest = messageDigest.digest();
        StringBuffer md5Buffer = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // The 0xFF mask turns a signed byte into 0..255, so -1 becomes "ff"; values below 16
            // print as one digit, so 0x05 is padded to "05" to keep 32 characters.
            if (Integer.toHexString(0xFF & digest[i]).length() == 1) {
                md5Buffer.append("0").append(Integer.toHexString(0xFF & digest[i]));
            } else {
                md5Buffer.append(Integer.toHexString(0xFF & digest[i]));
            }
        }

        return md5Buffer.toString();
    }

    public static Bitmap takeScreenShot(Activity activity) {
        // View是你需要截图的View
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap b1 = view.getDrawingCache();

        // 获取状态栏高度
        Rect frame = new Rect();
        // frame.top of the visible display frame is taken as the status bar height and cut from
        // the top of the capture.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;

        // 获取屏幕长和高
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();

        // 去掉标题栏
        Bitmap b = Bitmap.createBitmap(b1, 0, statusBarHeight, width, height - statusBarHeight);
        view.destroyDrawingCache();
        Log.e("Screenshot", "taken successfully");
        return b;
    }


    static public void doRestart() {
        Log.d("Unity", "========restart ");
        Activity mainActivity = SDKManager.GetActivity();

        // The launch intent of this package is wrapped so the alarm can start the app after the
        // process is gone.
        PendingIntent restartIntent = PendingIntent.getActivity(mainActivity, 0, mainActivity.getPackageManager().getLaunchIntentForPackage(mainActivity.getPackageName()), 0);
        AlarmManager  mgr= (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
        // The alarm is set for the current time and must be registered before killProcess, which
        // ends this process and everything after it.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis(), restartIntent);
        mainActivity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static ClipboardManager clipboard;

    /**
     * 复制消息到剪贴板中
     *
     * @param text 消息文本
     */
    public static void copyTextToClipboard(String text) throws Exception {
        // Gives the calling thread a Looper if it has none, before the clipboard service is
        // obtained.
        if (Looper.myLooper() == null)
            Looper.prepare();
        // Kept in the public static field, overwritten on each call.
        clipboard = (ClipboardManager) SDKManager.GetActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText("data", text);

        clipboard.setPrimaryClip(clip);
    }
}
