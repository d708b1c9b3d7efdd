/*
 * Keeps one process-wide map from order ID to PayEvent. The map is created on the first add, and
 * adding an event whose order ID is already present replaces the earlier event.
 */
package com.norravia.sdkcall.tools.plugin.AppEvents;

import java.util.HashMap;

public class PayEventManage {
    private static HashMap<String,PayEvent> payEventMap;
    public static void addPayEvent(PayEvent payEvent){
        if(payEventMap==null){
            payEventMap=new HashMap<String,PayEvent>(3);
        }
        payEventMap.put(payEvent.getOrderId(),payEvent);
    }
    /**
     * Returns null both before any event has been added and for an unknown key.
     */
    public static PayEvent getPayEvent(String key){
        if(payEventMap==null){
            return null;
        }
        return payEventMap.get(key);
    }
    public static void removePayEvent(String key){
        if(payEventMap!=null){
            payEventMap.remove(key);
        }
    }
}
