/*
 * Builds SDK modules by reflection from the class names in the sdk_names string array and fans
 * each Activity lifecycle callback out to them. Init must run first: it stores the Activity that
 * constructSDKByClass passes to each module's constructor and rebuilds the module list, which the
 * On* methods then iterate. The Activity and the list are static, so one set of modules is shared
 * process-wide.
 */
package com.alsalin.sdkbase;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class SDKManager {

    private static final String TAG = "UnitySDK";
    /**
     * Set only by Init; GetActivity, and Utils through it, return null before Init runs.
     */
    private static Activity activity;//保存当前Activity
    /**
     * Modules in the order they receive callbacks; Init clears it, so modules added through AddSdk
     * before Init are dropped.
     */
    private static ArrayList<IActivityFunc> mSdkList = new ArrayList<IActivityFunc>();

    public static Activity GetActivity() {
        return activity;
    }

    /**
     * Appends without checking for duplicates; a module added twice receives every callback twice.
     */
    public static void AddSdk(IActivityFunc sdk) {
        mSdkList.add(sdk);
    }

    public static void Init(Activity param, Intent intent) {
        mSdkList.clear();
        String[] sdkNames = param.getResources().getStringArray(R.array.sdk_names);
        // Must be assigned before the loop, because constructSDKByClass reads this field rather
        // than its parameter to build each module.
        activity = param;
        Log.d(TAG, "SDKManager sdk_name InitCount " + sdkNames);
        // Modules are added in array order, which is the order in which every lifecycle call
        // reaches them; a module that can't be built is left out.
        for (String sdkName : sdkNames) {
            Log.d(TAG, "SDKManager sdk_name Init: " + sdkName);
            // The cast needs each named class to implement IActivityFunc; a null from a failed
            // build passes the cast and is filtered below.
            IActivityFunc value = (IActivityFunc) constructSDKByClass(sdkName, intent);
            if (value != null) {
                AddSdk(value);
            }
        }
    }

    /**
     * Every On* forwarder passes its arguments unchanged to each module in list order; the
     * activity argument is the caller's, not the stored one.
     */
    public static void OnCreate(Activity activity, Bundle savedInstanceState) {
        for (IActivityFunc func : mSdkList) {
            func.onCreate(activity, savedInstanceState);
        }
    }

    public static void OnNewIntent(Activity activity, Intent intent) {
        for (IActivityFunc func : mSdkList) {
            func.onNewIntent(activity, intent);
        }
    }

    public static void OnResume(Activity activity) {
        for (IActivityFunc func : mSdkList) {
            func.onResume(activity);
        }
    }

    public static void OnStop(Activity activity) {
        for (IActivityFunc func : mSdkList) {
            func.onStop(activity);
        }
    }

    public static void OnDestroy(Activity activity) {
        for (IActivityFunc func : mSdkList) {
            func.onDestroy(activity);
        }
    }

    public static void OnPause(Activity activity) {
        for (IActivityFunc func : mSdkList) {
            func.onPause(activity);
        }
    }

    public static void OnStart(Activity activity) {
        for (IActivityFunc func : mSdkList) {
            func.onStart(activity);
        }
    }

    public static void OnRestart(Activity activity) {
        for (IActivityFunc func : mSdkList) {
            func.onRestart(activity);
        }
    }

    public static void OnConfigurationChanged(Activity activity, Configuration newConfig) {
        for (IActivityFunc func : mSdkList) {
            func.onConfigurationChanged(activity, newConfig);
        }
    }

    public static void OnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (IActivityFunc func : mSdkList) {
            func.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public static void OnRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (IActivityFunc func : mSdkList) {
            func.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    public static void OnSaveInstanceState(Activity activity, Bundle outState) {
        for (IActivityFunc func : mSdkList) {
            func.onSaveInstanceState(activity, outState);
        }
    }

    /**
     * Looks up the class by fully qualified name and calls its public (Activity, Intent)
     * constructor; a missing class, no such public constructor, or a constructor that throws
     * (wrapped in InvocationTargetException) is logged and yields null.
     */
    private static Object constructSDKByClass(String className, Intent intent) {
        Object object = null;
        try {
            Constructor construction = null;
            Class definition = Class.forName(className);
            construction = definition.getConstructor(Activity.class, Intent.class);
            object = construction.newInstance(activity, intent);
            Log.d(TAG, "constructSDKByClass: " + className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        if (object == null) {
            Log.e(TAG, "construct " + className + " failed.");
        }
        return object;
    }
}
