/*
 * Connects Capacitor web calls to the Auth0 Android SDK. load builds the Auth0 account, the
 * authentication client and a credentials manager stored in shared preferences, and every plugin
 * method shares these fields, so load must have run before any method. Each method reads its
 * options from the PluginCall, starts an asynchronous SDK request, and settles the call in its
 * callback, rejecting with the Auth0 error code where one exists. Browser or password login saves
 * the credentials and emits authStateChange with isLogged true; logout clears them and emits
 * isLogged false. toMap and toList turn JSON option objects into plain maps and lists for the SDK.
 */
package com.renranor.capacitor.auth0;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.storage.CredentialsManager;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.Callback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.request.AuthenticationRequest;
import com.auth0.android.result.Credentials;
import com.auth0.android.result.DatabaseUser;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "Auth0")
public class Auth0Plugin extends Plugin {

    /**
     * Event name shared by login, authorize and logout; the payload carries only the boolean
     * isLogged.
     */
    private static final String EVENT_AUTH_STATE_CHANGE = "authStateChange";

    public Auth0 account;
    public AuthenticationAPIClient authentication;
    public CredentialsManager credentialsManager;
    public String auth0Scheme;

    @Override
    public void load() {
        AppCompatActivity activity = this.getActivity();
        // The same scheme is used for both the login and logout redirects, so they always agree.
        this.auth0Scheme = getSchemeFromContext(activity);
        this.account = new Auth0(activity);
        this.authentication = new AuthenticationAPIClient(this.account);
        // The credentials manager is the single store that authorize and login write,
        // getCredentials reads and logout clears.
        SharedPreferencesStorage storage = new SharedPreferencesStorage(this.getActivity());
        this.credentialsManager = new CredentialsManager(this.authentication, storage);
    }

    /*
     * Interface plugin methods
     */

    @PluginMethod
    public void authorize(final PluginCall call) {
        // Every option is optional; a null value leaves the matching builder default in place.
        final String connection = call.getString("connection");
        final String audience = call.getString("audience");
        final String scope = call.getString("scope");
        final JSObject parameters = call.getObject("parameters");

        final Callback<Credentials, AuthenticationException> callback = new Callback<Credentials, AuthenticationException>() {
            @Override
            public void onFailure(@NonNull final AuthenticationException exception) {
                call.reject(
                        "Authorize exception : " + exception.getCode() + " / " + exception.getDescription() +  " / " + exception.toString(),
                        exception.getCode(),
                        exception
                );
            }

            @Override
            public void onSuccess(@NonNull final Credentials credentials) {

                // Credentials are saved before listeners are notified, so a listener that calls
                // getCredentials on the event finds them stored.
                credentialsManager.saveCredentials(credentials);

                final JSObject payload = new JSObject();
                payload.put("isLogged", true);
                // The final true asks Capacitor to retain the event until a listener consumes it,
                // so a listener registered late still sees the login.
                notifyListeners(EVENT_AUTH_STATE_CHANGE, payload, true);

                call.resolve();
            }
        };

        WebAuthProvider.Builder builder = WebAuthProvider.login(account).withScheme(auth0Scheme);
        if (connection != null) {
            builder = builder.withConnection(connection);
        }
        if (audience != null) {
            builder = builder.withAudience(audience);
        }
        if (scope != null) {
            builder = builder.withScope(scope);
        }
        if (parameters != null) {
            // Nested JSON in parameters is flattened recursively into maps and lists before it
            // reaches the builder.
            builder = builder.withParameters(toMap(parameters));
        }

        // start opens the browser flow and returns at once; the call is settled later by the
        // callback above.
        builder.start(this.getActivity(), callback);
    }

    @PluginMethod
    public void login(final PluginCall call) {
        final String email = call.getString("email");
        final String password = call.getString("password");
        final String connection = call.getString("connection");
        final String audience = call.getString("audience");
        final String scope = call.getString("scope");

        // Email, password and connection are passed exactly as read, including null when the
        // caller omitted them.
        AuthenticationRequest request = this.authentication.login(email, password, connection);

        if (audience != null) {
            request = request.setAudience(audience);
        }
        if (scope != null) {
            request = request.setScope(scope);
        }

        request.start(new Callback<Credentials, AuthenticationException>() {
            @Override
            public void onSuccess(@NonNull final Credentials credentials) {

                credentialsManager.saveCredentials(credentials);

                final JSObject payload = new JSObject();
                payload.put("isLogged", true);
                notifyListeners(EVENT_AUTH_STATE_CHANGE, payload, true);

                call.resolve();
            }

            @Override
            public void onFailure(@NonNull final AuthenticationException exception) {
                call.reject(
                        "Login exception : " + exception.getCode() + " / " + exception.getDescription() +  " / " + exception.toString(),
                        exception.getCode(),
                        exception
                );
            }
        });
    }

