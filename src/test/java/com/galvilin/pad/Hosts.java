package com.galvilin.pad;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Test-only stand-ins for the hosts that Robolectric lacks, and the web page's side of the bridge. */
public final class Hosts {
    private static int calls;

    /** Stands in for the system print service: records each job instead of opening its dialog. */
    @Implements(PrintManager.class)
    public static class PrintService {
        static final List<Job> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(new Job(name, adapter, attributes));
            return null;
        }
    }

    record Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {}

    /** Stands in for the WebView provider's print adapter, which Robolectric's WebView gives as null. */
    @Implements(WebView.class)
    public static class PrintableWebView extends ShadowWebView {
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes old, PrintAttributes next, CancellationSignal cancel,
                                     LayoutResultCallback cb, Bundle extras) {}

                @Override
                public void onWrite(PageRange[] ranges, ParcelFileDescriptor dest, CancellationSignal cancel,
                                    WriteResultCallback cb) {}
            };
        }
    }

    /** Stands in for the WebView provider's ServiceWorkerController, which Robolectric has not. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Starts the app as Android does, with a WebView package installed. */
    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        PrintService.jobs.clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a plugin call as Capacitor's native-bridge.js does; gives its callback id. */
    static String post(MainActivity activity, String method, JSONObject options) throws Exception {
        String id = "call" + ++calls;
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", "PadPrint")
                .put("methodName", method).put("options", options).toString());
        return id;
    }

    /** The reply that the bridge evaluates in the page for that call. */
    static JSONObject reply(MainActivity activity, String id) throws Exception {
        ShadowWebView page = shadowOf(activity.getBridge().getWebView());
        String js = await(() -> {
            String last = page.getLastEvaluatedJavascript();
            return last != null && last.contains("\"callbackId\":\"" + id + "\"") ? last : null;
        });
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    static JSONObject call(MainActivity activity, String method, JSONObject options) throws Exception {
        return reply(activity, post(activity, method, options));
    }

    /** Runs the main looper until the plugin's thread has given what is looked for. */
    static <T> T await(Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = found.get();
            if (t != null) return t;
            Thread.sleep(10);
        }
        throw new AssertionError("no answer in 5 s");
    }
}
