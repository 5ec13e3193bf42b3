/*
 * Drives MainActivity's JavaScript bridge inside Robolectric with the same calls the page makes.
 * Most jobs return a JSON string at once and are read with json(). Picker-based and file-thread
 * jobs answer later by evaluating a window.Pixluls callback script in the WebView. For those, the
 * tests idle the main looper and poll until the script shows up. Each test gets a fresh activity
 * from loadPage, so its library, autosave and pending picker state do not leak between tests.
 */
package app.calnorio.pixluls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Runs each bridge job the way the page does, after the page load has made the bridge trusted. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    /**
     * Minimal valid project text; %s becomes the documentId, which lets tests tell saved documents
     * apart.
     */
    private static final String PROJECT = "{\"format\":\"pixluls\",\"version\":1,\"documentId\":\"%s\",\"name\":\"Cat\","
            + "\"width\":16,\"height\":16,\"layers\":[{\"name\":\"Layer 1\"}],\"frames\":[{\"duration\":100}]}";

    private MainActivity activity;
    private WebView browser;
    private MainActivity.NativeBridge bridge;
    /**
     * Last callback script already handed out by pageCallback. It starts null.
     */
    private String seenScript;

    @Before
    public void loadPage() {
        // setup() runs the activity through creation and resume, so the WebView and its bridge
        // already exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        browser = StartTest.browser(activity);
        WebViewClient client = shadowOf(browser).getWebViewClient();
        // Started and then finished, in that order, for the bundled page URL. This is the load
        // sequence a real WebView reports.
        client.onPageStarted(browser, StartTest.PAGE, null);
        client.onPageFinished(browser, StartTest.PAGE);
        // The bridge is the object the activity registered under the name "Native", the same one
        // the page script reaches.
        bridge = (MainActivity.NativeBridge) shadowOf(browser).getJavascriptInterface("Native");
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** Waits for the file thread's answer to reach the page, and gives the object passed to it. */
    private JSONObject pageCallback(String name) throws Exception {
        // Callback scripts contain this call. The JSON argument runs from after the prefix to the
        // last ");}".
        String prefix = "window.Pixluls." + name + "(";
        // Up to 500 tries of 10 ms gives the background work about five seconds.
        for (int tries = 0; tries < 500; tries++) {
            // Idling runs the main-thread tasks that evaluate the callback script.
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(browser).getLastEvaluatedJavascript();
            // The identity check skips a script already consumed, so two callbacks of the same
            // name in a row are read one at a time. Because seenScript starts null, a null script
            // fails this test before contains is reached.
            if (script != seenScript && script.contains(prefix)) {
                seenScript = script;
                String payload = script.substring(script.indexOf(prefix) + prefix.length());
                return json(payload.substring(0, payload.lastIndexOf(");}")));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The page got no " + name + " callback.");
    }

    @Test
    public void autosaveKeepsTheLastProject() throws Exception {
        // With nothing saved yet, the project field is JSON null, not absent data.
        assertTrue(json(bridge.getAutosave()).isNull("project"));
        String project = String.format(PROJECT, "a");
        assertTrue(json(bridge.autosave(project)).getBoolean("ok"));
        assertEquals("Cat", json(bridge.getAutosave()).getJSONObject("project").getString("name"));
        // Trailing text after the JSON object makes the save fail, and the earlier autosave stays.
        assertFalse(json(bridge.autosave(project + " []")).getBoolean("ok"));
    }

    @Test
    public void libraryListsOpensAndDeletesProjects() throws Exception {
        // An empty id asks for a new entry; the returned id names it from then on.
        String id = json(bridge.saveProject("", String.format(PROJECT, "doc-a"))).getString("id");
        JSONArray projects = json(bridge.listProjects()).getJSONArray("projects");
        assertEquals(1, projects.length());
        assertEquals("Cat", projects.getJSONObject(0).getString("name"));
        // Each listing entry reports its stored size in bytes as well as the project name.
        assertTrue(projects.getJSONObject(0).getLong("bytes") > 0);
        assertEquals("doc-a", json(bridge.openProject(id)).getJSONObject("project").getString("documentId"));

        // Saving under an existing id is refused when the documentId differs from the one stored
        // there.
        JSONObject other = json(bridge.saveProject(id, String.format(PROJECT, "doc-b")));
        assertFalse(other.getBoolean("ok"));
        assertTrue(other.getString("error").contains("another document"));

        assertTrue(json(bridge.deleteProject(id)).getBoolean("ok"));
        assertEquals(0, json(bridge.listProjects()).getJSONArray("projects").length());
    }

    /** Asks for a file as the page does, and answers the picker with the given result. */
    private Intent answerOpenPicker(int result, Intent data) {
        // openFile only posts the picker launch, so the looper must idle before the started intent
        // can be taken.
        bridge.openFile();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, result, data);
        return picker;
    }

    @Test
    public void openFileReadsThePickedDocument() throws Exception {
        Uri uri = Uri.parse("content://documents/sprite.pixluls");
        byte[] bytes = String.format(PROJECT, "x").getBytes(StandardCharsets.UTF_8);
        // The shadow resolver serves these bytes when the bridge opens this content URI.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        Intent picker = answerOpenPicker(Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        JSONObject opened = pageCallback("onOpen");
        assertEquals("sprite.pixluls", opened.getString("name"));
        // A .pixluls file is reported with the JSON MIME type, and its bytes come back
        // Base64-encoded.
        assertEquals("application/json", opened.getString("mime"));
        assertArrayEquals(bytes, Base64.decode(opened.getString("base64"), Base64.DEFAULT));

        // A cancelled picker still answers onOpen, with cancelled set.
        answerOpenPicker(Activity.RESULT_CANCELED, null);
        assertTrue(pageCallback("onOpen").getBoolean("cancelled"));

        answerOpenPicker(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/sprite.pixluls")));
        assertTrue(pageCallback("onOpen").getString("error").contains("document picker"));
    }

    @Test
    public void saveFileWritesTheExportThroughThePicker() throws Exception {
        byte[] bytes = "{\"name\":\"Cat\"}".getBytes(StandardCharsets.UTF_8);
        // The "../" prefix must be dropped from the title offered to the create-document picker.
        bridge.saveFile("../Cat.pixluls", "application/json", base64(bytes));
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult picker = null;
        // The picker starts only after the export has been handed off, so this polls like
        // pageCallback until an intent appears.
        for (int tries = 0; picker == null && tries < 500; tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            picker = shadow.getNextStartedActivityForResult();
        }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("Cat.pixluls", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

        // A second save while the first picker is still waiting gets an error at once and does not
        // replace the pending one.
        bridge.saveFile("Dog.pixluls", "application/json", base64(bytes));
        assertTrue(pageCallback("onSave").getString("error").contains("still open"));

        Uri uri = Uri.parse("content://documents/Cat.pixluls");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, written);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        JSONObject saved = pageCallback("onSave");
        assertTrue(saved.getBoolean("ok"));
        assertArrayEquals(bytes, written.toByteArray());
        // After a completed save, no temporary export file named with the pixluls-export- prefix
        // may remain in the cache directory.
        assertEquals(0, activity.getCacheDir().listFiles((dir, name) -> name.startsWith("pixluls-export-")).length);
    }

    @Test
    public void inflateZlibGivesTheDeclaredBytes() throws Exception {
        byte[] cel = new byte[64];
        // 64 bytes cycling 0 to 4 compress well below the 256-byte buffer, so one deflate call
        // holds the whole zlib stream.
        for (int index = 0; index < cel.length; index++) cel[index] = (byte) (index % 5);
        Deflater deflater = new Deflater();
        deflater.setInput(cel);
        deflater.finish();
        byte[] buffer = new byte[256];
        String compressed = base64(java.util.Arrays.copyOf(buffer, deflater.deflate(buffer)));

        JSONObject inflated = json(bridge.inflateZlib(compressed, 64));
        assertArrayEquals(cel, Base64.decode(inflated.getString("base64"), Base64.DEFAULT));
        // The declared size must match exactly: one byte short, 63, or one byte over, 65, both
        // fail.
        assertFalse(json(bridge.inflateZlib(compressed, 63)).getBoolean("ok"));
        assertFalse(json(bridge.inflateZlib(compressed, 65)).getBoolean("ok"));
    }

    @Test
    public void openExternalOpensOnlyOutsideHttpsLinks() {
        ShadowActivity shadow = shadowOf(activity);
        // Plain http and the app's own asset host are both ignored, so no activity starts for
        // them.
        bridge.openExternal("http://example.com/");
        bridge.openExternal("https://appassets.androidplatform.net/assets/index.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadow.getNextStartedActivity());

        bridge.openExternal("https://example.com/help");
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());
    }

    @Test
    public void backAsksThePage() {
        // Back does not finish at once. It asks the page through a handleBack script and waits for
        // the answer.
        activity.onBackPressed();
        assertTrue(shadowOf(browser).getLastEvaluatedJavascript().contains("handleBack"));
        // "true" means the page handled back itself; "false" lets the activity finish.
        shadowOf(browser).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        shadowOf(browser).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void colorProfilesConvertPixels() throws Exception {
        String srgb = json(bridge.colorProfile("srgb")).getString("base64");
        String p3 = json(bridge.colorProfile("display-p3")).getString("base64");
        byte[] profile = Base64.decode(srgb, Base64.DEFAULT);
        // An ICC profile carries the signature "acsp" at byte offset 36 of its header.
        assertEquals("acsp", new String(profile, 36, 4, StandardCharsets.US_ASCII));

        // One RGBA pixel: full red with alpha 200.
        byte[] red = {(byte) 255, 0, 0, (byte) 200};
        byte[] converted = Base64.decode(json(bridge.convertColor(base64(red), srgb, p3, 1)).getString("base64"), Base64.DEFAULT);
        assertEquals(4, converted.length);
        // Red in Display P3 is less saturated, so red falls below 250 and green rises above 20.
        // Alpha is left as it was.
        assertTrue((converted[0] & 0xff) < 250 && (converted[1] & 0xff) > 20);
        assertEquals((byte) 200, converted[3]);
        byte[] back = Base64.decode(json(bridge.convertColor(base64(converted), p3, srgb, 1)).getString("base64"), Base64.DEFAULT);
        // Converting back must land within 3 of each original channel.
        for (int channel = 0; channel < 4; channel++) assertEquals(red[channel] & 0xff, back[channel] & 0xff, 3);
    }

    @Test
    public void colorErrorsAreRefused() throws Exception {
        // An unknown profile name is refused, and the error names it.
        JSONObject unknown = json(bridge.colorProfile("adobe-rgb"));
        assertFalse(unknown.getBoolean("ok"));
        assertTrue(unknown.getString("error").contains("adobe-rgb"));
        String srgb = json(bridge.colorProfile("srgb")).getString("base64");
        String pixel = base64(new byte[] {1, 2, 3, 4});
        // A 3-byte profile is refused. So is pixel data of 3 bytes, which is not a whole RGBA
        // pixel, and a last argument of 4.
        assertFalse(json(bridge.convertColor(pixel, base64(new byte[] {1, 2, 3}), srgb, 0)).getBoolean("ok"));
        assertFalse(json(bridge.convertColor(base64(new byte[] {1, 2, 3}), srgb, srgb, 0)).getBoolean("ok"));
        assertFalse(json(bridge.convertColor(pixel, srgb, srgb, 4)).getBoolean("ok"));
    }
}
