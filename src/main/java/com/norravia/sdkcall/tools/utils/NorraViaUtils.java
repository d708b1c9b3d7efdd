/*
 * Keeps process-wide SDK helpers behind one lazily created instance: a mutable map of init
 * parameters that callers fill and read in place, one shared Gson, and the SDK preferences, opened
 * on the first getSp call. getSp takes its context from NorraVia.instance, so that must be set
 * before the first call.
 */
package com.norravia.sdkcall.tools.utils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.norravia.sdkcall.NorraVia;

import java.util.HashMap;
import java.util.Map;

public class NorraViaUtils {
    private static NorraViaUtils instance;
    private final Map<String, Object> initParams = new HashMap<>();
    private final Gson gs = new Gson();
    private SpUtils sp;

    public static NorraViaUtils getInstance() {
        if (instance == null) {
            instance = new NorraViaUtils();
        }
        return instance;
    }

    public SpUtils getSp() {
        if (sp == null) {
            sp = new SpUtils(NorraVia.instance.getApplicationContext());
        }
        return sp;
    }

    /** Filled by NorraVia.init with the params Unity hands the SDK. */
    public Map<String, Object> getInitParams() {
        return initParams;
    }

    public Gson getGs() {
        return gs;
    }

    /** A meta-data value of the application's manifest, or null where there is none. */
    public String getApplicationMetaData(Activity activity, String name) {
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data entries at all; a missing
            // name or a value that is not a string also gives null from getString.
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            // A name-not-found failure for the app's own package is logged and answered like an
            // absent entry.
            LogUtil.e("meta-data " + name + ": " + e.getMessage());
            return null;
        }
    }
}
