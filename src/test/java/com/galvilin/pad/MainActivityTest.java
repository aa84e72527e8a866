package com.galvilin.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.getcapacitor.Bridge;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithPadPrintAndServesTheWebLayer() throws Exception {
        Bridge bridge = Hosts.start().getBridge();

        assertNotNull(bridge.getPlugin("PadPrint"));
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // WebResourceRequest is an interface, so an anonymous one gives the local server a
        // main-frame GET for the root path with no headers.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // The server's response stream is read whole into one string before the checks.
        String page = new String(bridge.getLocalServer().shouldInterceptRequest(request).getData().readAllBytes());
        assertTrue(page.contains("<h1>Pad</h1>"));
        assertTrue(page.contains("androidBridge"));
    }
}
