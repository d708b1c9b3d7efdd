/*
 * Reads the system screen brightness as a 0 to 1 fraction and sets a brightness for this app's
 * window only. Both use the activity captured once, when the class is first loaded.
 */
package com.alsalin.yaonv.unity.energy;

import android.app.Activity;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

//读取系统亮度，调节当前应用窗口的亮度

public class EnergyMgr {
    public static Activity mActivity;
    static
    {
        // UnityPlayer.currentActivity is read only once, at class load, and is not refreshed
        // later.
        mActivity = UnityPlayer.currentActivity;
    }

    //获取系统亮度
    static public float getScreenBrightness() {
        int systemBrightness = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 125);
        float value = (float)systemBrightness;
        // This maps the 0 to 255 setting onto 0 to 1: 255 gives 1.0, and the default of 125 gives
        // about 0.49.
        value = value/255;
        return value;
    }

    // value 亮度值 0-1
    static public void setAppScreenBrightness(float value)
    {
        Window window = mActivity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // This overrides brightness only while this window is shown; the system setting is left
        // unchanged.
        lp.screenBrightness = value;
        window.setAttributes(lp);
    }
}
