/*
 * Checks the Unity-facing helpers inside Robolectric: EnergyMgr screen brightness, and
 * AlarmReceiver local notifications, which are scheduled through AlarmManager and mirrored in the
 * Notification shared preferences. Each saved entry is keyed by id, with a state of 1 while
 * scheduled and -1 once fired or cancelled, plus title, trigger time and repeat flag under the id
 * followed by a suffix. The reboot test shows these entries let alarms be rebuilt without an
 * activity.
 */
package com.alsalin.yaonv.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.alsalin.yaonv.GameActivity;
import com.alsalin.yaonv.unity.energy.EnergyMgr;
import com.alsalin.yaonv.unity.push.AlarmReceiver;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnityHelpersTest {
    /**
     * One day in milliseconds, the repeat interval and the step used when rescheduling.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void readsSystemBrightnessAndSetsTheWindows() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // 51 out of the platform's 0-255 brightness range reads back as 51 / 255 = 0.2.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        assertEquals(0.2f, EnergyMgr.getScreenBrightness(), 1e-6);
        EnergyMgr.setAppScreenBrightness(0.7f);
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
    }

    @Test
    public void registersFiresAndUnregistersANotification() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        long before = System.currentTimeMillis();
        // Id 3 with a delay of 60, which the check below shows is taken as seconds: the alarm
        // lands within five seconds of before + 60 000 ms.
        AlarmReceiver.Register(3, "daily", "Energy full", "Come back", 60, false);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(Math.abs(alarm.triggerAtTime - (before + 60_000)) < 5_000);
        SharedPreferences saved = activity.getSharedPreferences("Notification", 0);
        assertEquals(1, saved.getInt("3", -1));
        assertEquals("Energy full", saved.getString("3title", ""));

        // Firing the alarm's own saved intent shows the notification with the stored title and
        // text under id 3 and sets the saved state to -1.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new AlarmReceiver().onReceive(activity, fired);
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(3);
        assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(-1, saved.getInt("3", 0));

        AlarmReceiver.Register(4, "weekly", "Event", "Starts", 30, true);
        // Unregistering marks the entry -1 and cancels its alarm, leaving none scheduled.
        AlarmReceiver.Unregister(4);
        assertEquals(-1, saved.getInt("4", 0));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aNotificationFiredOnApi25CanBeSwipedAwayAndOpensTheGame() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked as 25 only around onReceive and restored in finally, so later tests see
        // the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            new AlarmReceiver().onReceive(activity, new Intent(activity, AlarmReceiver.class)
                    .putExtra("id", 5).putExtra("title", "Energy full"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(5);
        assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
        // On that level the notification has no ongoing flag, so it can be swiped away, and it
        // carries a content intent.
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        assertNotNull(notification.contentIntent);
    }

    @Test
    public void rebootReschedulesTheSavedNotificationsWithoutAnActivity() {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Entry 1 last fired two and a half days ago and repeats; entry 2 is marked -1 and must
        // not come back.
        app.getSharedPreferences("Notification", 0).edit()
                .putInt("1", 1).putString("1title", "Daily").putLong("1triggerTime", now - DAY * 5 / 2).putBoolean("1repeat", true)
                .putInt("2", -1).putString("2title", "Cancelled").putLong("2triggerTime", now + DAY)
                .commit();
        // With no current activity, the receiver has to work from the broadcast's context alone.
        UnityPlayer.currentActivity = null;

        // The boot broadcast is delivered on the main looper, so it is idled before the alarms are
        // read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The trigger moves forward in whole days until it is in the future: now - 2.5 days + 3
        // days = now + 0.5 day, repeating every day.
        assertEquals(now - DAY * 5 / 2 + 3 * DAY, alarm.triggerAtTime);
        assertEquals(DAY, alarm.interval);
        assertEquals("Daily", shadowOf(alarm.operation).getSavedIntent().getStringExtra("title"));
        assertNull(UnityPlayer.currentActivity);
    }
}
