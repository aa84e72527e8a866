/*
 * Exposes a Capacitor plugin named PadPrint with four JavaScript-callable methods: printing an
 * HTML string, printing a PDF from a URI or path, reading the device's ANDROID_ID, and listing
 * system font family names. HTML printing loads the markup into an off-screen WebView attached to
 * the activity's root view. Once the page finishes loading, it hands a wrapped WebView print
 * adapter to the system PrintManager. PDF printing reads the whole file into memory first and
 * serves those bytes from its own adapter. Both print paths resolve the call as soon as the system
 * print dialog is launched, not when the job completes. The print WebView is removed and destroyed
 * only when the print session ends or setup fails.
 */
package com.galvilin.pad;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@CapacitorPlugin(name = "PadPrint")
public class PadPrintPlugin extends Plugin {

    /**
     * Renders the html option in a hidden WebView and opens the system print dialog for it; all
     * view work is posted with runOnUiThread because a WebView must be created and used on the UI
     * thread.
     */
    @PluginMethod
    public void print(PluginCall call) {
        String html = call.getString("html");
        String baseUrl = call.getString("baseUrl", "");
        String rawName = call.getString("filename", "字帖大师");
        // 清洗文件名中的非法字符
        final String jobName = rawName.replaceAll("[\\\\/:*?\"<>|]", "_");

        // A missing or empty html rejects here, before anything is posted to the UI thread or any
        // view is created.
        if (html == null || html.isEmpty()) {
            call.reject("html required");
            return;
        }

        getActivity().runOnUiThread(() -> {
            try {
                // The decor view hosts the print view, and cleanup later removes the WebView from
                // this same parent.
                ViewGroup root = (ViewGroup) getActivity().getWindow().getDecorView().getRootView();

                WebView printView = new WebView(getActivity());
                // A4 @ 96dpi ≈ 794 x 1123 px，通过 translationX/Y 移到屏幕外
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(794, 1123);
                printView.setLayoutParams(lp);
                // The large negative translation keeps the view attached and laid out at its fixed
                // 794 x 1123 size while it draws outside the visible screen.
                printView.setTranslationX(-99999f);
                printView.setTranslationY(-99999f);
                // 强制显式 100% 缩放
                printView.setInitialScale(100);
                // JavaScript, file and content access and DOM storage are enabled so the supplied
                // markup can run scripts and load resources relative to the base URL.
                printView.getSettings().setJavaScriptEnabled(true);
                printView.getSettings().setLoadWithOverviewMode(false);
                // With overview mode off, the page is not zoomed out to fit the view, which
                // matches the explicit 100% initial scale.
                printView.getSettings().setUseWideViewPort(true);
                printView.getSettings().setAllowFileAccess(true);
                printView.getSettings().setAllowContentAccess(true);
                printView.getSettings().setDomStorageEnabled(true);
                // 防止字体被系统缩放
                printView.getSettings().setTextZoom(100);
                printView.getSettings().setBuiltInZoomControls(false);
                printView.getSettings().setSupportZoom(false);

                printView.setWebViewClient(new WebViewClient() {
                    // onPageFinished can fire more than once for one load, so this flag lets only
                    // the first call start a print job and settle the PluginCall.
                    private boolean printed = false;
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (printed) return;
                        printed = true;
                        // The print step is scheduled 600 ms later on the WebView's own message
                        // queue, so it still runs on the UI thread after the load callback
                        // returns.
                        view.postDelayed(() -> {
                            try {
                                PrintManager pm = (PrintManager) getActivity()
                                        .getSystemService(Context.PRINT_SERVICE);
                                // Without a PrintManager no print session will ever call onFinish,
                                // so the view is detached and destroyed here.
                                if (pm == null) {
                                    cleanup(root, printView);
                                    call.reject("PrintManager unavailable");
                                    return;
                                }
                                // 显式 A4 纸张，不留边距
                                PrintAttributes pa = new PrintAttributes.Builder()
                                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                        .setResolution(new PrintAttributes.Resolution(
                                                "pdf", "pdf", 600, 600))
                                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                                        .build();
                                // The adapter reads from this WebView while the dialog is open, so
                                // the view stays attached until the print session finishes.
                                PrintDocumentAdapter webAdapter = view.createPrintDocumentAdapter(jobName);
                                // Forwards every callback to the WebView adapter unchanged and
                                // adds only the WebView teardown in onFinish.
                                PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
                                    @Override
                                    public void onStart() { webAdapter.onStart(); }

                                    @Override
                                    public void onLayout(PrintAttributes old, PrintAttributes next,
                                                         CancellationSignal cancel, LayoutResultCallback cb,
                                                         android.os.Bundle extras) {
                                        webAdapter.onLayout(old, next, cancel, cb, extras);
                                    }

                                    @Override
                                    public void onWrite(PageRange[] ranges, ParcelFileDescriptor dest,
                                                        CancellationSignal cancel, WriteResultCallback cb) {
                                        webAdapter.onWrite(ranges, dest, cancel, cb);
                                    }

                                    @Override
                                    public void onFinish() {
                                        webAdapter.onFinish();
                                        // 打印会话结束（打印或取消）后再清理 WebView
                                        cleanup(root, printView);
                                    }
                                };
                                // print only launches the dialog, so the call resolves with ok
                                // true right away; cancelling the dialog later does not reject it.
                                pm.print(jobName, adapter, pa);
                                JSObject ret = new JSObject();
                                ret.put("ok", true);
                                call.resolve(ret);
                            } catch (Exception e) {
                                // Any failure while building or launching the job removes the
                                // WebView and rejects with the exception message.
                                cleanup(root, printView);
                                call.reject("print failed: " + e.getMessage());
                            }
                        }, 600);
                    }
                });
                // The view is attached before the load starts, and the WebViewClient set above
                // takes over once the page finishes.
                root.addView(printView);
                // baseUrl 为空时使用 https://localhost/
                String realBase = (baseUrl == null || baseUrl.isEmpty())
                        ? "https://localhost/"
                        : baseUrl;
                // The base URL resolves relative links inside html; the final null leaves the
                // history URL unset.
                printView.loadDataWithBaseURL(realBase, html, "text/html", "UTF-8", null);
            } catch (Exception e) {
                // Setup errors, such as a failure to create the WebView, reject with the exception
                // message.
                call.reject("setup failed: " + e.getMessage());
            }
        });
    }

    /**
     * 直接打印本地 URI 指向的 PDF。uri 可是 content://、file:// 或文件路径。
     * 通过系统打印对话框选打印机。
     */
    @PluginMethod
    public void printFile(PluginCall call) {
        String uriStr = call.getString("uri");
        String rawName = call.getString("filename", "字帖大师");
        // Besides the invalid characters, a trailing lowercase .pdf is removed, so note.pdf
        // becomes note while NOTE.PDF stays unchanged; onLayout appends .pdf again for the
        // document name.
        final String jobName = rawName.replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("\\.pdf$", "");
        if (uriStr == null || uriStr.isEmpty()) {
            call.reject("uri required");
            return;
        }

        // 读取 PDF 全部字节
        final byte[] pdfBytes;
        // The whole file is read into memory on the calling thread before anything is posted to
        // the UI thread, so the adapter can replay the same bytes on every onWrite.
        try {
            java.io.InputStream is;
            if (uriStr.startsWith("content://")) {
                is = getActivity().getContentResolver().openInputStream(Uri.parse(uriStr));
            } else {
                String path = uriStr.startsWith("file://")
                        ? Uri.parse(uriStr).getPath()
                        : uriStr;
                is = new java.io.FileInputStream(path);
            }
            // openInputStream may return null instead of throwing, so a null stream is rejected
            // explicitly.
            if (is == null) {
                call.reject("failed to open uri: " + uriStr);
                return;
            }
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            int n;
            try {
                while ((n = is.read(tmp)) > 0) buf.write(tmp, 0, n);
            } finally {
                // The stream is closed even when a read throws; the IOException then reaches the
                // outer catch and rejects the call.
                is.close();
            }
            pdfBytes = buf.toByteArray();
        } catch (java.io.IOException e) {
            call.reject("read pdf failed: " + e.getMessage());
            return;
        }

        // A zero-byte file is rejected before any dialog opens.
        if (pdfBytes.length == 0) {
            call.reject("pdf file is empty");
            return;
        }

        getActivity().runOnUiThread(() -> {
            try {
                PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                if (pm == null) { call.reject("PrintManager unavailable"); return; }
                pm.print(jobName, new PrintDocumentAdapter() {
                    @Override
                    public void onLayout(PrintAttributes old, PrintAttributes next,
                                         CancellationSignal cancel, LayoutResultCallback cb,
                                         android.os.Bundle extras) {
                        // Layout does no pagination: it reports an unknown page count and marks
                        // the layout as changed only when the new attributes differ from the
                        // previous ones.
                        if (cancel.isCanceled()) { cb.onLayoutCancelled(); return; }
                        cb.onLayoutFinished(
                                new PrintDocumentInfo.Builder(jobName + ".pdf")
                                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                        .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                                        .build(),
                                /* changed */ !next.equals(old));
                    }

                    @Override
                    public void onWrite(PageRange[] ranges, ParcelFileDescriptor dest,
                                        CancellationSignal cancel, WriteResultCallback cb) {
                        // Each write copies the full byte array into the descriptor supplied by
                        // the print system, in chunks of 8192 bytes.
                        try (java.io.InputStream in = new java.io.ByteArrayInputStream(pdfBytes);
                             OutputStream out = new FileOutputStream(dest.getFileDescriptor())) {
                            byte[] buf = new byte[8192];
                            int n;
                            while ((n = in.read(buf)) > 0) {
                                // Cancellation is checked between chunks; on cancel the partial
                                // output is abandoned and the cancel callback fires instead of
                                // finish.
                                if (cancel.isCanceled()) { cb.onWriteCancelled(); return; }
                                out.write(buf, 0, n);
                            }
                            // All pages are reported as written whatever ranges were requested,
                            // since the whole PDF is copied each time.
                            cb.onWriteFinished(new PageRange[]{ PageRange.ALL_PAGES });
                        } catch (java.io.IOException e) {
                            cb.onWriteFailed(e.getMessage());
                        }
                    }
                }, new PrintAttributes.Builder().build());
                // As with print, the call resolves once the dialog is launched; later write errors
                // reach only the print callbacks.
                JSObject ret = new JSObject();
                ret.put("ok", true);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("printFile failed: " + e.getMessage());
            }
        });
    }

    /**
     * Returns the ANDROID_ID setting under the key id, or an empty string when the setting is
     * null.
     */
    @PluginMethod
    public void getDeviceId(PluginCall call) {
        try {
            // 使用 ANDROID_ID 作为设备标识
            String id = Settings.Secure.getString(
                    getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            JSObject ret = new JSObject();
            ret.put("id", id == null ? "" : id);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("getDeviceId failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getSystemFonts(PluginCall call) {
        try {
            // LinkedHashSet drops duplicate family names; the final sort makes its insertion order
            // irrelevant.
            Set<String> fonts = new LinkedHashSet<>();

            String[] fontsXmlPaths = {"/system/etc/fonts.xml", "/system/etc/system_fonts.xml"};
            // A parse failure is swallowed and the next path is tried; the first config file that
            // exists and parses ends the loop.
            for (String path : fontsXmlPaths) {
                java.io.File f = new java.io.File(path);
                if (f.exists()) {
                    try {
                        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        org.w3c.dom.Document doc = builder.parse(f);
                        // Every family element with a non-empty name attribute is collected, and
                        // families without a name are skipped.
                        NodeList families = doc.getElementsByTagName("family");
                        for (int i = 0; i < families.getLength(); i++) {
                            Element fam = (Element) families.item(i);
                            String name = fam.getAttribute("name");
                            if (name != null && !name.isEmpty()) {
                                fonts.add(name);
                            }
                        }
                        // break runs even if no named families were found, which leaves the
                        // directory scan below as the only fallback.
                        break;
                    } catch (Exception ignore) {}
                }
            }

            // 无法解析字体配置时，退回到扫描字体目录的文件名
            if (fonts.isEmpty()) {
                java.io.File fontsDir = new java.io.File("/system/fonts");
                if (fontsDir.exists() && fontsDir.isDirectory()) {
                    java.io.File[] files = fontsDir.listFiles();
                    if (files != null) {
                        for (java.io.File f : files) {
                            String n = f.getName();
                            // Only .ttf, .otf and .ttc files count, matched case-insensitively.
                            if (n.matches("(?i).*\\.(ttf|otf|ttc)$")) {
                                // The extension is cut, then everything from the first dash or
                                // underscore followed by a listed style word; Roboto-Bold.ttf
                                // becomes Roboto and NotoSansCJK-Regular.ttc becomes NotoSansCJK,
                                // while names without such a suffix stay whole.
                                String base = n.replaceAll("(?i)\\.(ttf|otf|ttc)$", "")
                                        .replaceAll("(?i)[-_](Regular|Bold|Italic|Light|Medium|Thin|Black|Condensed|ExtraBold|SemiBold|ExtraLight|Mono|Roman|Oblique|BoldItalic|LightItalic).*$", "");
                                fonts.add(base);
                            }
                        }
                    }
                }
            }

            ArrayList<String> list = new ArrayList<>(fonts);
            // Natural String order is case-sensitive, so names with uppercase initials sort before
            // lowercase ones.
            Collections.sort(list);
            JSObject ret = new JSObject();
            // The sorted names are returned as a JSON array under the key fonts.
            ret.put("fonts", new org.json.JSONArray(list));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("getSystemFonts failed: " + e.getMessage());
        }
    }

    /**
     * Detaches the print WebView only if it still has a parent, then destroys it; any Throwable is
     * swallowed so teardown cannot throw inside print callbacks or error paths.
     */
    private void cleanup(ViewGroup root, WebView wv) {
        try {
            if (wv.getParent() != null) root.removeView(wv);
            wv.destroy();
        } catch (Throwable ignore) {}
    }
}
