/*
 * Contract each SDK module implements so SDKManager can relay one Activity's lifecycle and result
 * callbacks to it; every method receives that Activity first, and a module must implement all of
 * them, even ones it ignores.
 */
package com.alsalin.sdkbase;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

//所有需要在Activity使用的函数都要实现此接口
public interface IActivityFunc {
    void onCreate(Activity activity, Bundle savedInstanceState);

    void onNewIntent(Activity activity, Intent intent);

    void onResume(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onPause(Activity activity);

    void onStart(Activity activity);

    void onRestart(Activity activity);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * permissions and grantResults are parallel arrays, as Android delivers them to the Activity.
     */
    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onSaveInstanceState(Activity activity, Bundle outState);
}
