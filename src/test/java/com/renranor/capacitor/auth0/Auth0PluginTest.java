/*
 * Tests drive Auth0Plugin through Capacitor's bridge with ExamplePage, against an Auth0Tenant
 * served over HTTPS on the domain in the app's strings. Before each test a tenant is started, and
 * after it that tenant is stopped. The tests post plugin calls and read back the answers, and they
 * play the browser where the SDK opens one. The data and code helpers assert that an answer
 * succeeded or failed and unwrap it. The listen and isLogged helpers follow authStateChange
 * events.
 */
package com.renranor.capacitor.auth0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The shadow records every evaluated script, and ExamplePage.answers parses the plugin's answers
 * from those scripts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExamplePage.RecordingWebView.class)
public class Auth0PluginTest {

    private static final String ADA = "email: 'ada@example.com', connection: 'db'";
    private static final String USER = "{password: 'Secret-123', " + ADA + "}";

    /**
     * JUnit builds a new test instance per method, so each test gets its own activity and an
     * emptied script record.
     */
    private final ExamplePage page = new ExamplePage();

    @Before
    public void start() throws Exception {
        page.startTenant();
    }

    @After
    public void stop() {
        page.tenant.stop();
    }

    /**
     * The whole answer is put in the failure message. The result is null when a successful answer
     * carries no data.
     */
    private static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    /**
     * The result is null when the error has no code, as when no credentials are stored.
     */
    private static String code(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").optString("code", null);
    }

    private String listen() throws Exception {
        return page.post("addListener", "{eventName: 'authStateChange'}");
    }

    /**
     * This reads the newest event and assumes at least one has arrived; an empty list throws.
     */
    private boolean isLogged(String listener) throws Exception {
        List<JSONObject> events = page.answers(listener);
        return events.get(events.size() - 1).getJSONObject("data").getBoolean("isLogged");
    }

    private void signIn(String scope) throws Exception {
        data(page.call("createUser", USER));
        // The scope decides whether the tenant also issues a refresh token: only "offline_access"
        // makes it do so.
        data(page.call("login", "{password: 'Secret-123', audience: 'https://api.example.com', scope: '" + scope + "', " + ADA + "}"));
    }

    @Test
    public void loadsFromAppStringsAndLogsOutLocally() throws Exception {
        Auth0Plugin plugin = (Auth0Plugin) page.activity.getBridge().getPlugin("Auth0").getInstance();
        assertEquals("example", plugin.auth0Scheme);
        assertEquals("example-client", plugin.account.getClientId());
        // This must match the address the tenant binds to in startTenant.
        assertEquals("https://127.0.0.1:48443/", plugin.account.getDomainUrl());

        String listener = listen();
        data(page.call("logout", "{localOnly: true}"));
        assertFalse(isLogged(listener));
    }

    @Test
    public void createUserSendsNestedMetadataOnce() throws Exception {
        JSONObject user = data(page.call("createUser", "{userMetadata: {plan: {tier: 'pro'}, tags: ['a', {b: 2}]}, password: 'x', " + ADA + "}"));
        assertEquals("ada@example.com", user.getString("email"));
        assertFalse(user.getBoolean("emailVerified"));
        JSONObject metadata = page.tenant.users.get("db/ada@example.com").getJSONObject("user_metadata");
        assertEquals("pro", metadata.getJSONObject("plan").getString("tier"));
        assertEquals(2, metadata.getJSONArray("tags").getJSONObject(1).getInt("b"));

        assertEquals("user_exists", code(page.call("createUser", USER)));
    }

    @Test
    public void loginStoresCredentialsAndAWrongPasswordStoresNothing() throws Exception {
        String listener = listen();
        signIn("openid email");
        assertTrue(isLogged(listener));
        JSONObject credentials = data(page.call("getCredentials", "{}"));
        assertEquals("Bearer", credentials.getString("tokenType"));
        assertEquals("openid email", credentials.getString("scope"));

        // The tenant answers a wrong password with 403 invalid_grant, and the stored access token
        // must stay as it was.
        assertEquals("invalid_grant", code(page.call("login", "{password: 'nope', " + ADA + "}")));
        assertEquals(credentials.getString("accessToken"), data(page.call("getCredentials", "{}")).getString("accessToken"));
    }

    @Test
    public void getCredentialsRenewsWithTheRefreshTokenAndRejectsWithoutOne() throws Exception {
        assertEquals(null, code(page.call("getCredentials", "{}")));

        // With the token lifetime at 60 seconds during sign-in, the stored token has about 60
        // seconds left. A plain getCredentials returns it, but minTtl 120 requires 120 seconds, so
        // 60 < 120 forces a renewal, which then gets 3600 seconds.
        page.tenant.expiresIn = 60;
        signIn("openid offline_access");
        page.tenant.expiresIn = 3600;
        String accessToken = data(page.call("getCredentials", "{}")).getString("accessToken");
        assertNotEquals(accessToken, data(page.call("getCredentials", "{minTtl: 120}")).getString("accessToken"));

        // A new tenant has no refresh tokens in memory. The renewed token's 3600 seconds fall
        // short of minTtl 7200, so the renewal is tried and is refused.
        page.tenant.stop();
        page.startTenant();
        assertEquals("invalid_grant", code(page.call("getCredentials", "{minTtl: 7200}")));
    }

    @Test
    public void changePasswordNeedsAnEmail() throws Exception {
        data(page.call("createUser", USER));
        data(page.call("changePassword", "{" + ADA + "}"));

        // An empty email is rejected by the tenant with 400 bad.email.
        assertEquals("bad.email", code(page.call("changePassword", "{email: '', connection: 'db'}")));
    }

    @Test
    public void authorizeSignsInThroughTheBrowserUnlessClosed() throws Exception {
        String call = page.post("authorize", "{}");
        // Resuming with an empty intent is what the SDK reports as a cancelled authentication.
        page.closeBrowser();
        assertEquals("a0.authentication_canceled", code(page.answer(call)));

        data(page.call("createUser", USER));
        String listener = listen();
        call = page.post("authorize", "{connection: 'db', audience: 'https://api.example.com',"
                + " scope: 'openid email', parameters: {prompt: 'login'}}");
        // The typed credentials are appended to the authorize URL, which is how the tenant's login
        // page receives them.
        Uri login = page.browse("&email=ada%40example.com&password=Secret-123");
        assertEquals("db", login.getQueryParameter("connection"));
        assertEquals("https://api.example.com", login.getQueryParameter("audience"));
        assertEquals("login", login.getQueryParameter("prompt"));

        data(page.answer(call));
        assertTrue(isLogged(listener));
        assertEquals("openid email", data(page.call("getCredentials", "{}")).getString("scope"));
    }

    @Test
    public void browserLogoutClearsCredentialsUnlessClosed() throws Exception {
        signIn("openid");
        String call = page.post("logout", "{}");
        // A cancelled browser logout must leave the credentials in place, as the following
        // getCredentials checks.
        page.closeBrowser();
        assertEquals("a0.authentication_canceled", code(page.answer(call)));
        data(page.call("getCredentials", "{}"));

        String listener = listen();
        call = page.post("logout", "{}");
        page.browse("");
        data(page.answer(call));
        assertFalse(isLogged(listener));
        // After a completed logout, code() asserts that getCredentials now fails.
        code(page.call("getCredentials", "{}"));
    }
}
