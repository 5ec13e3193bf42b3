/*
 * Checks how MainActivity starts: it loads the bundled page and registers the "Native" bridge. It
 * also checks how its WebViewClient answers requests. The bundled index page is served with a
 * script-restricting Content-Security-Policy, and other paths, hosts or methods get 403.
 * NativeBridgeTest reuses PAGE and browser().
 */
package app.calnorio.pixluls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The bundled page's URL on the asset host the activity serves.
     */
    static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";

    /**
     * Relies on the layout: the content view's first child is a container whose first child is the
     * WebView.
     */
    static WebView browser(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * A minimal main-frame request with no headers. Only the method and URL vary.
     */
    static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void startsOnTheBundledPageWithTheBridge() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView browser = browser(activity);
        assertEquals(PAGE, shadowOf(browser).getLastLoadedUrl());
        assertNotNull(shadowOf(browser).getJavascriptInterface("Native"));

        WebViewClient client = shadowOf(browser).getWebViewClient();
        // Calling shouldInterceptRequest directly shows what the page would receive, status,
        // headers and body, without a network.
        WebResourceResponse page = client.shouldInterceptRequest(browser, request("GET", PAGE));
        assertEquals(200, page.getStatusCode());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream input = page.getData()) { input.transferTo(body); }
        assertTrue(body.toString(StandardCharsets.UTF_8.name()).contains("<script src=\"app.js\">"));

        // A missing asset, the same path on another host, and a POST to the page itself are all
        // refused with 403.
        assertEquals(403, client.shouldInterceptRequest(browser, request("GET", PAGE.replace("index.html", "secret.js"))).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(browser, request("GET", "https://example.com/assets/index.html")).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(browser, request("POST", PAGE)).getStatusCode());
    }
}
