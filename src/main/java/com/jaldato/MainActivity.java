/*
 * Hosts the Flutter UI and keeps at most one TsBridgePlugin tied to the current engine: each
 * configure disposes any previous instance before registering a new one, cleanup disposes and
 * clears it, and activity results are forwarded to it only while one is held.
 */
package com.jaldato;

import android.content.Intent;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public final class MainActivity extends FlutterActivity {

    private TsBridgePluginRef plugin = new TsBridgePluginRef();

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        TsBridgePlugin inst = plugin.getInstance();
        if (inst != null) {
            inst.dispose();
        }
        // Cleared after dispose so a later onActivityResult finds null and is not forwarded to the
        // disposed plugin.
        plugin.setInstance(null);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        TsBridgePlugin inst = plugin.getInstance();
        if (inst != null) {
            inst.dispose();
        }
        plugin.setInstance(TsBridgePlugin.Companion.registerAndReturn(this, flutterEngine));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TsBridgePlugin inst = plugin.getInstance();
        if (inst != null) {
            inst.onActivityResult(requestCode, resultCode, data);
        }
    }
}
