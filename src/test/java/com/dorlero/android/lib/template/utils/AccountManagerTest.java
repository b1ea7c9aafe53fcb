/*
 * Tests of logging in and auto-login. A password grant is posted to the backend as the portal page
 * does, and its answer goes to AccountManager.loginV2. AccountManager.login then runs the
 * auto-login as a start-up would, with a fresh instance each time. Tokens are expired by editing
 * the backend's issued-token records, which drives the refresh path and the logout on a failed
 * refresh. The last test makes auto-login and LoginManager's device login fail on bad answers and
 * on a stopped server.
 */
package com.dorlero.android.lib.template.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorlero.android.dorlero.art.AppHost;
import com.dorlero.android.lib.template.LoginManager;
import com.dorlero.android.lib.template.R;
import com.dorlero.stub.backend.BackendStub;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J05 login and auto-login: the portal's token handed to AccountManager, then OAuthHandler's auto-login and refresh. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    @Rule public AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used to read what is stored; each autoLogin builds its own AccountManager, so logins must
     * carry over through stored state.
     */
    private final AccountManager account = new AccountManager(app);

    @Test
    public void portalLoginThenAutoLogin() throws Exception {
        String refused = postPassword("wrong-pass");
        // The refused answer still goes through loginV2, which yields an error and stores no user.
        assertNotNull(account.loginV2(refused).blockingGet(10, TimeUnit.SECONDS));
        assertNull(account.userId());
        assertFalse(account.canAutoLogin());

        JsonObject token = login();
        assertEquals("student1", account.userId());
        assertEquals("김학생", account.name());
        assertEquals(0, account.userFlag());
        assertTrue(account.canAutoLogin());

        // the next start: auto-login with the stored token, no refresh needed
        int refreshes = host.backend.callsTo("/mer/oauth/refresh").size();
        assertNull(autoLogin());
        List<BackendStub.Call> calls = host.backend.callsTo("/mer/oauth/autoLogin");
        // The latest autoLogin call carries the access token from the password grant.
        assertEquals("Bearer " + token.get("access_token").getAsString(), calls.get(calls.size() - 1).headers.get("authorization"));
        assertEquals(refreshes, host.backend.callsTo("/mer/oauth/refresh").size());
        assertEquals("student1", account.userId());
    }

    @Test
    public void expiredTokenIsRefreshedAndAFailedRefreshLogsOut() throws Exception {
        JsonObject token = login();
        // An expiresAt of 0 in the backend's record makes that access token expired for the next
        // auto-login.
        issued("accessTokens", token.get("access_token").getAsString()).addProperty("expiresAt", 0);

        assertNull(autoLogin());
        OAuthHandler.TokenUtils tokens = OAuthHandler.getInstance(app).tokenUtils();
        assertEquals(1, host.backend.callsTo("/mer/oauth/refresh").size());
        // The refresh token goes in the posted form, not in the URL.
        assertEquals("POST", host.backend.callsTo("/mer/oauth/refresh").get(0).method);
        // Both tokens are replaced by the refresh, and the autoLogin that follows uses the new
        // access token.
        assertNotEquals(token.get("access_token").getAsString(), tokens.accessToken());
        assertNotEquals(token.get("refresh_token").getAsString(), tokens.refreshToken());
        List<BackendStub.Call> calls = host.backend.callsTo("/mer/oauth/autoLogin");
        assertEquals("Bearer " + tokens.accessToken(), calls.get(calls.size() - 1).headers.get("authorization"));
        assertEquals("student1", account.userId());

        // With both tokens expired the refresh fails, the user and token are cleared, and
        // auto-login is no longer possible.
        issued("accessTokens", tokens.accessToken()).addProperty("expiresAt", 0);
        issued("refreshTokens", tokens.refreshToken()).addProperty("expiresAt", 0);
        Throwable failure = autoLogin();
        assertEquals("토큰이 만료되었습니다. 다시 로그인해주세요.", failure.getMessage());
        assertNull(account.userId());
        assertNull(tokens.accessToken());
        assertFalse(account.canAutoLogin());
    }

    @Test
    public void aLoginThatCannotGoOnReportsItsFailure() throws Exception {
        // The refresh answers 200 with a body that is no token pair.
        JsonObject token = login();
        issued("accessTokens", token.get("access_token").getAsString()).addProperty("expiresAt", 0);
        // The refresh answer is HTML, not JSON, so no token pair can be read from it.
        host.backend.on("/mer/oauth/refresh", call -> "<html>");
        assertNotNull(autoLogin());

        // The server's key answer lacks the key: the device login fails.
        host.backend.on("/dorlero/rest/login/getRsaPublicKey.php", call -> "{}");
        assertNotNull(deviceLogin());

        // Without the server, both logins fail.
        host.backend.stop();
        assertNotNull(autoLogin());
        assertNotNull(deviceLogin());
    }

    /** LoginManager's device login, as the old start-up runs it; null on success, else its error. */
    private String deviceLogin() {
        // A one-slot array holds the error because the anonymous callback cannot assign a local
        // variable.
        String[] result = new String[1];
        Completable.create(emitter -> new LoginManager(app).processAutoLogin(new LoginManager.CheckLoginStatusCallback() {
            @Override public void onSuccess(LoginManager.LoginResult r) { emitter.onComplete(); }
            // A failure completes the Completable normally after saving the error, so
            // blockingAwait returns and the caller reads the error from the slot.
            @Override public void onFail(LoginManager.LoginResult r) { result[0] = r.getError(); emitter.onComplete(); }
        })).blockingAwait(10, TimeUnit.SECONDS);
        return result[0];
    }

    /** What the portal page does: posts the password grant, then hands the answer to the bridge's oAuthLoginV2. */
    private JsonObject login() throws Exception {
        String json = postPassword("student1-pass");
        // loginV2 yields nothing when it succeeds, so null here means the login was accepted.
        assertNull(account.loginV2(json).blockingGet(10, TimeUnit.SECONDS));
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private String postPassword(String password) throws Exception {
        FormBody form = new FormBody.Builder().add("grant_type", "password")
                .add("username", "student1").add("password", password).build();
        Request request = new Request.Builder().url(app.getString(R.string.domain) + "/mer/oauth/token").post(form).build();
        // try-with-resources closes the response after its body has been read as a string.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** AccountManager.login as the start-up and the bridge's autoLogin call it; null on success. */
    private Throwable autoLogin() {
        // blockingGet returns null when the login completes and the Throwable passed to onFail
        // otherwise.
        return Completable.create(emitter -> new AccountManager(app).login(new AccountManager.LoginCallback() {
            @Override public void onSuccess() { emitter.onComplete(); }
            @Override public void onFail(Throwable e) { emitter.onError(e); }
        })).blockingGet(10, TimeUnit.SECONDS);
    }

    /**
     * Walks the backend data to the record of one issued token; the tests set expiresAt on the
     * returned object to expire that token.
     */
    private JsonObject issued(String kind, String token) {
        return host.backend.data().getAsJsonObject("accounts").getAsJsonObject("issued").getAsJsonObject(kind).getAsJsonObject(token);
    }
}
