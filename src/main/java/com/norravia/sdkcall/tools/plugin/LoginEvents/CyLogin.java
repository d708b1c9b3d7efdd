package com.norravia.sdkcall.tools.plugin.LoginEvents;

import android.app.Activity;
import android.content.Intent;

/** A sign-in provider: init first, then login, link, unlink or relink; results come back through onActivityResult. */
public interface CyLogin {
    void init(Activity activity);

    void login();

    void link();

    void unlink();

    void relink();

    void createNew();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
