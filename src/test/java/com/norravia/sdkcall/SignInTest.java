/*
 * Runs the Google and Play Games sign-in flows end to end against a local SdkServer started once
 * for the class, with a fresh GameActivity and NorraVia.init for each test. signIn starts a flow,
 * takes the screen it opened for a result and hands back the chosen result intent; the test then
 * waits with UnityMessages.await for the JSON message whose TYPE, R_CODE and text it expects. The
 * tests cover login, link, unlink, relink and sign-out, each failing status code, and server
 * trouble.
 */
package com.norravia.sdkcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.alsalin.yaonv.GameActivity;
import com.alsalin.yaonv.UnityMessages;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.norravia.sdkcall.tools.plugin.LoginEvents.CyLogin;
import com.norravia.sdkcall.tools.plugin.LoginEvents.GoogleLoginPlugin;
import com.norravia.sdkcall.tools.plugin.LoginEvents.GooglePlayLoginPlugin;
import com.norravia.sdkserver.SdkServer;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private GameActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        SdkServer.start(SdkServer.PORT);
    }

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The server client id passed in here is checked to reach the sign-in screen.
        NorraVia.init("{\"ANDROID_SERVER_CLIENT_ID\":\"client-1.apps.googleusercontent.com\"}");
    }

    private static Intent account(String id) {
        // A successful result: account id, an email built from it and an id token.
        return new Intent().putExtra(GoogleSignIn.EXTRA_ID, id).putExtra(GoogleSignIn.EXTRA_EMAIL, id + "@example.com")
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "id-token-" + id);
    }

    private static Intent status(int code) {
        // A result carrying only a status code and no account.
        return new Intent().putExtra(GoogleSignIn.EXTRA_STATUS, code);
    }

    /** Starts a sign-in flow and hands the sign-in screen's result back to the game's activity. */
    private Intent signIn(Runnable flow, Intent result) {
        // Clearing the log first keeps await from matching a message left by an earlier flow.
        ShadowLog.clear();
        flow.run();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The result goes back with the request code the flow started the screen with.
        activity.onActivityResult(screen.requestCode, Activity.RESULT_OK, result);
        return screen.intent;
    }

    @Test
    public void googleLoginLinkUnlinkRelinkAndSignOut() throws Exception {
        GoogleLoginPlugin google = GoogleLoginPlugin.getInstance();
        Intent screen = signIn(google::login, account("g-100"));
        assertEquals("client-1.apps.googleusercontent.com", screen.getStringExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID));
        String login = UnityMessages.await("\"TYPE\":\"LOGIN\"", "\"R_CODE\":0", "login ok");
        assertTrue(login.contains("\"LOGIN_TYPE\":5"));

        signIn(google::link, account("g-100"));
        UnityMessages.await("\"TYPE\":\"LINK\"", "\"R_CODE\":0");
        // Linking the same account a second time is refused with 100231.
        signIn(google::link, account("g-100"));
        UnityMessages.await("\"TYPE\":\"LINK\"", "\"R_CODE\":100231", "already linked");
        signIn(google::unlink, account("g-100"));
        UnityMessages.await("\"TYPE\":\"UNLINK\"", "\"R_CODE\":0");

        ShadowLog.clear();
        // relink is called directly, without handing back a screen result, and still ends in a
        // successful LOGIN.
        google.relink();
        UnityMessages.await("\"TYPE\":\"LOGIN\"", "\"R_CODE\":0", "relink ok");

        google.signOut();
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void eachGoogleSignInFailureReachesUnityWithItsCode() throws Exception {
        GoogleLoginPlugin google = GoogleLoginPlugin.getInstance();
        // Each pair shows the code Unity gets for that flow and status: 12501 on login gives
        // 100225, 12502 on link 100226, and 12500 on unlink 100227.
        signIn(google::login, status(12501));
        UnityMessages.await("\"TYPE\":\"LOGIN\"", "\"R_CODE\":100225");
        signIn(google::link, status(12502));
        UnityMessages.await("\"TYPE\":\"LINK\"", "\"R_CODE\":100226");
        signIn(google::unlink, status(12500));
        UnityMessages.await("\"TYPE\":\"UNLINK\"", "\"R_CODE\":100227");
        signIn(google::login, status(CommonStatusCodes.NETWORK_ERROR));
        // A network error keeps its status message and appends the status code 7.
        UnityMessages.await("\"R_CODE\":100223", "A network error occurred. Retrying should resolve the problem.error code:7");
        signIn(google::login, status(CommonStatusCodes.SUCCESS));
        // A success status without an account gives 100223 with the no-account message of
        // AiriErrorUtils.
        UnityMessages.await("\"R_CODE\":100223", "no account was returned");
    }

    @Test
    public void playGamesCallsTheServerTwoSecondsAfterSigningIn() throws Exception {
        GooglePlayLoginPlugin play = GooglePlayLoginPlugin.getInstance();
        for (Runnable flow : List.<Runnable>of(play::login, play::link, play::unlink)) {
            signIn(flow, account("p-7"));
            shadowOf(Looper.getMainLooper()).idle();
            // After the sign-in result a single task is due exactly 2000 ms later; idling two
            // seconds runs it, and only then does the server call answer.
            assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 2000), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            UnityMessages.await("\"R_CODE\":0");
        }
        assertTrue(UnityMessages.all().stream().anyMatch(m -> m.contains("\"TYPE\":\"UNLINK\"")));
        ShadowLog.clear();
        play.relink();
        UnityMessages.await("\"TYPE\":\"LOGIN\"", "relink ok");
    }

    @Test
    public void playGamesFailuresAndServerTroubleReachUnity() throws Exception {
        GooglePlayLoginPlugin play = GooglePlayLoginPlugin.getInstance();
        signIn(play::link, status(12501));
        UnityMessages.await("\"TYPE\":\"LINK\"", "\"R_CODE\":100225");
        signIn(play::login, status(CommonStatusCodes.TIMEOUT));
        // For Play Games the timeout message ends right at the closing quote, with no error-code
        // suffix.
        UnityMessages.await("\"R_CODE\":100223", "Timed out while awaiting the result.\"");

        CyLogin google = GoogleLoginPlugin.getInstance();
        // A Google account without an id token fails with 100230.
        signIn(google::login, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-no-token"));
        UnityMessages.await("\"TYPE\":\"LOGIN\"", "\"R_CODE\":100230");

        // Pointing the norravia_server_url meta-data at port 1 on the loopback address makes the
        // server unreachable, which gives 100228 with the AiriErrorUtils message.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("norravia_server_url", "http://127.0.0.1:1/");
        signIn(google::link, account("g-200"));
        UnityMessages.await("\"TYPE\":\"LINK\"", "\"R_CODE\":100228", "could not be reached");
    }
}
