/*
 * Signs in through Google Sign-In with the Play Games scope, then sends the account to
 * GoogleHttpClient for login, link or unlink, or reports failures through ToUnityResult. init
 * builds the sign-in client and attaches an empty frame to NorraViaContentActivity for Games
 * pop-ups. login, link and unlink store an action code and open the sign-in screen.
 * onActivityResult passes the account to onConnected or the exception to onDisconnected.
 * onConnected caches the account details and, two seconds later, a Handler sends the request
 * chosen by the stored action. getStatusMessage turns status codes into text and is also called by
 * GoogleLoginPlugin.
 */
package com.norravia.sdkcall.tools.plugin.LoginEvents;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.norravia.sdkcall.NorraVia;
import com.norravia.sdkcall.NorraViaContentActivity;
import com.norravia.sdkcall.tools.api.ToUnityResult;
import com.norravia.sdkcall.tools.net.GoogleHttpClient;
import com.norravia.sdkcall.tools.utils.NorraViaUtils;
import com.norravia.sdkcall.tools.utils.LogUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Map;

public class GooglePlayLoginPlugin implements CyLogin {
    private static GooglePlayLoginPlugin loginPlugin;
    // instances
    private PlayersClient mPlayersClient;
    /**
     * Empty frame laid over the activity content in init. After onConnected, Games uses it as the
     * parent view for its pop-ups.
     */
    private FrameLayout popupFrame;
    private GoogleSignInClient mGoogleSignInClient;
    // RC
    private static final int RC_SIGN_IN = 9001;
    /**
     * Pending operation code: 10001 login, 10002 link, 10003 unlink, 10004 relink. It is read when
     * the delayed message is handled, not at connect time, so a call made in the two-second gap
     * changes which request is sent.
     */
    private int action = 10001;
    /**
     * The three account fields are set in onConnected and read both by the delayed handler and by
     * relink; they stay null until a sign-in succeeds.
     */
    private String googleId;
    private String googleName;
    private String googleIdToken;

    public static GooglePlayLoginPlugin getInstance() {
        if (loginPlugin == null) {
            loginPlugin = new GooglePlayLoginPlugin();
        }
        return loginPlugin;
    }

    @Override
    public void login() {
        action = 10001;
        startSignInIntent();
    }

    @Override
    public void link() {
        action = 10002;
        startSignInIntent();
    }

    @Override
    public void unlink() {
        action = 10003;
        startSignInIntent();
    }

    @Override
    public void relink() {
        action = 10004;
        String token = (String) NorraViaUtils.getInstance().getSp().getSharedPreference("login_token", "");
        String uid = (String) NorraViaUtils.getInstance().getSp().getSharedPreference("login_uid", "");
        // Stored token and UID default to empty strings. Like GoogleLoginPlugin.relink, this sends
        // the cached fields directly, without a sign-in.
        GoogleHttpClient.getInstance().service_device_relink(googleId, googleName, googleIdToken, uid, token);
    }

    @Override
    public void createNew() {
    }

    @Override
    public void init(Activity activity) {
        String clientID = "YOUR_GOOGLE_CLIENT_ID_B.apps.googleusercontent.com";
        String tk = "";
        // Client ID comes from the ANDROID_SERVER_CLIENT_ID init parameter if set. Otherwise it
        // comes from the server_client_id string resource, with a built-in default when that
        // resource is missing, empty or unreadable.
        Object tokenObj = NorraViaUtils.getInstance().getInitParams().get("ANDROID_SERVER_CLIENT_ID");
        if (tokenObj != null) {
            tk = tokenObj.toString();
        } else {
            try {
                // getIdentifier returns 0 for an absent resource and getString(0) throws, which
                // the catch turns into the default.
                tk = activity.getString(activity.getResources().getIdentifier("server_client_id", "string", activity.getPackageName()));
                if (TextUtils.isEmpty(tk)) {
                    tk = "YOUR_GOOGLE_CLIENT_ID_B.apps.googleusercontent.com";
                }
            } catch (Exception ex) {
                tk = "YOUR_GOOGLE_CLIENT_ID_B.apps.googleusercontent.com";
            }
        }
        clientID = tk;
        LogUtil.e(clientID);

        // Games sign-in options with email, the lite Games scope and an ID token for clientID, so
        // the account carries the token and email later sent to the server.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestEmail()
                        .requestScopes(Games.SCOPE_GAMES_LITE)
                        .requestIdToken(clientID)
                        .build();
        mGoogleSignInClient =
                GoogleSignIn.getClient(activity, signInOptions);
        // The frame spans the full width and wraps its height. addContentView adds it on top of
        // the current content, so NorraViaContentActivity.instance must already be set when init
        // runs.
        popupFrame = new FrameLayout(activity);
        RelativeLayout.LayoutParams popupFrameParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        NorraViaContentActivity.instance.addContentView(popupFrame, popupFrameParams);
    }

