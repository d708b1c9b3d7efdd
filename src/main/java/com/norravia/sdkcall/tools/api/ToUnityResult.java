package com.norravia.sdkcall.tools.api;

import com.norravia.sdkcall.tools.entity.PurchaseInfo;
import com.norravia.sdkcall.tools.utils.AiriErrorUtils;
import com.norravia.sdkcall.tools.utils.NorraViaUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the result maps that go back to Unity; the callers add R_CODE, R_MSG and their own
 * fields, then setCallbackInfo sends the map as JSON to the SDK object.
 */
public class ToUnityResult {
    private static ToUnityResult instance;

    public static ToUnityResult getInstance() {
        if (instance == null) {
            instance = new ToUnityResult();
        }
        return instance;
    }

    private Map<String, Object> result(String type) {
        Map<String, Object> map = new HashMap<>();
        map.put("TYPE", type);
        return map;
    }

    public Map<String, Object> loginResult(int loginType) {
        Map<String, Object> map = result("LOGIN");
        map.put("LOGIN_TYPE", loginType);
        return map;
    }

    public Map<String, Object> linkResult() {
        return result("LINK");
    }

    public Map<String, Object> unlinkResult() {
        return result("UNLINK");
    }

    public Map<String, Object> payResult() {
        return result("PAY");
    }

    public Map<String, Object> payResult(int code) {
        return payResult(code, AiriErrorUtils.getInstance().getErrorInfo(code), null);
    }

    /** A pay result with its code and message, and the order it is for when there is one. */
    public Map<String, Object> payResult(int code, String msg, PurchaseInfo order) {
        Map<String, Object> map = payResult();
        map.put("R_CODE", code);
        map.put("R_MSG", msg);
        if (order != null) {
            map.put("ORDERID", order.getDevelopOrderId());
            map.put("EXTRADATA", order.getDevelopExtraData());
        }
        return map;
    }

    public void setCallbackInfo(Map<String, Object> info) {
        UnityPlayer.UnitySendMessage("SDK", "OnSDKCallback", NorraViaUtils.getInstance().getGs().toJson(info));
    }
}
