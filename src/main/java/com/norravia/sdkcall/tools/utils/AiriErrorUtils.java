/*
 * Gives the message for an SDK result code from a fixed table built once in a lazily created
 * shared instance; getErrorInfo never returns null, since a code with no entry yields text such as
 * "Unknown error 42.".
 */
package com.norravia.sdkcall.tools.utils;

import java.util.HashMap;
import java.util.Map;

/** The message of each SDK result code that the SDK reports without a message of its own. */
public class AiriErrorUtils {
    private static AiriErrorUtils instance;
    private final Map<Integer, String> errors = new HashMap<>();

    private AiriErrorUtils() {
        errors.put(100223, "Google sign in failed: no account was returned.");
        errors.put(100228, "The SDK server could not be reached.");
        errors.put(200270, "The ONE Store service needs to be updated.");
        errors.put(200310, "Play Store service is not connected now - potentially transient state.");
    }

    public static AiriErrorUtils getInstance() {
        if (instance == null) {
            instance = new AiriErrorUtils();
        }
        return instance;
    }

    /**
     * Looks the code up in the table, where only the four codes registered in the constructor have
     * messages of their own.
     */
    public String getErrorInfo(int code) {
        String info = errors.get(code);
        return info != null ? info : "Unknown error " + code + ".";
    }
}
