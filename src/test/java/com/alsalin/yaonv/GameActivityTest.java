/*
 * Drives GameActivity through Robolectric to check what reaches the SDK modules and Unity.
 * recorder builds a dynamic proxy of IActivityFunc that logs each forwarded method name, so the
 * tests can compare the exact order of lifecycle calls SDKManager passes on, while Unity traffic
 * is read back as log lines through UnityMessages. Other tests cover module loading that skips a
 * class it cannot build, input and memory events, the video picker limited by duration, and how
 * results for the picker's request code are handled.
 */
package com.alsalin.yaonv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.alsalin.sdkbase.IActivityFunc;
import com.alsalin.sdkbase.SDKManager;
import com.norravia.sdkcall.NorraVia;
import com.norravia.sdkcall.tools.plugin.PayEvent.BillingUtils;

import java.lang.reflect.Proxy;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /** A module that records the name of each call SDKManager forwards to it. */
    private static IActivityFunc recorder(final List<String> calls) {
        return (IActivityFunc) Proxy.newProxyInstance(IActivityFunc.class.getClassLoader(),
                new Class<?>[]{IActivityFunc.class}, (proxy, method, args) -> {
                    // Every interface method, void or not, is recorded and answered with null.
                    calls.add(method.getName());
                    return null;
                });
    }

    @Test
    public void startsFullScreenWithTheSdkModuleAndForwardsEveryLifecycleCall() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();

        assertTrue(activity.findViewById(android.R.id.content) != null);
        assertSame(activity.mUnityPlayer, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // Fullscreen is set both as a window flag and as a system UI visibility flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // Setup makes the activity the instance that both NorraVia and SDKManager hand out.
        assertSame(activity, NorraVia.instance);
        assertSame(activity, SDKManager.GetActivity());
        assertTrue(UnityMessages.all().containsAll(List.of("start", "resume")));

        List<String> calls = new ArrayList<>();
        // The recorder is added after setup, so it only sees calls from here on.
        SDKManager.AddSdk(recorder(calls));
        // restart runs onRestart, onStart and onResume, which is why the expected list has them
        // after onStop.
        controller.pause().stop().restart().resume();
        controller.newIntent(new Intent("again"));
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        // Only onConfigurationChanged is expected, so the activity must take this change without
        // being recreated; Unity is also told the new orientation.
        controller.configurationChange(night);
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        controller.saveInstanceState(new Bundle());
        assertEquals(List.of("onPause", "onStop", "onRestart", "onStart", "onResume", "onNewIntent",
                "onConfigurationChanged", "onActivityResult", "onRequestPermissionsResult", "onSaveInstanceState"), calls);
        assertTrue(UnityMessages.all().contains("configurationChanged " + night.orientation));

        // Billing is set up here so that, after destroy, the last assertion can show
        // queryPurchasesInApp giving null.
        BillingUtils.initBilling();
        SecurityManager before = System.getSecurityManager();
        // This manager allows every permission but turns System.exit into a SecurityException
        // carrying the status, so the test process survives an exit during destroy.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        String exit = null;
        try {
            controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            // The exception may arrive wrapped; walking to the end of the cause chain leaves the
            // innermost message, expected to be "exit 0".
            for (Throwable t = e; t != null; t = t.getCause()) {
                exit = t.getMessage();
            }
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals("exit 0", exit);
        assertTrue(calls.contains("onDestroy"));
        assertTrue(UnityMessages.all().contains("quit"));
        assertNull(BillingUtils.googleBillingUtil.queryPurchasesInApp(activity));
    }

    @Test
    public void aModuleThatCannotBeBuiltIsSkippedAndTheOthersStillGetEveryCall() {
        // Real resources from a built activity are borrowed so the host's override changes only
        // getStringArray.
        Resources real = Robolectric.buildActivity(GameActivity.class).setup().get().getResources();
        Activity host = new Activity() {
            @Override
            public Resources getResources() {
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        // Every string array lookup returns these two class names, and the first
                        // names no existing class.
                        return new String[]{"com.alsalin.missing.Module", NorraVia.class.getName()};
                    }
                };
            }
        };
        // Init has to skip the class that cannot be loaded and still build NorraVia, which then
        // reports host as its instance.
        SDKManager.Init(host, new Intent());
        List<String> calls = new ArrayList<>();
        SDKManager.AddSdk(recorder(calls));
        SDKManager.OnResume(host);
        // The recorder still gets onResume, so one bad entry does not stop forwarding to the other
        // modules.
        assertEquals(List.of("onResume"), calls);
        assertSame(host, NorraVia.instance);
    }

    @Test
    public void passesInputAndMemoryToUnity() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Clearing the log drops the Unity lines from setup, so the counts below start at zero.
        ShadowLog.clear();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // A key event built from characters is passed on too; with the touch and motion events
        // below this makes four injectEvent lines.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, "x", 0, 0)));
        assertTrue(activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0)));
        activity.onWindowFocusChanged(true);
        activity.onLowMemory();
        activity.onTrimMemory(10);
        // Trim level 10 is TRIM_MEMORY_RUNNING_LOW and 15 is TRIM_MEMORY_RUNNING_CRITICAL; two
        // lowMemory lines in all means onLowMemory plus exactly one of these levels sends one.
        activity.onTrimMemory(15);
        List<String> unity = UnityMessages.all();
        assertEquals(4, unity.stream().filter(m -> m.startsWith("injectEvent")).count());
        assertTrue(unity.contains("windowFocusChanged true"));
        assertEquals(2, unity.stream().filter(m -> m.equals("lowMemory")).count());
    }

    /** The media store rows a picked video is read from: path and duration by id. */
    public static class Videos extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each query returns one row whose duration is the last path segment of the uri and
            // whose path is built from it, so picked(15000) yields /sdcard/DCIM/clip15000.mp4
            // lasting 15000 ms.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION});
            long duration = Long.parseLong(uri.getLastPathSegment());
            cursor.addRow(new Object[]{"/sdcard/DCIM/clip" + duration + ".mp4", duration});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Intent picked(long durationMs) {
        return new Intent().setData(Uri.parse("content://test.videos/" + durationMs));
    }

    @Test
    public void picksAVideoOfAtMostFifteenSeconds() {
        Robolectric.setupContentProvider(Videos.class, "test.videos");
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // OpenAlnum starts a pick-for-result of any video type.
        activity.OpenAlnum();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("video/*", pick.getType());

        // 66 is the request code the results are delivered with; 15000 ms is accepted as exactly
        // fifteen seconds, and 15001 is one over.
        activity.onActivityResult(66, Activity.RESULT_OK, picked(15000));
        activity.onActivityResult(66, Activity.RESULT_OK, picked(15001));
        List<String> unity = UnityMessages.all();
        assertTrue(unity.contains("UnitySendMessage SDK.OnSelectVideoOver /sdcard/DCIM/clip15000.mp4"));
        // An over-long pick sends OnSelectVideoOverSize with an empty argument and never its path.
        assertTrue(unity.contains("UnitySendMessage SDK.OnSelectVideoOverSize "));
        assertFalse(unity.stream().anyMatch(m -> m.contains("clip15001")));
    }

    @Test
    public void cancelledPickIsOnlyLoggedAndAnyOtherResultClosesTheActivity() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // A cancelled result leaves the activity open, as does an OK result with no data, and
        // neither sends Unity anything.
        activity.onActivityResult(66, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        activity.onActivityResult(66, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
        assertFalse(UnityMessages.all().stream().anyMatch(m -> m.startsWith("UnitySendMessage")));
        activity.onActivityResult(66, Activity.RESULT_FIRST_USER, null);
        assertTrue(activity.isFinishing());
    }
}
