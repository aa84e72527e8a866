/*
 * Main Capacitor activity; it registers the PadPrint plugin before the bridge starts.
 */
package com.galvilin.pad;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 在 super.onCreate 之前注册插件，保证 Bridge 创建时已包含 PadPrintPlugin
        registerPlugin(PadPrintPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
