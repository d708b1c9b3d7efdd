/*
 * Sends account and purchase requests to the SDK server and turns each JSON answer into a
 * callback. Every public call builds a parameter map and hands it to post, which runs the HTTP
 * request on one background thread and passes code, msg and data to an Answer. The account calls
 * use toUnity as their Answer: it copies the answer into a Unity result map and sends it through
 * ToUnityResult. The two login calls also store uid and token in shared preferences, where relink
 * and pay later read them.
 */
package com.norravia.sdkcall.tools.net;

import com.google.gson.reflect.TypeToken;
import com.norravia.sdkcall.NorraVia;
import com.norravia.sdkcall.tools.api.ToUnityResult;
import com.norravia.sdkcall.tools.utils.AiriErrorUtils;
import com.norravia.sdkcall.tools.utils.LogUtil;
import com.norravia.sdkcall.tools.utils.NorraViaUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK server's client. Each call posts JSON to the server named by the manifest meta-data
 * norravia_server_url, off the main thread; the server answers {code, msg, data}. A request that
 * fails answers 100228.
 */
public class GoogleHttpClient {
    /**
     * Built once and reused for every response; because values are typed as Object, Gson returns
     * numbers as Double, so code is read through Number.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();
    private static GoogleHttpClient instance;
    /**
     * A single thread runs the requests one at a time in the order they were submitted, so answers
     * also come back in that order, on this thread rather than the main thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** The server's answer to one request. */
    public interface Answer {
        void onAnswer(int code, String msg, Map<String, Object> data);
    }

    public static GoogleHttpClient getInstance() {
        if (instance == null) {
            instance = new GoogleHttpClient();
        }
        return instance;
    }

    public void service_device_create_login(String id, String name, String idToken, String deviceId, String isCreate) {
        Map<String, Object> params = account(id, name, idToken);
        params.put("deviceId", deviceId);
        params.put("isCreate", isCreate);
        // Reported as a LOGIN result with type 5; its successful answer stores the uid and token.
        post("device/create_login", params, toUnity(ToUnityResult.getInstance().loginResult(5), true));
    }

    public void service_device_link(String id, String name, String idToken) {
        // Link and unlink pass false, so their answers never touch the stored login.
        post("device/link", account(id, name, idToken), toUnity(ToUnityResult.getInstance().linkResult(), false));
    }

    public void service_device_unlink(String id, String name, String idToken) {
        post("device/unlink", account(id, name, idToken), toUnity(ToUnityResult.getInstance().unlinkResult(), false));
    }

    public void service_device_relink(String id, String name, String idToken, String uid, String token) {
        Map<String, Object> params = account(id, name, idToken);
        params.put("uid", uid);
        params.put("token", token);
        // Relink is reported like a login and replaces the stored uid and token when it succeeds.
        post("device/relink", params, toUnity(ToUnityResult.getInstance().loginResult(5), true));
    }

    private Map<String, Object> account(String id, String name, String idToken) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("name", name);
        params.put("idToken", idToken);
        return params;
    }

    /** Reports the answer to Unity; a login's answer also stores the uid and token that relink and pay read. */
    private Answer toUnity(final Map<String, Object> result, final boolean storesLogin) {
        return new Answer() {
            @Override
            public void onAnswer(int code, String msg, Map<String, Object> data) {
                result.put("R_CODE", code);
                result.put("R_MSG", msg);
                // The data fields are merged only on code 0. For example, code 0 with data {uid:
                // 7, token: "t"} adds uid and token to the result and stores "7.0", because Gson
                // parsed 7 as a Double.
                if (code == 0 && data != null) {
                    result.putAll(data);
                    if (storesLogin) {
                        NorraViaUtils.getInstance().getSp().put("login_uid", String.valueOf(data.get("uid")));
                        NorraViaUtils.getInstance().getSp().put("login_token", String.valueOf(data.get("token")));
                    }
                }
                ToUnityResult.getInstance().setCallbackInfo(result);
            }
        };
    }

    public void post(final String path, final Map<String, Object> params, final Answer answer) {
        // Read on the caller's thread before the task is queued. The path is appended with no
        // separator, so the configured value must end with its own.
        final String server = NorraViaUtils.getInstance().getApplicationMetaData(NorraVia.instance, "norravia_server_url");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String msg;
                Map<String, Object> data = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(NorraViaUtils.getInstance().getGs().toJson(params).getBytes(StandardCharsets.UTF_8));
                    }
                    // A status of 400 or above is read from the error stream, so the server's JSON
                    // body is still parsed on error replies.
                    try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                        Map<String, Object> body = NorraViaUtils.getInstance().getGs().fromJson(
                                new InputStreamReader(in, StandardCharsets.UTF_8), MAP_TYPE);
                        // A body with no code, a non-object body, a timeout or any I/O failure all
                        // throw into the catch below.
                        code = ((Number) body.get("code")).intValue();
                        msg = (String) body.get("msg");
                        data = (Map<String, Object>) body.get("data");
                    }
                } catch (Exception e) {
                    // The message is the error text for the code followed by the exception's own
                    // text.
                    code = 100228;
                    msg = AiriErrorUtils.getInstance().getErrorInfo(code) + " " + e;
                }
                LogUtil.d("server " + path + ": " + code + " " + msg);
                // Called on the executor thread for both success and failure; data stays null when
                // the request fails.
                answer.onAnswer(code, msg, data);
            }
        });
    }
}
