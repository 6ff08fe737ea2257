/*
 * Stand-in for the Auth0 tenant (the sign-in service) that the Auth0 Android SDK calls, for the tests
 * and the example app only: HTTPS on the app's com_auth0_domain with the key of the build's keystore,
 * users, codes and tokens in memory, and only the endpoints that the SDK uses.
 */
package com.renranor.capacitor.auth0;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Auth0Tenant {

    /** Lifetime in seconds of the tokens issued from now on. */
    public volatile long expiresIn = 3600;
    /** Users by connection and email: each is its sign-up request with an _id. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> refreshTokens = new ConcurrentHashMap<>();
    private final String clientId;
    private final String issuer;
    private final HttpsServer server;
    private final PrivateKey privateKey;
    private final RSAPublicKey publicKey;

    public Auth0Tenant(String clientId, String domain) throws Exception {
        this.clientId = clientId;
        this.issuer = "https://" + domain + "/";
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
        privateKey = (PrivateKey) keys.getKey("tenant", password);
        publicKey = (RSAPublicKey) keys.getCertificate("tenant").getPublicKey();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        String[] host = domain.split(":");
        server = HttpsServer.create(new InetSocketAddress(host[0], Integer.parseInt(host[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                handle(exchange, exchange.getRequestURI().getPath());
            } catch (Exception e) {
                send(exchange, 500, e.toString());
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, String path) throws Exception {
        JSONObject in = new JSONObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                in.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        } else if (exchange.getRequestMethod().equals("POST")) {
            in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
        }
        String user = in.optString("connection", "Username-Password-Authentication") + "/" + in.optString("email");
        if (path.equals("/.well-known/jwks.json")) {
            JSONObject key = new JSONObject().put("kty", "RSA").put("use", "sig").put("alg", "RS256").put("kid", "tenant")
                    .put("n", base64(publicKey.getModulus().toByteArray())).put("e", base64(publicKey.getPublicExponent().toByteArray()));
            send(exchange, 200, new JSONObject().put("keys", new JSONArray().put(key)));
        } else if (!clientId.equals(in.optString("client_id"))) {
            send(exchange, 401, new JSONObject().put("error", "access_denied").put("error_description", "Unknown client."));
        } else if (path.equals("/dbconnections/signup")) {
            // This stub stores any password at all (a test signs up with "x"), whereas Auth0
            // checks sign-up passwords against the connection's password policy.
            if (users.putIfAbsent(user, in.put("_id", UUID.randomUUID().toString())) != null) {
                send(exchange, 400, new JSONObject().put("code", "user_exists").put("description", "The user already exists."));
            } else {
                send(exchange, 200, new JSONObject().put("_id", in.get("_id")).put("email", in.get("email")).put("email_verified", false));
            }
        } else if (path.equals("/dbconnections/change_password") && in.optString("email").isEmpty()) {
            send(exchange, 400, new JSONObject().put("code", "bad.email").put("description", "Missing email."));
        } else if (path.equals("/dbconnections/change_password")) {
            send(exchange, 200, "Reset mail sent.");
        } else if (path.equals("/authorize")) {
            // The login page: the browser sends with it what the user typed.
            if (!signedUp(user, in.optString("password"))) {
                // Auth0 serves a login page at /authorize. This stub instead checks the email and
                // password in the query at once and answers a wrong pair with a plain 401.
                send(exchange, 401, "Wrong email or password.");
                return;
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, in.put("user", user));
            redirect(exchange, in.getString("redirect_uri") + "?code=" + code + "&state=" + URLEncoder.encode(in.getString("state"), "UTF-8"));
        } else if (path.equals("/v2/logout")) {
            // This stub redirects to any returnTo, while Auth0 only redirects to URLs listed among
            // the application's allowed logout URLs.
            redirect(exchange, in.getString("returnTo"));
        } else if (path.equals("/oauth/token")) {
            JSONObject grant = null;
            switch (in.getString("grant_type")) {
                case "http://auth0.com/oauth/grant-type/password-realm":
                    user = in.getString("realm") + "/" + in.getString("username");
                    grant = signedUp(user, in.getString("password")) ? in.put("user", user) : null;
                    break;
                case "refresh_token":
                    grant = refreshTokens.get(in.getString("refresh_token"));
                    break;
                case "authorization_code":
                    grant = codes.remove(in.getString("code"));
                    byte[] verifier = in.getString("code_verifier").getBytes("US-ASCII");
                    boolean pkce = grant != null && grant.getString("code_challenge").equals(base64(MessageDigest.getInstance("SHA-256").digest(verifier)));
                    grant = pkce && grant.getString("redirect_uri").equals(in.getString("redirect_uri")) ? grant : null;
                    break;
            }
            if (grant == null) {
                send(exchange, 403, new JSONObject().put("error", "invalid_grant").put("error_description", "Wrong email, password or grant."));
            } else {
                send(exchange, 200, tokens(grant));
            }
        } else {
            send(exchange, 404, path);
        }
    }

    private boolean signedUp(String user, String password) {
        return users.containsKey(user) && users.get(user).optString("password").equals(password);
    }

    private JSONObject tokens(JSONObject grant) throws Exception {
        JSONObject user = users.get(grant.getString("user"));
        String scope = grant.optString("scope", "openid");
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", issuer).put("sub", "auth0|" + user.getString("_id")).put("aud", clientId)
                .put("email", user.getString("email")).put("iat", now).put("exp", now + expiresIn).put("nonce", grant.opt("nonce"));
        String token = base64("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"tenant\"}".getBytes("UTF-8")) + "." + base64(claims.toString().getBytes("UTF-8"));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(token.getBytes("US-ASCII"));
        // The access token is always a random UUID here, whatever the audience, while Auth0 issues
        // a JWT access token when an API audience is requested.
        JSONObject out = new JSONObject().put("access_token", UUID.randomUUID().toString()).put("token_type", "Bearer")
                .put("id_token", token + "." + base64(signature.sign())).put("expires_in", expiresIn).put("scope", scope);
        if ((" " + scope + " ").contains(" offline_access ")) {
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, new JSONObject().put("user", grant.getString("user")).put("scope", scope));
            out.put("refresh_token", refreshToken);
        }
        return out;
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", body instanceof JSONObject ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
