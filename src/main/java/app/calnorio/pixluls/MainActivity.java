/*
 * Hosts one WebView editor page served from bundled assets under a fixed https host, and gives it
 * a JavaScript bridge named Native for autosave, a project library, zlib inflation, colour
 * conversion and document-picker open and save. LocalClient serves only allowlisted assets and
 * sets the trusted flag only while the main frame is exactly the index document; each bridge
 * method checks active() before doing work. Picker file transfers run on the single-thread files
 * executor, fileBusy admits one open or save at a time, and results reach the page as JSON through
 * callback(), which calls window.Pixluls.onOpen or onSave, or queues the script until the page has
 * finished loading. Pending save state is written in onSaveInstanceState and restored in onCreate,
 * so a save in progress survives activity recreation.
 */
package app.calnorio.pixluls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivity extends Activity {
    /**
     * Request codes that tell onActivityResult which picker returned; results with any other code
     * are passed to super and otherwise ignored.
     */
    private static final int OPEN_REQUEST = 601;
    private static final int SAVE_REQUEST = 602;
    /**
     * HOST is used both to build START and in every origin check; openExternal refuses this host,
     * so links to the editor's own address never go to an outside browser.
     */
    private static final String HOST = "appassets.androidplatform.net";
    private static final String START = "https://" + HOST + "/assets/index.html";
    /**
     * Exact allowlist of names under /assets/ that shouldInterceptRequest will serve; a file in
     * the assets folder but missing here gets a 403, so a new asset needs its name added,
     * including the lua/ prefix for files in that folder.
     */
    private static final List<String> ASSETS = Arrays.asList(
            "index.html", "app.js", "app.css", "engine.js",
            "advanced.js", "document.js", "tilemap.js", "timeline.js",
            "brush-dynamics.js", "history.js", "selection-tools.js",
            "formats.js", "studio-extra.js", "studio-document.js",
            "studio-workflow.js", "worker.js", "worker-lua.js", "lua-api.js",
            "lua-prelude.js", "legacy-formats.js", "lua/wasmoon.js",
            "lua/glue.wasm", "lua/WASMOON-LICENSE.txt",
            "lua/LUA-LICENSE.txt", "LCMS-LICENSE.txt",
            "component-licenses.html");

    /**
     * Used to move work onto the UI thread from bridge calls and from the files executor, because
     * pending fields, queuedCallbacks and activity launches are only touched there.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so staging, reading and copying for open and save run one at a time
     * and in the order they were submitted.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor();
    /**
     * True from the moment an open or save is claimed until its result has been produced; onCreate
     * sets it again when a pending action survived recreation, so a second request meanwhile is
     * refused with "A file operation is still open."
     */
    private final AtomicBoolean fileBusy = new AtomicBoolean();
    /**
     * Serializes reads and writes of autosaveFile, since bridge calls may overlap and a read must
     * never see a half-finished write.
     */
    private final Object autosaveLock = new Object();
    /**
     * Callback scripts held while the page is not ready; only read or changed on the main thread,
     * and capped at four entries by callback().
     */
    private final List<String> queuedCallbacks = new ArrayList<>();

    private WebView browser;
    private ProjectLibrary projectLibrary;
    private AtomicFile autosaveFile;
    /**
     * The staged cache file for a save that waits for the user to pick a destination; pendingName
     * and pendingMime are the values passed to the create-document picker.
     */
    private File pendingExport;
    private String pendingAction = "";
    private String pendingName = "";
    private String pendingMime = "";
    /**
     * ready is true only between onPageFinished for the index document and the next onPageStarted;
     * trusted and closing are volatile because bridge calls read them off the main thread through
     * active().
     */
    private boolean ready;
    private volatile boolean trusted;
    private volatile boolean closing;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Resizing makes the editor shrink when the keyboard opens; on Android R and later the
        // inset listener below also pads for the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setStatusBarColor(Color.rgb(43, 39, 50));
        getWindow().setNavigationBarColor(Color.rgb(43, 39, 50));
        // If the library directory cannot be set up, projectLibrary stays null and every project
        // bridge method replies "Project library is unavailable." while autosave still works.
        try {
            projectLibrary = new ProjectLibrary(new File(getFilesDir(), "library"));
        } catch (IOException error) {
            Toast.makeText(this, "Project library unavailable: " + error.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
        // AtomicFile keeps a backup while a write is in progress, so a failed autosave write
        // leaves the previous autosave readable.
        autosaveFile = new AtomicFile(new File(getFilesDir(), "autosave.pixluls"));
        // Restores picker state after recreation; the picker's result is delivered to this new
        // instance through onActivityResult.
        if (saved != null) {
            pendingAction = saved.getString("pending_action", "");
            pendingName = saved.getString("pending_name", "");
            pendingMime = saved.getString("pending_mime", "");
            String path = saved.getString("pending_export");
            if (path != null) {
                File candidate = new File(path);
                try {
                    // A restored export path is accepted only if it canonicalizes to a file inside
                    // the cache directory and still exists; if the canonical path cannot be read,
                    // pendingExport stays null.
                    if (inside(getCacheDir(), candidate) && candidate.isFile())
                        pendingExport = candidate;
                } catch (IOException ignored) {
                }
            }
            // A save cannot finish without its staged file, so it is dropped; fileBusy then
            // reflects whether an open or save still waits for a picker result.
            if ("save".equals(pendingAction) && pendingExport == null)
                pendingAction = "";
            fileBusy.set(!pendingAction.isEmpty());
        }

        browser = new WebView(this);
        browser.setBackgroundColor(Color.rgb(43, 39, 50));
        WebSettings settings = browser.getSettings();
        // Scripts and DOM storage are on for the editor, while file and content access stay off
        // because every asset is served through shouldInterceptRequest instead.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Cookies are refused for all content, including third-party content in this WebView.
        CookieManager.getInstance().setAcceptCookie(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(browser, false);
        WebView.setWebContentsDebuggingEnabled(false);

        // Page scripts reach NativeBridge as window.Native; the interface is removed again in
        // onDestroy before the WebView is destroyed.
        browser.addJavascriptInterface(new NativeBridge(), "Native");
        browser.setWebViewClient(new LocalClient());
        browser.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                    JsResult result) {
                // Only the index document may show a confirm dialog, and not while closing; any
                // other caller gets an immediate cancel, so its confirm() returns false, and
                // returning true tells the WebView the result was handled.
                if (!document(url) || closing) {
                    result.cancel();
                    return true;
                }
                // Both buttons and cancelling the dialog each resolve the JsResult, so the page's
                // waiting confirm() call always gets an answer.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("Continue", (dialog, which) -> result.confirm())
                        .setNegativeButton("Cancel", (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Every web permission request, such as camera or microphone, is denied.
                request.deny();
            }
        });
        FrameLayout shell = new FrameLayout(this);
        shell.setBackgroundColor(Color.rgb(43, 39, 50));
        shell.addView(browser, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The inset listener needs the WindowInsets.Type API from Android R; it pads the shell for
        // system bars and cutouts, and uses the larger of the bar and keyboard bottoms, for
        // example 48 and 900 pixels give a bottom padding of 900.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            shell.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets chrome = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                view.setPadding(chrome.left, chrome.top, chrome.right,
                        Math.max(chrome.bottom, keyboard.bottom));
                return insets;
            });
        }
        setContentView(shell);
        // Loading START triggers onPageStarted, which sets trusted because this URL is the index
        // document.
        browser.loadUrl(START);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Other request codes belong to other features and are left to super alone.
        if (request != OPEN_REQUEST && request != SAVE_REQUEST) return;
        String callback = request == OPEN_REQUEST ? "onOpen" : "onSave";
        Uri uri = data == null ? null : data.getData();
        // A cancelled picker or a missing uri releases the busy flag and deletes any staged export
        // before the page receives {ok:false,cancelled:true}.
        if (result != Activity.RESULT_OK || uri == null) {
            finishPending();
            callback(callback, cancelled());
            return;
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            finishPending();
            callback(callback, failure(new IOException("Choose a file using the document picker.")));
            return;
        }
        if (request == OPEN_REQUEST) {
            // pendingAction is cleared at once, while fileBusy stays true until the worker below
            // has finished reading.
            pendingAction = "";
            files.execute(() -> {
                JSONObject response;
                try {
                    String name = displayName(uri);
                    String mime = getContentResolver().getType(uri);
                    // When the provider reports no type, the type is guessed from the display
                    // name's extension.
                    if (mime == null || mime.isEmpty()) mime = inferredMime(name);
                    byte[] bytes;
                    try (InputStream input = getContentResolver().openInputStream(uri)) {
                        if (input == null) throw new IOException("The selected file could not be opened.");
                        // readBounded stops with an error once the stream passes 32 MiB, so an
                        // oversized file is never fully buffered.
                        bytes = readBounded(input);
                    }
                    response = ok();
                    put(response, "name", name);
                    put(response, "mime", mime);
                    // NO_WRAP keeps the base64 on one line, so it sits in the JSON reply as one
                    // plain string.
                    put(response, "base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
                } catch (Exception error) {
                    response = failure(error);
                }
                // The busy flag is released on success and on failure alike, before the page is
                // told the outcome.
                fileBusy.set(false);
                callback("onOpen", response);
            });
            return;
        }

        // The pending fields are copied and cleared before the async copy, so a later
        // onSaveInstanceState does not record a file the worker is about to delete.
        File source = pendingExport;
        String name = pendingName;
        pendingExport = null;
        pendingAction = "";
        files.execute(() -> {
            JSONObject response;
            try {
                // The staged file is checked again, since it may have come from restored state,
                // and must still be a file inside the cache directory.
                if (source == null || !inside(getCacheDir(), source) || !source.isFile())
                    throw new IOException("The export is unavailable. Export it again.");
                try (InputStream input = new FileInputStream(source);
                        OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                    if (output == null)
                        throw new IOException("The destination could not be opened.");
                    copyBounded(input, output);
                    output.flush();
                }
                response = ok();
                put(response, "name", name);
            } catch (Exception error) {
                response = failure(error);
            } finally {
                // The staged file is deleted whether the copy succeeded or failed.
                if (source != null) source.delete();
            }
            fileBusy.set(false);
            callback("onSave", response);
        });
    }

    /**
     * Asks the provider for the display name; an empty cursor, a null value or any query error
     * falls back to the uri's last path segment, and both routes pass through safeName.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                return safeName(cursor.getString(0));
        } catch (Exception ignored) {
        }
        return safeName(uri.getLastPathSegment());
    }

    /**
     * Worked example: "..\dir/.hidden:pic?.png" becomes "../dir/.hidden:pic?.png", then
     * ".hidden:pic?.png" after the last slash, ".hidden_pic_.png" after replacing the characters,
     * and "hidden_pic_.png" after stripping leading dots; a null value gives the default name.
     */
    static String safeName(String value) {
        String name = value == null ? "Pixluls.pixluls" : value.replace('\\', '/');
        int slash = name.lastIndexOf('/');
        name = name.substring(slash + 1).replaceAll("[\\p{Cntrl}<>:\"|?*]", "_").trim();
        while (name.startsWith(".")) name = name.substring(1);
        if (name.isEmpty()) name = "Pixluls.pixluls";
        // Long names are cut to 180 characters, keeping an extension of up to 12 characters
        // including its dot; for example a 200-character name ending in ".pixluls" keeps its first
        // 172 characters plus ".pixluls", and a longer extension is simply cut off.
        if (name.length() > 180) {
            int dot = name.lastIndexOf('.');
            String extension = dot > 0 && name.length() - dot <= 12 ? name.substring(dot) : "";
            name = name.substring(0, 180 - extension.length()) + extension;
        }
        return name;
    }

    /**
     * Allowlist for the create-document type; any other value, including null, becomes
     * application/octet-stream.
     */
    static String safeMime(String value) {
        return "image/png".equals(value) || "image/jpeg".equals(value)
                || "image/bmp".equals(value) || "image/x-tga".equals(value)
                || "text/plain".equals(value) || "text/javascript".equals(value)
                || "image/gif".equals(value)
                || "image/webp".equals(value) || "application/json".equals(value)
                ? value : "application/octet-stream";
    }

    /**
     * Chooses the type by extension alone, ignoring case; name is never null here because
     * displayName always returns a safeName result.
     */
    static String inferredMime(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".pixluls") || lower.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    /**
     * Accepts exactly one JSON object: "[1]" fails because it is not an object, and "{}x" fails
     * because nextClean finds another token after it instead of end of input, which it reports as
     * 0.
     */
    static JSONObject parseProject(String text) throws Exception {
        JSONTokener tokens = new JSONTokener(text);
        Object value = tokens.nextValue();
        if (!(value instanceof JSONObject) || tokens.nextClean() != 0)
            throw new IOException("Autosave must contain one project JSON object.");
        return (JSONObject) value;
    }

    /**
     * 32 MiB, which is 33,554,432 bytes, is the shared cap for decoded base64, copied streams and
     * autosave text.
     */
    static final int MAX_BYTES = 32 * 1024 * 1024;

    static byte[] decodeBase64(String encoded) throws IOException {
        // Rejects encoded text too long to decode within the file limit.
        if (encoded == null || encoded.length() > 44743340L)
            throw new IOException("This export is larger than the 32 MB file limit.");
        // The character scan rejects anything outside the standard base64 alphabet, padding and
        // whitespace before decoding, so URL-safe text with '-' or '_' fails here.
        for (int index = 0; index < encoded.length(); ++index) {
            char ch = encoded.charAt(index);
            if (!(ch >= 'A' && ch <= 'Z') && !(ch >= 'a' && ch <= 'z')
                    && !(ch >= '0' && ch <= '9') && ch != '+' && ch != '/'
                    && ch != '=' && !Character.isWhitespace(ch))
                throw new IOException("The export data could not be read. Try exporting again.");
        }
        try {
            byte[] result = Base64.decode(encoded, Base64.DEFAULT);
            // The decoded length is checked again, so the cap also holds for input that passed the
            // length check on the encoded text.
            if (result.length > MAX_BYTES)
                throw new IOException("This export is larger than the 32 MB file limit.");
            return result;
        } catch (IllegalArgumentException error) {
            throw new IOException("The export data could not be read. Try exporting again.");
        }
    }

    /**
     * Buffers the whole stream in memory, with copyBounded enforcing the 32 MiB cap as it reads.
     */
    static byte[] readBounded(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copyBounded(input, output);
        return output.toByteArray();
    }

    /**
     * The total is checked before each chunk is written, so output never receives more than
     * MAX_BYTES; with full 16 KiB reads, a stream one byte too long writes 2048 chunks, exactly
     * 33,554,432 bytes, and then fails, leaving that partial data in the output.
     */
    static void copyBounded(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[16384];
        long total = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
            total += count;
            if (total > MAX_BYTES)
                throw new IOException("Choose a file smaller than 32 MB.");
            output.write(buffer, 0, count);
        }
    }

    /**
     * Strict decoding throws a CharacterCodingException, which is an IOException, on bad UTF-8
     * instead of inserting replacement characters; a leading byte order mark is dropped.
     */
    static String decodeUtf8(byte[] bytes) throws IOException {
        String value = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
        return value.startsWith("\uFEFF") ? value.substring(1) : value;
    }

    /**
     * Canonical paths resolve ".." and symlinks, and the appended separator stops a sibling such
     * as "cache-old" from matching "cache"; the directory itself is not counted as inside.
     */
    static boolean inside(File directory, File file) throws IOException {
        String parent = directory.getCanonicalPath();
        String child = file.getCanonicalPath();
        return child.startsWith(parent + File.separator);
    }

    /**
     * Resets all picker state and deletes any staged export; called on the main thread when a
     * picker is cancelled, returns a bad uri, or cannot be launched.
     */
    private void finishPending() {
        if (pendingExport != null) pendingExport.delete();
        pendingExport = null;
        pendingAction = "";
        pendingName = "";
        pendingMime = "";
        fileBusy.set(false);
    }

    /**
     * Each String method returns JSON: {ok:true,...} on success or {ok:false,error} when anything
     * throws, so exceptions never reach the page. The void methods answer later through callback()
     * instead, and every method first checks active().
     */
    public final class NativeBridge {
        @JavascriptInterface
        public String getAutosave() {
            try {
                requireTrusted();
                synchronized (autosaveLock) {
                    // openRead uses the backup when one remains from an interrupted write; a
                    // FileNotFoundException means no autosave exists, which is reported as project
                    // null rather than as an error.
                    try (InputStream input = autosaveFile.openRead()) {
                        String text = decodeUtf8(readBounded(input));
                        return put(ok(), "project", parseProject(text)).toString();
                    } catch (FileNotFoundException missing) {
                        return put(ok(), "project", JSONObject.NULL).toString();
                    }
                }
            } catch (Exception error) {
                return failure(error).toString();
            }
        }

        @JavascriptInterface
        public String autosave(String text) {
            try {
                requireTrusted();
                // UTF-8 never needs fewer bytes than the string has UTF-16 units, so a string over
                // MAX_BYTES characters would fail the byte check anyway; checking first avoids
                // encoding it.
                if (text == null || text.length() > MAX_BYTES)
                    throw new IOException("This project is larger than the 32 MB autosave limit.");
                // The text is parsed only as a check, so text that is not one JSON object never
                // replaces the previous autosave.
                parseProject(text);
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                if (bytes.length > MAX_BYTES)
                    throw new IOException("This project is larger than the 32 MB autosave limit.");
                synchronized (autosaveLock) {
                    FileOutputStream output = null;
                    try {
                        // The new bytes become the autosave only when finishWrite succeeds;
                        // failWrite puts the previous file back, and the error is rethrown to
                        // produce the failure reply.
                        output = autosaveFile.startWrite();
                        output.write(bytes);
                        autosaveFile.finishWrite(output);
                    } catch (Exception error) {
                        if (output != null) autosaveFile.failWrite(output);
                        throw error;
                    }
                }
                return ok().toString();
            } catch (Exception error) {
                return failure(error).toString();
            }
        }

        @JavascriptInterface
        public String listProjects() {
            try {
                requireTrusted();
                if (projectLibrary == null)
                    throw new IOException("Project library is unavailable.");
                return put(ok(), "projects", projectLibrary.list()).toString();
            } catch (Exception error) {
                return failure(error).toString();
            }
        }

        @JavascriptInterface
        public String saveProject(String id, String data) {
            try {
                requireTrusted();
                if (projectLibrary == null)
                    throw new IOException("Project library is unavailable.");
                // The reply carries under "id" whatever save returns for the given id and data.
                return put(ok(), "id", projectLibrary.save(id, data)).toString();
            } catch (Exception error) {
                return failure(error).toString();
            }
        }

        @JavascriptInterface
        public String openProject(String id) {
            try {
                requireTrusted();
                if (projectLibrary == null)
                    throw new IOException("Project library is unavailable.");
                return put(ok(), "project", projectLibrary.open(id)).toString();
            } catch (Exception error) {
                return failure(error).toString();
            }
        }

        @JavascriptInterface
        public String deleteProject(String id) {
            try {
                requireTrusted();
                if (projectLibrary == null)
                    throw new IOException("Project library is unavailable.");
                projectLibrary.delete(id);
                return ok().toString();
            } catch (Exception error) {
                return failure(error).toString();
            }
        }

        @JavascriptInterface
        public String inflateZlib(String encoded, int expectedBytes) {
            try {
                requireTrusted();
                // The compressed input goes through the same base64 checks and 32 MiB cap as
                // exports; expectedBytes is passed to ZlibDecoder unchanged, and the inflated
                // bytes come back as base64.
                byte[] input = decodeBase64(encoded);
                byte[] output = ZlibDecoder.inflate(input, expectedBytes);
                return put(ok(), "base64", Base64.encodeToString(output, Base64.NO_WRAP)).toString();
            } catch (Exception error) {
                return failure(error).toString();
            }
        }

        @JavascriptInterface
        public String colorProfile(String id) {
            try {
                requireTrusted();
                byte[] profile = ColorManagement.profile(id);
                return put(ok(), "base64", Base64.encodeToString(profile, Base64.NO_WRAP)).toString();
            } catch (Exception | LinkageError error) {
                return failure(new IOException(error.getMessage())).toString();
            }
        }

        @JavascriptInterface
        public String convertColor(String pixels, String source, String target, int intent) {
            try {
                requireTrusted();
                // Pixels and both profiles arrive as base64, and each one is decoded under the 32
                // MiB cap before conversion.
                byte[] converted = ColorManagement.convert(decodeBase64(pixels),
                        decodeBase64(source), decodeBase64(target), intent);
                return put(ok(), "base64", Base64.encodeToString(converted, Base64.NO_WRAP)).toString();
            } catch (Exception | LinkageError error) {
                return failure(new IOException(error.getMessage())).toString();
            }
        }

        @JavascriptInterface
        public void openFile() {
            if (!active()) return;
            main.post(() -> {
                if (!fileBusy.compareAndSet(false, true)) {
                    callback("onOpen", failure(new IOException("A file operation is still open.")));
                    return;
                }
                // Recording "open" lets onCreate restore fileBusy if the activity is recreated
                // while the picker is showing.
                pendingAction = "open";
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(intent, OPEN_REQUEST);
                } catch (ActivityNotFoundException error) {
                    finishPending();
                    callback("onOpen", failure(new IOException("No document picker is available on this phone.")));
                }
            });
        }

        @JavascriptInterface
        public void saveFile(String name, String mime, String base64) {
            if (!active()) return;
            if (!fileBusy.compareAndSet(false, true)) {
                callback("onSave", failure(new IOException("A file operation is still open.")));
                return;
            }
            files.execute(() -> {
                File staged = null;
                try {
                    String safe = safeName(name);
                    String type = safeMime(mime);
                    byte[] bytes = decodeBase64(base64);
                    staged = File.createTempFile("pixluls-export-", ".tmp", getCacheDir());
                    try (FileOutputStream output = new FileOutputStream(staged)) {
                        output.write(bytes);
                        output.flush();
                    }
                    File owned = staged;
                    main.post(() -> {
                        // If the activity is closing by the time the file is staged, the file is
                        // deleted and the busy flag released without any reply, since callback()
                        // drops everything once closing is set.
                        if (closing) {
                            owned.delete();
                            fileBusy.set(false);
                            return;
                        }
                        // The pending fields are set on the main thread just before the launch, so
                        // onSaveInstanceState records them while the picker is open.
                        pendingExport = owned;
                        pendingName = safe;
                        pendingMime = type;
                        pendingAction = "save";
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .setType(type)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .putExtra(Intent.EXTRA_TITLE, safe);
                        try {
                            startActivityForResult(intent, SAVE_REQUEST);
                        } catch (ActivityNotFoundException error) {
                            finishPending();
                            callback("onSave", failure(new IOException("No document picker is available on this phone.")));
                        }
                    });
                } catch (Exception error) {
                    // Any failure before the hand-off deletes the partial temp file and releases
                    // the busy flag before reporting.
                    if (staged != null) staged.delete();
                    fileBusy.set(false);
                    callback("onSave", failure(error));
                }
            });
        }

        @JavascriptInterface
        public void openExternal(String url) {
            if (!active()) return;
            // Only the check for an active page happens here; the private openExternal checks the
            // url on the main thread.
            main.post(() -> MainActivity.this.openExternal(url));
        }
    }

    private void requireTrusted() throws IOException {
        // Bridge calls made while the page is loading, or after closing has begun, get this
        // message as their failure reply.
        if (!active())
            throw new IOException("The editor is still opening. Try again shortly.");
    }

    private boolean active() {
        return !closing && trusted;
    }

    /**
     * Matches only https on HOST with no user info and the default port; for example the same host
     * with port 8443, or with a user name, is rejected.
     */
    private static boolean origin(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && HOST.equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * The index document is this origin with the exact encoded path and no query string; a
     * fragment is not checked.
     */
    private static boolean document(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return origin(uri) && "/assets/index.html".equals(uri.getEncodedPath())
                && uri.getQuery() == null;
    }

    /**
     * An empty 403 reply that is not cached, returned for every request that is not served.
     */
    private static WebResourceResponse denied() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(new byte[0]));
    }

    private final class LocalClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Anything other than a GET to HOST is refused here, so the page cannot load resources
            // from any other address.
            if (!"GET".equals(request.getMethod()) || !origin(uri)) return denied();
            String path = uri.getEncodedPath();
            if (path == null || !path.startsWith("/assets/")) return denied();
            // The list is matched against the encoded path, so a percent-encoded name such as
            // "app%2Ejs" does not match and is refused.
            String name = path.substring("/assets/".length());
            if (!ASSETS.contains(name)) return denied();
            try {
                // The type comes from the extension; every remaining listed name ends in .js, so
                // the final default covers them.
                String mime = name.endsWith(".html") ? "text/html"
                        : name.endsWith(".css") ? "text/css"
                        : name.endsWith(".wasm") ? "application/wasm"
                        : name.endsWith(".txt") ? "text/plain"
                        : "application/javascript";
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-store");
                headers.put("X-Content-Type-Options", "nosniff");
                // The page policy blocks network connections, frames and form posts; worker.js
                // gets a stricter policy that allows eval, and worker-lua.js one that allows
                // WebAssembly compilation and same-origin connections.
                headers.put("Content-Security-Policy",
                        "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; connect-src 'none'; frame-src 'none'; object-src 'none'; base-uri 'self'; form-action 'none'; worker-src 'self'");
                if ("worker.js".equals(name)) {
                    headers.put("Content-Security-Policy",
                            "default-src 'none'; script-src 'self' 'unsafe-eval'; connect-src 'none'; object-src 'none'; base-uri 'none'");
                }
                if ("worker-lua.js".equals(name)) {
                    headers.put("Content-Security-Policy",
                            "default-src 'none'; script-src 'self' 'wasm-unsafe-eval'; connect-src 'self'; object-src 'none'; base-uri 'none'");
                }
                return new WebResourceResponse(mime, "UTF-8", 200, "OK", headers,
                        getAssets().open(name));
            } catch (IOException error) {
                return denied();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false lets the WebView load the index document itself; other main-frame
            // navigations go to the outside browser only when the user caused them, and returning
            // true cancels every other load.
            if (request.isForMainFrame() && document(request.getUrl().toString())) return false;
            if (request.isForMainFrame() && request.hasGesture()) {
                openExternal(request.getUrl().toString());
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Only the bundled editor page may use the bridge; anything else is replaced by it.
            ready = false;
            trusted = document(url);
            if (!trusted) {
                view.stopLoading();
                view.loadUrl(START);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Queued scripts run in the order they were queued; the loop works on a copy of the
            // list before the list is cleared.
            if (closing || !document(url)) return;
            trusted = true;
            ready = true;
            for (String script : new ArrayList<>(queuedCallbacks)) view.evaluateJavascript(script, null);
            queuedCallbacks.clear();
        }
    }

    private void callback(String name, JSONObject payload) {
        if (closing) return;
        // The JSON payload is placed straight into the script; U+2028 and U+2029 are escaped
        // because JSON allows them inside strings but older JavaScript treats them as line breaks
        // in string literals.
        String script = "if(window.Pixluls&&typeof window.Pixluls." + name + "==='function'){window.Pixluls."
                + name + "(" + payload.toString()
                        .replace("\u2028", "\\u2028")
                        .replace("\u2029", "\\u2029") + ");}";
        main.post(() -> {
            if (closing || browser == null) return;
            // Up to four scripts are held while the page reloads; a fifth callback in that time is
            // dropped.
            if (ready && trusted) browser.evaluateJavascript(script, null);
            else if (queuedCallbacks.size() < 4) queuedCallbacks.add(script);
        });
    }

    private void openExternal(String url) {
        // Only https urls of at most 4096 characters, with a host, without user info and not on
        // the app's own HOST, are handed to a browsable activity; a parse error or a missing
        // browser shows a toast instead.
        if (closing || url == null || url.length() > 4096) return;
        try {
            URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || HOST.equalsIgnoreCase(uri.getHost())) return;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception error) {
            Toast.makeText(this, "No web browser is available.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reply shapes: ok() is {ok:true}, cancelled() is {ok:false,cancelled:true}, and failure() is
     * {ok:false,error}.
     */
    private static JSONObject ok() { return put(new JSONObject(), "ok", true); }
    private static JSONObject cancelled() {
        JSONObject response = put(new JSONObject(), "ok", false);
        put(response, "cancelled", true);
        return response;
    }
    private static JSONObject failure(Exception error) {
        String text = error.getMessage();
        // An empty or blank message is replaced with a general one, and long messages are cut to
        // their first 300 characters.
        if (text == null || text.trim().isEmpty()) text = "That file operation could not finish. Try again.";
        if (text.length() > 300) text = text.substring(0, 300);
        JSONObject response = put(new JSONObject(), "ok", false);
        put(response, "error", text);
        return response;
    }
    private static JSONObject put(JSONObject json, String key, Object value) {
        // JSONObject.put throws for keys or numbers it cannot store, such as NaN; such failures
        // are ignored and the object is returned without that key.
        try { json.put(key, value); } catch (Exception ignored) {}
        return json;
    }

    @Override
    public void onBackPressed() {
        // Until the index document is loaded, Back behaves as usual; afterwards the page's
        // handleBack decides, and only a JSON result of "true" keeps the activity open.
        if (!ready || !trusted || browser == null) {
            super.onBackPressed();
            return;
        }
        browser.evaluateJavascript("!!(window.Pixluls&&window.Pixluls.handleBack&&window.Pixluls.handleBack())",
                value -> {
                    if (!closing && !"true".equals(value)) finish();
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Records the pending picker state for onCreate; the export path is written only when a
        // file is staged.
        outState.putString("pending_action", pendingAction);
        outState.putString("pending_name", pendingName);
        outState.putString("pending_mime", pendingMime);
        if (pendingExport != null) outState.putString("pending_export", pendingExport.getAbsolutePath());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // closing is set first, so bridge calls, callbacks and work still posted all stop before
        // the WebView is torn down.
        closing = true;
        trusted = false;
        ready = false;
        main.removeCallbacksAndMessages(null);
        queuedCallbacks.clear();
        if (browser != null) {
            browser.stopLoading();
            browser.removeJavascriptInterface("Native");
            if (browser.getParent() instanceof ViewGroup)
                ((ViewGroup) browser.getParent()).removeView(browser);
            browser.destroy();
            browser = null;
        }
        // The staged export is kept across a configuration change so the recreated activity can
        // restore it; it is deleted only when the activity is really finishing.
        if (isFinishing() && pendingExport != null) pendingExport.delete();
        // shutdown lets tasks already queued on the executor finish but accepts no new ones.
        files.shutdown();
        super.onDestroy();
    }
}
