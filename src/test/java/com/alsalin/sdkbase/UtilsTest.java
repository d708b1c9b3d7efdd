/*
 * Checks the static Utils helpers inside a Robolectric-built GameActivity: device ids and their
 * stored fallback, device type and model strings, MD5 of files and strings, date formatting,
 * toasts, clipboard, screenshots and restart. Tests that touch device or UI helpers build the
 * activity first with start().
 */
package com.alsalin.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alsalin.yaonv.GameActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GameActivity start() {
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @Test
    public void deviceIdIsTheImeiWhenValid() {
        GameActivity activity = start();
        // READ_PHONE_STATE is granted before the shadow telephony manager gets its IMEI, so
        // getDeviceId can read it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", Utils.getDeviceId());
        // With no advertising id available in the test, getAdId returns an empty string.
        assertEquals("", Utils.getAdId(activity));
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 7+ Pro");
        // Spaces and the plus sign become underscores and maker and model are joined by one:
        // "Google" + "_" + "Pixel_7__Pro"; getModel keeps the raw model text.
        assertEquals("Google_Pixel_7__Pro", Utils.getDeviceType());
        assertEquals("Pixel 7+ Pro", Utils.getModel());
    }

    @Test
    public void anAllZeroOrUnreadableImeiFallsBackToOneStoredId() {
        GameActivity activity = start();
        // Without the phone-state permission the IMEI cannot be read, and getImeiId returns an
        // empty string.
        assertEquals("", Utils.getImeiId(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("000000000000000");
        // An all-zero IMEI is rejected while one nonzero digit makes it valid, so getDeviceId has
        // to fall back here.
        assertFalse(Utils.isValidDeviceId("000000000000000"));
        assertTrue(Utils.isValidDeviceId("000000000000001"));
        String id = Utils.getDeviceId();
        // The fallback id has the shape of 8-4-2 hex groups, repeated calls return the same stored
        // value, and getRandomUUID then returns that same value.
        assertTrue(id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{2}"));
        assertEquals(id, Utils.getDeviceId());
        assertEquals(id, Utils.getRandomUUID(activity));
    }

    @Test
    public void randomUuidIsStoredWithItsPrefix() {
        GameActivity activity = start();
        String uuid = Utils.getRandomUUID(activity);
        // A fresh id is the hqfy prefix plus a 36-character UUID, and the second call returns the
        // stored value rather than a new one.
        assertTrue(uuid.matches("hqfy[0-9a-f-]{36}"));
        assertEquals(uuid, Utils.getRandomUUID(activity));
    }

    @Test
    public void hashesFilesAndStringsAndFormatsDates() throws Exception {
        File hello = folder.newFile("hello.txt");
        Files.write(hello.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        File leadingZero = folder.newFile("zero.txt");
        Files.write(leadingZero.toPath(), "game6".getBytes(StandardCharsets.UTF_8));
        assertEquals("5d41402abc4b2a76b9719d911017c592", Utils.calcMd5(hello));
        assertEquals("5d41402abc4b2a76b9719d911017c592", Utils.calcMd5(hello.getPath()));
        // This expected digest begins with zeros, so the check covers keeping leading zeros in the
        // hex text.
        assertEquals("00b3a7c6ca7f1f2e65759713d6045f25", Utils.calcMd5(leadingZero));
        // A missing file and a directory both give null rather than a digest.
        assertNull(Utils.calcMd5(new File(folder.getRoot(), "missing")));
        assertNull(Utils.calcMd5(folder.getRoot()));
        assertEquals("5d41402abc4b2a76b9719d911017c592", Utils.calcStringMD5("hello"));
        assertEquals("00b3a7c6ca7f1f2e65759713d6045f25", Utils.calcStringMD5("game6"));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), Utils.getFormatedDatetime("yyyyMMdd"));
    }

    @Test
    public void toastsCopiesCapturesAndRestarts() throws Exception {
        GameActivity activity = start();
        Utils.toastMessage(activity, "Saved");
        // The main looper is idled so any work the toast needs has run before the latest toast's
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The resource-id overload shows the string the id resolves to, here the app name.
        Utils.toastMessage(activity, com.alsalin.yaonv.R.string.app_name);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Yaonv", ShadowToast.getTextOfLatestToast());

        Utils.copyTextToClipboard("INVITE-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("INVITE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The capture is as wide as the default display.
        Bitmap shot = Utils.takeScreenShot(activity);
        assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), shot.getWidth());

        // doRestart finishes the activity and schedules an alarm whose saved intent starts
        // GameActivity again.
        Utils.doRestart();
        assertTrue(activity.isFinishing());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(GameActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }
}
