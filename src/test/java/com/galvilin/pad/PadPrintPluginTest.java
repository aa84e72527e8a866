/*
 * Drives the PadPrint plugin through the Capacitor bridge under Robolectric, posting each call as
 * the page would and reading the reply the bridge evaluates back. Each test starts a fresh
 * MainActivity, which also clears the recorded print jobs. Print calls are checked through the
 * recorded print service's job list and the print WebView the plugin attaches to the decor view.
 * Files laid on the host file system are tracked in a stack and deleted after each test.
 */
package com.galvilin.pad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PadPrintPluginTest {
    /**
     * Files and folders this test created, kept so the deepest is on top.
     */
    private final Deque<File> made = new ArrayDeque<>();
    private MainActivity activity;

    @Before
    public void start() {
        activity = Hosts.start();
    }

    /**
     * Pops in reverse order of creation, so each file goes before its folder and every folder is
     * empty when deleted.
     */
    @After
    public void removeWhatWasMade() {
        while (!made.isEmpty()) made.pop().delete();
    }

    @Test
    public void getDeviceIdGivesAndroidIdOrEmpty() throws Exception {
        // With no ANDROID_ID in Robolectric's secure settings the reply's id is the empty string;
        // once one is put, the same call returns it.
        assertEquals("", Hosts.call(activity, "getDeviceId", new JSONObject()).getJSONObject("data").get("id"));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c");
        assertEquals("5f3a9c", Hosts.call(activity, "getDeviceId", new JSONObject()).getJSONObject("data").get("id"));
    }

    @Test
    public void getSystemFontsReadsFontsXmlElseTheFontFiles() throws Exception {
        File xml = new File("/system/etc/fonts.xml");
        // Four families: serif twice and one with only a lang attribute; the expected list has
        // each name once, sorted, without the nameless family.
        lay(xml, "<familyset><family name=\"serif\"/><family name=\"sans-serif\"/><family name=\"serif\"/>"
                + "<family lang=\"und-Zsye\"/></familyset>");
        assertEquals("[\"sans-serif\",\"serif\"]", fonts());

        // A fonts.xml with no named family makes the plugin fall back to the font files: both
        // Roboto files give one name before the hyphen, the .ttc file counts too, and the .txt
        // file is left out.
        lay(xml, "<familyset><family lang=\"und-Zsye\"/></familyset>");
        lay(new File("/system/fonts/Roboto-BoldItalic.ttf"), "");
        lay(new File("/system/fonts/Roboto-Regular.ttf"), "");
        lay(new File("/system/fonts/NotoSansCJK-Regular.ttc"), "");
        lay(new File("/system/fonts/fonts.txt"), "");
        assertEquals("[\"NotoSansCJK\",\"Roboto\"]", fonts());
    }

    @Test
    public void printSendsThePageAsOneA4JobAt600Dpi() throws Exception {
        // The filename holds each of \ / : * ? " < > |, and the expected job name shows every one
        // turned into an underscore.
        String id = Hosts.post(activity, "print", new JSONObject().put("html", "<p>1</p>").put("filename", "a\\b/c:d*e?f\"g<h>i|j"));
        WebView view = printView();
        assertEquals(794, view.getLayoutParams().width);
        assertEquals(1123, view.getLayoutParams().height);
        assertEquals("https://localhost/", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>1</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);

        // The page-finished event fires twice, yet exactly one job is expected, so a repeated
        // finish must not print again.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://localhost/");
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://localhost/");
        // Advances the main looper's clock by 600 ms so delayed main-thread work runs before the
        // reply and the job are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(Hosts.reply(activity, id).getJSONObject("data").getBoolean("ok"));
        List<Hosts.Job> jobs = Hosts.PrintService.jobs;
        assertEquals(1, jobs.size());
        assertEquals("a_b_c_d_e_f_g_h_i_j", jobs.get(0).name());
        PrintAttributes attributes = jobs.get(0).attributes();
        assertEquals(PrintAttributes.MediaSize.ISO_A4, attributes.getMediaSize());
        assertEquals(600, attributes.getResolution().getHorizontalDpi());
        assertEquals(600, attributes.getResolution().getVerticalDpi());
        assertEquals(PrintAttributes.Margins.NO_MARGINS, attributes.getMinMargins());

        // Even after five minutes of looper time the print WebView stays attached; only the job
        // adapter's onFinish removes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertSame(activity.getWindow().getDecorView(), view.getParent());
        jobs.get(0).adapter().onFinish();
        assertNull(view.getParent());
    }

    @Test
    public void printLoadsTheGivenBaseUrl() throws Exception {
        Hosts.post(activity, "print", new JSONObject().put("html", "<p>1</p>").put("baseUrl", "https://localhost/sheets/"));
        assertEquals("https://localhost/sheets/", shadowOf(printView()).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void printFileWritesThePdfFromAPathAFileUriAndAContentUri() throws Exception {
        File pdf = new File(activity.getCacheDir(), "sheet.pdf");
        byte[] bytes = "%PDF-1.4\n%%EOF\n".getBytes();
        Files.write(pdf.toPath(), bytes);
        String[] uris = {pdf.getPath(), "file://" + pdf.getPath(),
                FileProvider.getUriForFile(activity, "com.galvilin.pad.fileprovider", pdf).toString()};
        for (String uri : uris) {
            // Cleared each round so that get(0) is this URI's job.
            Hosts.PrintService.jobs.clear();
            JSONObject reply = Hosts.call(activity, "printFile", new JSONObject().put("uri", uri).put("filename", "sheet.pdf"));
            assertTrue(uri, reply.getJSONObject("data").getBoolean("ok"));
            // The job name drops the .pdf extension, while the layout's document name below keeps
            // the filename whole.
            assertEquals("sheet", Hosts.PrintService.jobs.get(0).name());
            PrintDocumentAdapter adapter = Hosts.PrintService.jobs.get(0).adapter();
            String[] document = new String[1];
            PrintAttributes attributes = new PrintAttributes.Builder().build();
            adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    document[0] = info.getName();
                }
            }, null);
            assertEquals("sheet.pdf", document[0]);
            File out = new File(activity.getCacheDir(), "out.pdf");
            // The descriptor is closed by try-with-resources before the output file is read back
            // and compared byte for byte with the source.
            try (ParcelFileDescriptor dest = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, dest, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {});
            }
            assertArrayEquals(uri, bytes, Files.readAllBytes(out.toPath()));
        }
    }

    @Test
    public void rejectsMissingOrEmptyInput() throws Exception {
        File empty = new File(activity.getCacheDir(), "empty.pdf");
        // An existing zero-byte file, so the empty-PDF check is reached instead of the read
        // failure.
        empty.createNewFile();
        assertEquals("html required", error("print", new JSONObject().put("html", "")));
        assertEquals("uri required", error("printFile", new JSONObject()));
        // The message carries the underlying error after this prefix, so only the prefix is
        // compared.
        assertTrue(error("printFile", new JSONObject().put("uri", "/no/such.pdf")).startsWith("read pdf failed: "));
        assertEquals("pdf file is empty", error("printFile", new JSONObject().put("uri", empty.getPath())));
        // None of the rejected calls may reach the print service.
        assertTrue(Hosts.PrintService.jobs.isEmpty());
    }

    private String error(String method, JSONObject options) throws Exception {
        JSONObject reply = Hosts.call(activity, method, options);
        // A rejected call comes back with success false and its text under error.message.
        assertEquals(false, reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    private String fonts() throws Exception {
        // The array is compared as text, so order and duplicates both count.
        return Hosts.call(activity, "getSystemFonts", new JSONObject()).getJSONObject("data").getJSONArray("fonts").toString();
    }

    /** The print WebView that the plugin adds to the window's decor view. */
    private WebView printView() throws InterruptedException {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        // Takes the decor view's newest child; await keeps idling the main looper until that child
        // is a WebView, as the plugin adds it later.
        return Hosts.await(() -> root.getChildAt(root.getChildCount() - 1) instanceof WebView view ? view : null);
    }

    /** Writes a file, making its missing folders, and notes all that it made for removal. */
    private void lay(File file, String text) throws Exception {
        Deque<File> dirs = new ArrayDeque<>();
        // Walks up from the parent to the first existing ancestor, pushing each missing folder, so
        // the topmost missing one ends at the head.
        for (File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile()) dirs.push(dir);
        // Head-first iteration pushes the topmost folder first, so the deepest folder is popped
        // and deleted before its parents.
        for (File dir : dirs) made.push(dir);
        // A file already present, such as fonts.xml on its second write, is not noted again.
        if (!file.exists()) made.push(file);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }
}
