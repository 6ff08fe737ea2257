package com.renranor.capacitor.auth0;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The example app's activity: it registers the plugin, as an app's MainActivity does. */
public class ExampleActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(Auth0Plugin.class);
        super.onCreate(savedInstanceState);
    }
}
