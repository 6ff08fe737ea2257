package com.renranor.capacitor.auth0;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.auth0.android.provider.WebAuthProvider;
import com.getcapacitor.MessageHandler;
import com.renranor.capacitor.auth0.example.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page side of the example app and its browser. It posts to the "androidBridge" interface what
 * Capacitor's native-bridge.js posts, and reads the answers sent to window.Capacitor.fromNative.
 */
public class ExamplePage {

    /** Keeps every script given to the WebView; ShadowWebView keeps only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    final ExampleActivity activity;
    Auth0Tenant tenant;
    private int callbacks;

    ExamplePage() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        RecordingWebView.scripts.clear();
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.chrome";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), browser);
    }

    /** Starts a new Auth0 stand-in where the app's strings point. */
    void startTenant() throws Exception {
        tenant = new Auth0Tenant(activity.getString(R.string.com_auth0_client_id), activity.getString(R.string.com_auth0_domain));
    }

    /** Posts a call to the plugin and returns its callbackId. */
    String post(String method, String options) throws Exception {
        String callbackId = String.valueOf(++callbacks);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", "Auth0").put("methodName", method).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** The answers sent so far to callbackId, oldest first. */
    List<JSONObject> answers(String callbackId) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> answers = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            if (callbackId.equals(answer.getString("callbackId"))) {
                answers.add(answer);
            }
        }
        return answers;
    }

    JSONObject answer(String callbackId) throws Exception {
        return await(() -> answers(callbackId).stream().findFirst().orElse(null));
    }

    JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }

    /**
     * Plays the browser: opens the page that the SDK started, sends with it what the user typed, and
     * hands the redirect back as the SDK's redirect activity does. Returns the page's URL.
     */
    Uri browse(String typed) throws Exception {
        Uri page = await(() -> shadowOf(activity).getNextStartedActivity()).getParcelableExtra("com.auth0.android.EXTRA_AUTHORIZE_URI");
        HttpURLConnection connection = (HttpURLConnection) new URL(page + typed).openConnection();
        connection.setInstanceFollowRedirects(false);
        WebAuthProvider.resume(new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location"))));
        return page;
    }

    /** The user closes the browser, which comes back with no data. */
    void closeBrowser() throws Exception {
        await(() -> shadowOf(activity).getNextStartedActivity());
        WebAuthProvider.resume(new Intent());
    }

    /** Runs the main looper until what arrives is not null, for ten seconds at most. */
    private static <T> T await(Callable<T> arrival) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T arrived = arrival.call();
            if (arrived != null) {
                return arrived;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing arrived");
    }
}
