package com.norravia.sdkcall;

import android.app.Activity;

/** The activity the SDK's plugins start their screens from and add their views to. */
public class NorraViaContentActivity {
    public static Activity instance;
}
