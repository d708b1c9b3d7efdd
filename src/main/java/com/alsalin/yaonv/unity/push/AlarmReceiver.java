/*
 * Schedules local notifications for Unity through AlarmManager and shows them when the alarm
 * broadcast arrives. The public Register turns a delay in seconds into an absolute time and stores
 * the entry in the Notification SharedPreferences file under its id. It then sets a one-shot or
 * daily repeating alarm whose broadcast intent carries the texts as extras. onReceive either
 * re-registers every stored, still-active entry after boot, or builds and posts a notification
 * from those extras. Unregister cancels the alarm and any shown notification and marks the id
 * disabled, so the boot path skips it.
 */
package com.alsalin.yaonv.unity.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alsalin.yaonv.R;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Only ids 0 to 9 are scanned on boot, so an entry saved under any other id is not restored
     * after a reboot.
     */
    static final int NotificationCount = 10;
    /**
     * One day in milliseconds, 86,400,000. It fits in an int and is widened to long wherever it is
     * added to a time.
     */
    static final int RepeatInterval = 24 * 60 * 60 * 1000;

    /**
     * Holds one scheduled notification, whether it is a new registration or an entry read back
     * from preferences.
     */
    static class BleachNotification {

        public BleachNotification(int id, String name, String title, String content, long triggerMillis, boolean repeat) {
            Id = id;
            Name = name;
            Title = title;
            Content = content;
            // For a repeating entry, a trigger time already in the past is moved forward by whole
            // days, so it keeps its time of day; one-shot times are kept as given.
            TriggerMillis = repeat ? GetNextRepeatTime(triggerMillis) : triggerMillis;
            Repeat = repeat;
        }

        /**
         * Example: a trigger at 10:00 yesterday with now at 09:00 today gets one day added, giving
         * 10:00 today; a trigger time already in the future is returned unchanged.
         */
        private long GetNextRepeatTime(long triggerTime) {
            long currentTime = System.currentTimeMillis();
            while (triggerTime < currentTime) {
                triggerTime += RepeatInterval;
            }
            return triggerTime;
        }

        public int Id;
        public String Name;
        public String Title;
        public String Content;
        public long TriggerMillis;
        public boolean Repeat;
    }
    // 手机调用的接口，提供给unity，
    public static void Register(int id, String name, String title, String content, int secondsInTheFuture, boolean repeat) {
        Log.e("Unity","Android Register id = "+ id);
        // The delay is added to the current time: 3600 seconds gives a trigger one hour from now.
        // A negative delay on a repeating entry is then pushed to a later day by the constructor.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.SECOND, secondsInTheFuture);
        long triggerTime = c.getTimeInMillis();
        // Uses the current Unity activity as the context and saves the entry so that it can be
        // restored after boot.
        Register(UnityPlayer.currentActivity, new BleachNotification(id, name, title, content, triggerTime, repeat), true);
    }
    // 推送的主要算法
    private static void Register(Context context, BleachNotification notification, boolean saveData) {
        // 设置将要执行的 AlarmReceiver 信息
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.putExtra("name", notification.Name);
        alarmIntent.putExtra("title", notification.Title);
        alarmIntent.putExtra("content", notification.Content);
        alarmIntent.putExtra("id", notification.Id);
        alarmIntent.putExtra("repeat", notification.Repeat);
        // The id is the request code, so each id owns one pending broadcast. FLAG_CANCEL_CURRENT
        // drops any earlier one for that id and creates a new one carrying the current extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notification.Id, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 注册触发 AlarmReceiver 的定时器，如果是重复，就重复
        if (notification.Repeat) {
            // Both alarm kinds use wall-clock time and may wake the device. The repeating one
            // fires again every RepeatInterval after its first trigger.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, notification.TriggerMillis, RepeatInterval, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, notification.TriggerMillis, pendingIntent);
        }


        if (saveData) { //  保存通知到 sp 文件内
            SaveNotification(notification);
        }

        Log.e("Unity", "Bleach: Start Alarm..." + ",id: " + notification.Id + "  name: " + notification.Name
                + "  title: " + notification.Title + "  content: " + notification.Content
                + "  triggerMillis: " + notification.TriggerMillis + "  currentTime:" + System.currentTimeMillis()
                + "  repeat: " + notification.Repeat);
    }
    //取消推送通知，根据推的通知类型传入的 id 取消其中一个具体的通知
    public static void Unregister(int id) {
        Activity activity = UnityPlayer.currentActivity;
        // This intent has no extras, but extras do not count when pending intents are matched. It
        // therefore refers to the broadcast Register created for this id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id,
                new Intent(activity, AlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // This also removes the notification if it is already shown, since it was posted under the
        // same id.
        nm.cancel(id);
        DisableNotification(activity, id);
        Log.d("Unity", "Bleach: Cancel, id: "+ id);
    }
    //取消通知id记录到本地的
    private static void DisableNotification(Context context, int id) {
        SharedPreferences settings = context.getSharedPreferences("Notification", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // LoadAllNotification treats -1 as inactive. The other keys for the id stay in the file
        // and are simply ignored, and commit writes before returning.
        editor.putInt(String.valueOf(id), -1);
        editor.commit();
    }

    // 真正通知刷新显示的地方
    @Override
    public void onReceive(Context context, Intent intent) {
        String intentName = intent.getAction();
        Log.e("Unity", "Bleach: onReceive......................" + intentName);
        // Only the boot broadcast has this action; the alarm intents built in Register carry no
        // action and take the else branch.
        if (intentName != null && intentName.equals("android.intent.action.BOOT_COMPLETED")) {
            ArrayList<BleachNotification> notificationList = LoadAllNotification(context);
            for (BleachNotification n : notificationList) {
                // saveData is false because these entries are already stored, so nothing is
                // written again.
                Register(context, n, false);
            }
        } else {
            // A missing repeat extra counts as true, so only alarms explicitly marked one-shot are
            // disabled once they fire. Repeating ones stay active for the next boot.
            if (!intent.getBooleanExtra("repeat", true)) {
                int id = intent.getIntExtra("id", -1);
                if (id != -1) {
                    DisableNotification(context, id);
                }
            }

            try {
                context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            }
            catch (PackageManager.NameNotFoundException e) {
                Log.d("Unity", "Bleach: onReceive failed, reason: get applicationInfo failed.");
            }

            // Tapping the notification opens the app's launcher activity. With request code 0 and
            // no flags, every notification shares this one pending intent.
            Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            PendingIntent intentBack = PendingIntent.getActivity(context, 0, mainIntent, 0);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Notification notification = null;

            // The builder depends on the API level. Oreo and later use a high-importance channel
            // with vibration and the default sound; Marshmallow up uses the compat builder; Jelly
            // Bean to Lollipop MR1 uses the platform builder. Below Jelly Bean nothing is built
            // and nothing is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("Chanel_02", "Chanel_Notification_02", NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                channel.setSound(alarmSound, null);
                notificationManager.createNotificationChannel(channel);
                // setChannelId replaces the channel id given to the constructor, so the
                // notification goes to the Chanel_02 channel created just above.
                notification = new Notification.Builder(context, "Chanel_Notification_02")
                        .setChannelId("Chanel_02")
                        .setContentTitle(intent.getStringExtra("title"))
                        .setContentText(intent.getStringExtra("content"))
                        .setSmallIcon(R.drawable.push)
                        .setContentIntent(intentBack)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    notification = new NotificationCompat.Builder(context)
                            .setContentTitle(intent.getStringExtra("title"))
                            .setContentText(intent.getStringExtra("content"))
                            .setSmallIcon(R.drawable.push)
                            .setContentIntent(intentBack)
                            .setAutoCancel(true)
                            .setWhen(System.currentTimeMillis())
                            .setOngoing(false)
                            .build();
                } catch (Exception e) {
                    Log.d("Unity", "Push error = " + Build.VERSION.SDK_INT);
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    notification = new Notification.Builder(context)
                            .setContentIntent(intentBack)
                            .setContentTitle(intent.getStringExtra("title"))
                            .setContentText(intent.getStringExtra("content"))
                            .setOngoing(false)
                            .setSmallIcon(R.drawable.push)
                            .setWhen(System.currentTimeMillis())
                            .build();
                }
                catch (Exception e) {
                    Log.d("Unity", "Push error = " + Build.VERSION.SDK_INT);
                }
            }

            if (notification != null) {
                // The notification is posted under the id extra, the same id Unregister cancels.
                // Posting again under an id still on screen replaces it.
                notificationManager.notify(intent.getIntExtra("id", 0), notification);
            }
            Log.e("Unity", "Bleach: notify succeed!");
        }
    }

    /**
     * Collects each id from 0 to 9 whose marker is neither missing nor -1. Missing fields fall
     * back to empty strings, time 0 and non-repeating, and the constructor moves repeating times
     * past now.
     */
    private static ArrayList<BleachNotification> LoadAllNotification(Context context) {
        ArrayList<BleachNotification> notificationList = new ArrayList<BleachNotification>();
        SharedPreferences settings = context.getSharedPreferences("Notification", Context.MODE_PRIVATE);
        for (int i = 0; i < NotificationCount; i++) {
            String id = String.valueOf(i);
            if (settings.getInt(id, -1) != -1) {
                notificationList.add(new BleachNotification(i,
                        settings.getString(id + "name", ""),
                        settings.getString(id + "title", ""),
                        settings.getString(id + "content", ""),
                        settings.getLong(id + "triggerTime", 0),
                        settings.getBoolean(id + "repeat", false)));
            }
        }
        return notificationList;
    }

    /**
     * Keys are the id followed by a field name: id 3 uses 3name, 3title, 3content, 3triggerTime
     * and 3repeat, plus the plain key 3 set to 1 as the active marker. The file is opened through
     * the current Unity activity.
     */
    private static void SaveNotification(BleachNotification notification) {
        Activity activity = UnityPlayer.currentActivity;
        SharedPreferences settings = activity.getSharedPreferences("Notification", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String id = String.valueOf(notification.Id);
        editor.putInt(id, 1);
        editor.putString(id + "name", notification.Name);
        editor.putString(id + "title", notification.Title);
        editor.putString(id + "content", notification.Content);
        editor.putLong(id + "triggerTime", notification.TriggerMillis);
        editor.putBoolean(id + "repeat", notification.Repeat);
        editor.commit();
    }
}
