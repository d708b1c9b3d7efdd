package com.alsalin.yaonv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** Reads what Unity was told from the log that the UnityPlayer stand-in writes. */
public final class UnityMessages {
    private UnityMessages() {
    }

    public static List<String> all() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits up to ten seconds (running the main looper's due tasks) for a log line containing every fragment. */
    public static String await(String... fragments) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            for (String message : all()) {
                boolean matches = true;
                for (String fragment : fragments) {
                    matches &= message.contains(fragment);
                }
                if (matches) {
                    return message;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        fail("Unity was not told " + String.join(" & ", fragments) + "; it was told " + all());
        return null;
    }
}