    @PluginMethod
    public void logout(final PluginCall call) {
        // Defaults to false. With true, only the stored credentials are cleared and no browser
        // logout runs, so the call resolves synchronously.
        final Boolean localOnly = call.getBoolean("localOnly", false);
        if (localOnly) {
            this.credentialsManager.clearCredentials();

            final JSObject payload = new JSObject();
            payload.put("isLogged", false);
            notifyListeners(EVENT_AUTH_STATE_CHANGE, payload, true);

            call.resolve();
        } else {

            final Callback<Void, AuthenticationException> callback = new Callback<Void, AuthenticationException>() {
                @Override
                public void onFailure(@NonNull final AuthenticationException exception) {
                    call.reject(
                            "Logout exception : " + exception.getCode() + " / " + exception.getDescription() +  " / " + exception.toString(),
                            exception.getCode(),
                            exception
                    );
                }

                @Override
                public void onSuccess(@NonNull final Void result) {
                    // Credentials are cleared only after the web logout succeeds; on failure the
                    // stored credentials stay, and the call is rejected.
                    credentialsManager.clearCredentials();

                    final JSObject payload = new JSObject();
                    payload.put("isLogged", false);
                    notifyListeners(EVENT_AUTH_STATE_CHANGE, payload, true);

                    call.resolve();
                }

            };

            WebAuthProvider.logout(this.account).withScheme(auth0Scheme).start(this.getActivity(), callback);
        }
    }

    @PluginMethod
    public void getCredentials(final PluginCall call) {
        // minTtl defaults to 0 and is passed with a null scope. A larger value asks the manager
        // for an access token that stays valid at least that many seconds, renewing it if needed.
        final Integer minTtl = call.getInt("minTtl", 0);
        this.credentialsManager.getCredentials(null, minTtl, new Callback<Credentials, CredentialsManagerException>() {
            @Override
            public void onSuccess(@Nullable Credentials credentials) {
                JSObject result = new JSObject();
                result.put("accessToken", credentials.getAccessToken());
                result.put("idToken", credentials.getIdToken());
                result.put("refreshToken", credentials.getRefreshToken());
                // The token type is exposed under tokenType, read from getType.
                result.put("tokenType", credentials.getType());
                result.put("scope", credentials.getScope());
                call.resolve(result);
            }

            @Override
            public void onFailure(@NonNull final CredentialsManagerException exception) {
                // The CredentialsManagerException passed to this method will wrap the original error as its cause. We use this knowledge below.
                Throwable cause = exception.getCause();
                // A cause of type AuthenticationException supplies an Auth0 code for the
                // rejection. Any other failure, such as missing stored credentials, is rejected
                // without a code.
                if (cause instanceof AuthenticationException) {
                    AuthenticationException auth0Exception = (AuthenticationException) cause;
                    call.reject(
                            "GetCredentials exception : " + auth0Exception.getCode() + " / " + auth0Exception.getDescription() +  " / " + exception.toString(),
                            auth0Exception.getCode(),
                            auth0Exception
                    );
                } else {
                    call.reject(
                            "GetCredentials exception : " + exception.toString(),
                            exception
                    );
                }
            }
        });
    }

    @PluginMethod
    public void changePassword(final PluginCall call) {
        final String email = call.getString("email");
        final String connection = call.getString("connection");

        // Starts a password reset for the email on the given connection; success carries no data,
        // so the call resolves empty.
        this.authentication.resetPassword(email, connection).start(new Callback<Void, AuthenticationException>() {
            @Override
            public void onSuccess(@NonNull final Void payload) {
                call.resolve();
            }

            @Override
            public void onFailure(@NonNull final AuthenticationException exception) {
                call.reject(
                        "ChangePassword exception : " + exception.getCode() + " / " + exception.getDescription() +  " / " + exception.toString(),
                        exception.getCode(),
                        exception
                );
            }
        });
    }

    @PluginMethod
    public void createUser(final PluginCall call) {
        final String email = call.getString("email");
        final String password = call.getString("password");
        final String connection = call.getString("connection");
        final JSObject userMetadata = call.getObject("userMetadata");

        // Without userMetadata, null is passed and no metadata is sent.
        Map<String, Object> metadata = userMetadata != null ? toMap(userMetadata) : null;

        // The username argument is always null. The map is passed as a raw Map to match the SDK
        // parameter type.
        this.authentication.createUser(email, password, null, connection, (Map) metadata).start(new Callback<DatabaseUser, AuthenticationException>() {
            @Override
            public void onSuccess(@NonNull final DatabaseUser payload) {
                final JSObject result = new JSObject();
                // Only the email and verification flag of the created user are returned to the
                // caller; no login happens and nothing is stored.
                result.put("email", payload.getEmail());
                result.put("emailVerified", payload.isEmailVerified());
                call.resolve(result);
            }

            @Override
            public void onFailure(@NonNull final AuthenticationException exception) {
                call.reject(
                        "CreateUser exception : " + exception.getCode() + " / " + exception.getDescription() +  " / " + exception.toString(),
                        exception.getCode(),
                        exception
                );
            }
        });
    }

    private static String getSchemeFromContext(Context context) {
        // getIdentifier returns 0 when the app defines no com_auth0_scheme string resource, which
        // selects the https default.
        int res = context.getResources().getIdentifier("com_auth0_scheme", "string", context.getPackageName());
        if (res == 0) {
            return "https";
        }
        return context.getString(res);
    }

    /**
     * Recursively converts a JSON object into a HashMap, replacing nested arrays with lists and
     * nested objects with maps. For example, {"a":[1,{"b":2}]} becomes a map with key a holding a
     * list of 1 and a map b to 2. If get throws, the stack trace is printed and the key is stored
     * with a null value.
     */
    public static Map<String, Object> toMap(JSONObject jsonobj)  {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = jsonobj.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            Object value = null;
            try {
                value = jsonobj.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Values that are neither arrays nor objects, including JSONObject.NULL, are stored
            // unchanged.
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        // Mirrors toMap for arrays: elements keep their order, nested containers are converted
        // recursively, and an element whose read fails is added as null, so the list length always
        // equals the array length.
        for (int i = 0; i < array.length(); i++) {
            Object value = null;
            try {
                value = array.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }
}