    /**
     * True when Google Sign-In has an account cached for this app.
     */
    private boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(NorraViaContentActivity.instance) != null;
    }

    private void signOut() {
        LogUtil.e("signOut()");

        // Returns early when no account is cached. Otherwise, when the sign-out task completes,
        // its exception is passed to onDisconnected.
        if (!isSignedIn()) {
            LogUtil.e("signOut() called, but was not signed in!");
            return;
        }

        mGoogleSignInClient.signOut().addOnCompleteListener(NorraViaContentActivity.instance,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        boolean successful = task.isSuccessful();
                        LogUtil.e("signOut(): " + (successful ? "success" : "failed"));

                        onDisconnected((ApiException) task.getException());
                    }
                });
    }

    private void signInSilently() {
        // Tries to sign in without UI. Success goes to onConnected, which also schedules the
        // server request; failure goes to onDisconnected.
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(NorraViaContentActivity.instance,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            LogUtil.e("signInSilently(): success");
                            onConnected(task.getResult());
                        } else {
                            LogUtil.e("signInSilently(): failure" + task.getException());
                            onDisconnected((ApiException) task.getException());
                        }
                    }
                });
    }

    private void startSignInIntent() {
        // Uses mGoogleSignInClient directly, so init must have run first. The result returns to
        // onActivityResult under RC_SIGN_IN.
        NorraViaContentActivity.instance.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        LogUtil.e("onConnected(): connected to Google APIs ," + googleSignInAccount.getEmail());
        // The players client is kept until onDisconnected clears it. The pop-up view is registered
        // against the account Google Sign-In has cached rather than the parameter.
        mPlayersClient = Games.getPlayersClient(NorraViaContentActivity.instance, googleSignInAccount);
        Games.getGamesClient(NorraViaContentActivity.instance, GoogleSignIn.getLastSignedInAccount(NorraViaContentActivity.instance)).setViewForPopups(popupFrame);
        googleId = googleSignInAccount.getId();
        googleIdToken = googleSignInAccount.getIdToken();
        googleName = googleSignInAccount.getEmail();
        // The server request is not sent here: after 2000 ms mRunnable posts message 1 to
        // mHandler, which reads the cached fields and the action at that moment.
        mHandler.postDelayed(mRunnable, 2000);
    }

    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(1);
        }
    };

    /**
     * The Handler is built without a Looper argument, so it runs on the looper of the thread that
     * first called getInstance. handleMessage ignores msg.what, and every message runs the action
     * dispatch.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (action == 10001) {
                // The isCreateNew preference is false when unset and is sent as the string "1" or
                // "0".
                int isCreate = ((Boolean) NorraViaUtils.getInstance().getSp().getSharedPreference("isCreateNew", false)).booleanValue() ? 1 : 0;
                GoogleHttpClient.getInstance().service_device_create_login(googleId, googleName, googleIdToken, NorraVia.getInstance().getDeviceId(NorraVia.instance), "" + isCreate);
            }
            if (action == 10002) {
                GoogleHttpClient.getInstance().service_device_link(googleId, googleName, googleIdToken);
            }
            if (action == 10003) {
                GoogleHttpClient.getInstance().service_device_unlink(googleId, googleName, googleIdToken);
            }
        }
    };

    private void onDisconnected(ApiException e) {
        LogUtil.e("onDisconnected()");
        mPlayersClient = null;
        // Clears the players client and reports a failure. The map starts as the login result and
        // is swapped for the unlink or link result to match action, so relink keeps the login
        // result.
        Map<String, Object> loginInfo = ToUnityResult.getInstance().loginResult(5);
        if (action == 10001) {
            loginInfo = ToUnityResult.getInstance().loginResult(5);
        }
        if (action == 10003) {
            loginInfo = ToUnityResult.getInstance().unlinkResult();
        }
        if (action == 10002) {
            loginInfo = ToUnityResult.getInstance().linkResult();
        }
        // Cancelled, in-progress and failed sign-ins map to 100225, 100226 and 100227. Any other
        // status becomes 100223 with only the text from getStatusMessage, with no code appended.
        if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
            loginInfo.put("R_CODE", 100225);
            loginInfo.put("R_MSG", "The sign in was cancelled by the user.");
            ToUnityResult.getInstance().setCallbackInfo(loginInfo);
        } else if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS) {
            loginInfo.put("R_CODE", 100226);
            loginInfo.put("R_MSG", "A sign in process is currently in progress and the current one cannot continue.");
            ToUnityResult.getInstance().setCallbackInfo(loginInfo);
        } else if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_FAILED) {
            loginInfo.put("R_CODE", 100227);
            loginInfo.put("R_MSG", "The sign in attempt didn't succeed with the current account.");
            ToUnityResult.getInstance().setCallbackInfo(loginInfo);
        } else {
            loginInfo.put("R_CODE", 100223);
            loginInfo.put("R_MSG", getStatusMessage(e.getStatusCode()));
            ToUnityResult.getInstance().setCallbackInfo(loginInfo);
        }
    }

    /**
     * Converts int status code to string
     *
     * @param statusCode int status code
     */
    public String getStatusMessage(int statusCode) {
        // Known CommonStatusCodes get fixed English text, checked in order. Any other code falls
        // back to the library's getStatusCodeString.
        if (statusCode == CommonStatusCodes.API_NOT_CONNECTED) {
            return "The client attempted to call a method from an API that failed to connect.";
        } else if (statusCode == CommonStatusCodes.CANCELED) {
            return "The result was canceled either due to client disconnect or cancel().";
        } else if (statusCode == CommonStatusCodes.DEVELOPER_ERROR) {
            return "The application is misconfigured. This error is not recoverable and will be treated as fatal. The developer should look at the logs after this to determine more actionable information.";
        } else if (statusCode == CommonStatusCodes.ERROR) {
            return "The operation failed with no more detailed information.";
        } else if (statusCode == CommonStatusCodes.INTERNAL_ERROR) {
            return "An internal error occurred. Retrying should resolve the problem.";
        } else if (statusCode == CommonStatusCodes.INTERRUPTED) {
            return "A blocking call was interrupted while waiting and did not run to completion.";
        } else if (statusCode == CommonStatusCodes.INVALID_ACCOUNT) {
            return "The client attempted to connect to the service with an invalid account name specified.";
        } else if (statusCode == CommonStatusCodes.NETWORK_ERROR) {
            return "A network error occurred. Retrying should resolve the problem.";
        } else if (statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
            return "Completing the operation requires some form of resolution.";
        } else if (statusCode == CommonStatusCodes.SERVICE_DISABLED) {
            return "The installed version of Google Play services has been disabled on this device.";
        } else if (statusCode == CommonStatusCodes.SERVICE_VERSION_UPDATE_REQUIRED) {
            return "The installed version of Google Play services is out of date.";
        } else if (statusCode == CommonStatusCodes.SIGN_IN_REQUIRED) {
            return "The client attempted to connect to the service but the user is not signed in.";
        } else if (statusCode == CommonStatusCodes.SUCCESS) {
            return "The operation was successful.";
        } else if (statusCode == CommonStatusCodes.SUCCESS_CACHE) {
            return "The operation was successful, but was used the device's cache.";
        } else if (statusCode == CommonStatusCodes.TIMEOUT) {
            return "Timed out while awaiting the result.";
        } else {
            return CommonStatusCodes.getStatusCodeString(statusCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                // getResult throws ApiException on failure, which goes to onDisconnected. On
                // success, onConnected caches the account and schedules the delayed server
                // request.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onConnected(account);
            } catch (ApiException apiException) {
                onDisconnected(apiException);
            }
        }
    }
}
