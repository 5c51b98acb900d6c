/*
 * Robolectric tests that start the webview activity with a "url" extra. They check that it loads
 * that URL with JavaScript and built-in zoom on, that its progress bar follows the WebViewClient's
 * page start and finish callbacks, and that back steps through WebView history before it closes
 * the activity.
 */
package my.pro.imagination.htmlview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebviewTest {
    /**
     * The activity reads the "url" extra during setup, so the URL is already loaded when this
     * returns.
     */
    static webview start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), webview.class).putExtra("url", url);
        return Robolectric.buildActivity(webview.class, intent).setup().get();
    }

    @Test
    public void browsesUrlShowingProgressWhileLoading() {
        webview activity = start("https://example.com/");
        WebView web = (WebView) activity.findViewById(R.id.webView);
        View progress = activity.findViewById(R.id.progressBar);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://example.com/", shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getBuiltInZoomControls());

        WebViewClient client = shadow.getWebViewClient();
        // Robolectric does not fetch pages, so the client callbacks are called directly to drive
        // the progress bar: VISIBLE on start, INVISIBLE on finish.
        client.onPageStarted(web, "https://example.com/next", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(web, "https://example.com/next");
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void backStepsThroughHistoryThenCloses() {
        webview activity = start("https://example.com/");
        ShadowWebView shadow = shadowOf((WebView) activity.findViewById(R.id.webView));
        // setCanGoBack sets what canGoBack reports, which decides whether back goes to the
        // previous page or finishes the activity.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadow.setCanGoBack(false);
        activity.onBackPressed();
        // The count stays at 1, because with no history back finishes the activity instead of
        // calling goBack.
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
