/*
 * Holds the game activity in static fields so the rest of the SDK can reach it, and forwards the
 * activity lifecycle calls to the SDK's plugins. The constructor must run before init, because
 * init, the server client and the pay entries all read instance. init merges Unity's JSON
 * parameters into NorraViaUtils' shared init map and then starts both Google login plugins.
 * onCreate opens the order database, onActivityResult fans each result out to the login plugins
 * and ONE Store, and onDestroy ends the billing connection.
 */
package com.norravia.sdkcall;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.alsalin.sdkbase.IActivityFunc;
import com.alsalin.sdkbase.Utils;
import com.google.gson.reflect.TypeToken;
import com.norravia.sdkcall.tools.api.SDKStatus;
import com.norravia.sdkcall.tools.plugin.LoginEvents.GoogleLoginPlugin;
import com.norravia.sdkcall.tools.plugin.LoginEvents.GooglePlayLoginPlugin;
import com.norravia.sdkcall.tools.plugin.PayEvent.BillingUtils;
import com.norravia.sdkcall.tools.plugin.PayEvent.oneStore.OneStorePayUtils;
import com.norravia.sdkcall.tools.utils.DBUtils;
import com.norravia.sdkcall.tools.utils.LogUtil;
import com.norravia.sdkcall.tools.utils.NorraViaUtils;

import java.util.Map;

/**
 * The SDK module that SDKManager builds from sdk_names: it keeps the game's activity for the SDK,
 * opens the order database, hands activity results to the login plugins and ONE Store, and releases
 * billing.
 */
public class NorraVia implements IActivityFunc {
    /**
     * Set only by the constructor; it stays null until a NorraVia is built, so init's
     * runOnUiThread would fail if called before that.
     */
    public static Activity instance;
    /**
     * Starts as INIT; GooglePayUtils.pay switches it to PAY.
     */
    public static SDKStatus status = SDKStatus.INIT;
    /**
     * The most recently constructed module; getInstance returns null before any construction.
     */
    private static NorraVia sdk;

    public NorraVia(Activity activity, Intent intent) {
        instance = activity;
        NorraViaContentActivity.instance = activity;
        sdk = this;
    }

    public static NorraVia getInstance() {
        return sdk;
    }

    /**
     * Unity's init: the SDK's init params as a JSON object (ANDROID_SERVER_CLIENT_ID among them),
     * then both login plugins are inited on the UI thread.
     */
    public static void init(final String initParams) {
        // Gson turns the JSON into a map whose numbers come back as Double, so a value such as 3
        // is read as 3.0.
        Map<String, Object> params = NorraViaUtils.getInstance().getGs().fromJson(initParams,
                new TypeToken<Map<String, Object>>() {}.getType());
        // putAll merges rather than replaces, so a second init overwrites only the keys it repeats
        // and keeps the rest.
        NorraViaUtils.getInstance().getInitParams().putAll(params);
        // Only the key names are logged, not their values.
        LogUtil.d("init params: " + params.keySet());
        // The plugins are set up later on the UI thread, so init returns before either of them is
        // ready.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleLoginPlugin.getInstance().init(instance);
                GooglePlayLoginPlugin.getInstance().init(instance);
            }
        });
    }

    public String getDeviceId(Activity activity) {
        return Utils.getDeviceId();
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Creates the database here because GooglePayUtils.pay inserts its order row there before
        // any purchase starts.
        DBUtils.getInstance().createDatabase(activity);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every result goes to all three handlers in this order, whatever its requestCode.
        GoogleLoginPlugin.getInstance().onActivityResult(requestCode, resultCode, data);
        GooglePlayLoginPlugin.getInstance().onActivityResult(requestCode, resultCode, data);
        OneStorePayUtils.INSTANCE.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy(Activity activity) {
        // Ends the Play billing connection when the activity is destroyed.
        BillingUtils.getInstance().onDestroy();
    }

    /**
     * This callback and the ones after it do nothing; they exist only to satisfy IActivityFunc.
     */
    @Override
    public void onNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
    }
}
