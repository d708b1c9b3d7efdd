/*
 * Runs Google Sign-In for login, link and unlink, then sends the signed-in account to
 * GoogleHttpClient or reports a failure through ToUnityResult. init builds the sign-in client from
 * a server client ID. login, link and unlink each store an action code in the shared action field
 * and open the sign-in screen through NorraViaContentActivity. The host must pass activity results
 * to onActivityResult, which resolves the account and branches on that stored action. relink shows
 * no sign-in screen and sends the ID, email and token kept from the last successful sign-in.
 */
package com.norravia.sdkcall.tools.plugin.LoginEvents;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.norravia.sdkcall.NorraVia;
import com.norravia.sdkcall.NorraViaContentActivity;
import com.norravia.sdkcall.tools.api.ToUnityResult;
import com.norravia.sdkcall.tools.net.GoogleHttpClient;
import com.norravia.sdkcall.tools.utils.AiriErrorUtils;
import com.norravia.sdkcall.tools.utils.NorraViaUtils;
import com.norravia.sdkcall.tools.utils.LogUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Map;

public class GoogleLoginPlugin implements CyLogin {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static GoogleLoginPlugin instance;
    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInOptions gso;
    /**
     * Set together by onSignedIn from the latest successful account and read by relink; all three
     * stay null until a sign-in succeeds.
     */
    private String googleId;
    private String googleIdToken;
    private String googleName;
    /**
     * Request code given to startActivityForResult; onActivityResult ignores results that carry
     * any other code.
     */
    public final int RC_SIGN_IN = 121212;
    /**
     * Operation the pending sign-in belongs to: 10001 login, 10002 link, 10003 unlink, 10004
     * relink. Each entry point overwrites it, so a second call made before the first result
     * arrives changes how that result is handled.
     */
    private int action = 10001;

    public static GoogleLoginPlugin getInstance() {
        if (instance == null) {
            instance = new GoogleLoginPlugin();
        }
        return instance;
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
    public void createNew() {
    }

    @Override
    public void relink() {
        action = 10004;
        // Stored session token and UID default to empty strings when absent. They are sent with
        // the cached account fields, without a sign-in screen or an activity result.
        String token = (String) NorraViaUtils.getInstance().getSp().getSharedPreference("login_token", "");
        String uid = (String) NorraViaUtils.getInstance().getSp().getSharedPreference("login_uid", "");
        GoogleHttpClient.getInstance().service_device_relink(googleId, googleName, googleIdToken, uid, token);
    }

    @Override
    public void init(Activity activity) {
        // Client ID comes from the ANDROID_SERVER_CLIENT_ID init parameter if set. Otherwise it
        // comes from the app's server_client_id string resource, and a built-in default is used
        // when that resource is missing, empty or unreadable.
        String clientID = "YOUR_GOOGLE_CLIENT_ID_A.apps.googleusercontent.com";
        try {
            Object token = NorraViaUtils.getInstance().getInitParams().get("ANDROID_SERVER_CLIENT_ID");
            if (token!=null) {
                clientID = token.toString();
            } else {
                String tk = "YOUR_GOOGLE_CLIENT_ID_B.apps.googleusercontent.com";
                try {
                    // getIdentifier returns 0 for an absent resource, and getString(0) then
                    // throws, so the catch below falls back to the default.
                    tk = activity.getString(activity.getResources().getIdentifier("server_client_id", "string", activity.getPackageName()));
                    if(TextUtils.isEmpty(tk)){
                        tk = "YOUR_GOOGLE_CLIENT_ID_B.apps.googleusercontent.com";
                    }
                } catch (Exception ex) {
                    tk = "YOUR_GOOGLE_CLIENT_ID_B.apps.googleusercontent.com";
                }
                clientID = tk;
            }
        } catch (Error e) {
            // A failure during the lookup is only logged, and setup continues with whatever
            // clientID held at that point.
            LogUtil.e("clientID:"+clientID+", e:"+ e.getMessage());
        } catch (Throwable e) {
            LogUtil.e("clientID:"+clientID+", e:"+ e.getMessage());
        }

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientID)
                .requestEmail()
                .build();
        // init must run before login, link or unlink. Until then startSignInIntent does nothing and
        // no result is ever reported.
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
    }

    private void startSignInIntent() {
        if (mGoogleSignInClient != null) {
            // Sign-out clears the cached account so the user picks an account on every attempt.
            // The returned task is not awaited before the intent is built.
            mGoogleSignInClient.signOut();
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // The result comes back through onActivityResult below under RC_SIGN_IN.
            NorraViaContentActivity.instance.startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.e(resultCode + "===========================");
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void onSignedIn(GoogleSignInAccount account) {
        // The email is used as the user name sent to the server. With action 10004 no branch
        // matches, so only the cached fields change.
        String idToken = account.getIdToken();
        String userName = account.getEmail();
        String id = account.getId();
        googleId = id;
        googleIdToken = idToken;
        googleName = userName;
        if (action == 10001) {
            // The isCreateNew preference is false when unset and is sent as a string: true gives
            // "1", false gives "0".
            int isCreate = ((Boolean) NorraViaUtils.getInstance().getSp().getSharedPreference("isCreateNew", false)).booleanValue() ? 1 : 0;
            GoogleHttpClient.getInstance().service_device_create_login(id, userName, idToken, NorraVia.getInstance().getDeviceId(NorraVia.instance), "" + isCreate);
        }
        if (action == 10002) {
            GoogleHttpClient.getInstance().service_device_link(id, userName, idToken);
        }
        if (action == 10003) {
            GoogleHttpClient.getInstance().service_device_unlink(id, userName, idToken);
        }
    }

    public void signOut() {
        // The completion listener is empty, so nothing is reported when sign-out finishes.
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(NorraViaContentActivity.instance, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                    }
                });
    }

    /**
     * getResult either returns the account or throws ApiException. Both paths report through
     * ToUnityResult, except a non-null account, which goes to the server through onSignedIn.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            // Signed in successfully, hand the account over to the server.
            if (account != null) {
                onSignedIn(account);
            } else {
                // A null account without an exception is reported as 100223. The map starts as the
                // login result and is replaced by the unlink or link result to match action, so
                // relink (10004) keeps the login result.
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
                loginInfo.put("R_CODE", 100223);
                loginInfo.put("R_MSG", AiriErrorUtils.getInstance().getErrorInfo(100223));
                ToUnityResult.getInstance().setCallbackInfo(loginInfo);
            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.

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
            // The map is chosen the same way as above. Cancelled, in-progress and failed sign-ins
            // map to 100225, 100226 and 100227; any other status becomes 100223.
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
                // The message is the status text from GooglePlayLoginPlugin followed directly by
                // "error code:" and the numeric status, with no separator.
                loginInfo.put("R_MSG", GooglePlayLoginPlugin.getInstance().getStatusMessage(e.getStatusCode()) + "error code:" + e.getStatusCode());
                ToUnityResult.getInstance().setCallbackInfo(loginInfo);
            }
        }
    }
}
