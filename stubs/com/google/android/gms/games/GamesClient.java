package com.google.android.gms.games;

import android.view.View;

/** Stand-in for Play Games' GamesClient: keeps the view that game popups are shown in. */
public class GamesClient {
    View viewForPopups;

    GamesClient() {
    }

    public void setViewForPopups(View view) {
        viewForPopups = view;
    }
}
