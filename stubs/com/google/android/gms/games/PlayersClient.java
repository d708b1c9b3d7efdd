package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/** Stand-in for Play Games' PlayersClient (Play Games is a sign-in service not rebuilt here). */
public class PlayersClient {
    final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }
}
