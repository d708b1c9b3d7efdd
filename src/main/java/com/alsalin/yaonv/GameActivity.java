/*
 * Runs the game inside a UnityPlayer view that fills a title-less, notch-aware full-screen
 * activity. Each lifecycle callback is forwarded to the player, to SDKManager, or to both, usually
 * after the framework's own super call. Key, touch and generic motion events go to the player
 * through injectEvent. A video picker is started with request code 66, and its result comes back
 * through onActivityResult, which also hands every result to SDKManager. HandleAlbumResult then
 * reports the chosen file path, or an over-length notice, to the Unity object named SDK, and
 * destroying the activity ends the whole process.
 */
package com.alsalin.yaonv;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.alsalin.sdkbase.SDKManager;
import com.unity3d.player.UnityPlayer;

import notchtools.geek.com.notchtools.NotchTools;

public class GameActivity extends Activity
{
	private static final String TAG = "GameActivity";
	protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before setContentView, so this stays ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The player is built with this activity, becomes the whole content view and takes focus,
        // so key events are delivered to it from the start.
        this.mUnityPlayer = new UnityPlayer(this);
        setContentView(this.mUnityPlayer);
        this.mUnityPlayer.requestFocus();

        // Full-screen around the notch is applied here and again each time the window regains
        // focus, because the system can restore its bars after focus changes.
        NotchTools.getFullScreenTools().fullScreenDontUseStatusForActivityOnCreate(this);

        // SDKManager gets the launch intent through Init before the OnCreate callback is forwarded
        // to it.
        SDKManager.Init(this, this.getIntent());
        SDKManager.OnCreate(this, savedInstanceState);
        Log.d("UnitySDK", "activity oncreate!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Replacing the stored intent makes later getIntent calls return the newest launch intent
        // rather than the one from onCreate.
        setIntent(intent);
        SDKManager.OnNewIntent(this, intent);
    }

    @Override
    protected void onDestroy () {
        // Unity is shut down and the SDK told before the framework's onDestroy. System.exit
        // afterwards ends the process, so no static state such as EnergyMgr's captured activity
        // survives into a later launch.
        this.mUnityPlayer.quit();
        SDKManager.OnDestroy(this);
        // 强制关闭进程
        super.onDestroy();
        System.exit(0);
    }

    // Pause Unity
    @Override
    protected void onPause() {
    	Log.e("Unity", "onPause");
        // Here the framework pauses first, then Unity and the SDK; onResume below uses the same
        // order.
        super.onPause();
        this.mUnityPlayer.pause();
        SDKManager.OnPause(this);

    }

    // Resume Unity
    @Override
    protected void onResume() {
        Log.e("Unity", "onResume");
        super.onResume();
        this.mUnityPlayer.resume();
        SDKManager.OnResume(this);
    }

    // This ensures the layout will be correct.
    @Override
    protected void onStart()
    {
        super.onStart();
        Log.e("Unity", "onStart");
        this.mUnityPlayer.start();
        SDKManager.OnStart(this);
    }

    @Override
    protected void onRestart () {
        // Only the SDK hears about a restart; Unity is brought back through onStart and onResume.
        super.onRestart();
        Log.e("Unity", "onRestart");
        SDKManager.OnRestart(this);
    }

    @Override
    protected void onStop ()
    {
        super.onStop();
        this.mUnityPlayer.stop();
        SDKManager.OnStop(this);
    }

    // Low Memory Unity
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // Every low-memory callback reaches Unity, while onTrimMemory passes on just one level.
        this.mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Other trim levels are not passed on to Unity.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) this.mUnityPlayer.lowMemory();
    }

    // Pass configuration changes to the plugin
    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        this.mUnityPlayer.configurationChanged(configuration);
        SDKManager.OnConfigurationChanged(this, configuration);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches both the SDK and the album handler, and the handler itself filters
        // on request code 66.
        SDKManager.OnActivityResult(this, requestCode, resultCode, data);
        HandleAlbumResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKManager.OnRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SDKManager.OnSaveInstanceState(this, outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	Log.e("Unity", "onWindowFocusChanged hasFocus = "+hasFocus);
      	super.onWindowFocusChanged(hasFocus);
      	this.mUnityPlayer.windowFocusChanged(hasFocus);
        if (hasFocus) {
            NotchTools.getFullScreenTools().fullScreenDontUseStatusForOnWindowFocusChanged(this);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE goes straight to Unity; other key events take the normal dispatch path,
        // which reaches onKeyDown and onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        // For any other action, the normal dispatch reaches onKeyDown or onKeyUp below.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // super is not called, so default Activity key handling does not run; for example, Back
        // does not finish the activity. The returned flag is whatever the player reports as
        // handled.
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touch events that reach the activity are passed straight to Unity, and the player's
        // result is returned.
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    /**
     * The method name is kept as it is, since callers use that name.
     */
    public void OpenAlnum(){
        Log.e("Unity", "打开相册");

        /*
         * 使用系统默认的视频选取功能
         * */
        Intent albumIntent = null;
        int version = Build.VERSION.SDK_INT;
        // Before KitKat a generic get-content intent is used; from KitKat on, a pick intent on the
        // external video collection is used.
        if (version < Build.VERSION_CODES.KITKAT) {
            albumIntent = new Intent();
            albumIntent.setType("video/*");
            albumIntent.setAction(Intent.ACTION_GET_CONTENT);
        }
        else {
            albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
        /*共同执行的代码*/
        albumIntent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        // Request code 66 must match the case in HandleAlbumResult, or the chosen video is never
        // reported.
        startActivityForResult(albumIntent, 66);
    }
    /*
     * 视频选择完毕后把视频路径回传给 unity，超过 15 秒的视频只通知超长
     * */
    public  void HandleAlbumResult(int requestCode, int resultCode, Intent data){

        Log.e("Unity", "相册回调函数");
        Log.d("Unity", "" + resultCode);
        // This handler sees every activity result, including the SDK's. Any result that is neither
        // OK nor canceled finishes the activity, which leads to onDestroy and the process exit.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode) {
                case 66:
                    Uri uri;
                    try {
                        // A null data intent, a failed query or a missing column throws inside
                        // this try. The error is only logged, and Unity gets no message.
                        uri = data.getData();

                        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                        if (null != cursor)
                        {
                            try {
                                // An empty cursor sends nothing to Unity, and the finally block
                                // still closes the cursor.
                                if (cursor.moveToFirst()) {
                                    // DATA holds the file path, and DURATION holds the length in
                                    // milliseconds; getColumnIndexOrThrow throws when either
                                    // column is absent.
                                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                                    int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                                    Log.e("Unity", "视频路径  =" + path + ", 视频长度 = " + duration);
                                    // The limit is 15000 ms: a 15000 ms video is accepted, while a
                                    // 15001 ms video gets only the over-size notice. The early
                                    // return still runs the finally block.
                                    if (duration > 1000 *15) {
                                        /*客户端限制视频选择*/
                                        UnityPlayer.UnitySendMessage("SDK", "OnSelectVideoOverSize", "");
                                        return ;
                                    }
                                    UnityPlayer.UnitySendMessage("SDK", "OnSelectVideoOver", path);
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Unity", "error = " + e);
                    }

                    break;

                default:
                    Log.e("Unity", "onActivityResult default");
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.e("Unity", "onActivityResult RESULT_CANCELED");
        } else {
            Log.e("Unity", "onActivityResult result Fail");
            // finish ends the activity, and through onDestroy the whole process.
            finish();
        }
    }

}
