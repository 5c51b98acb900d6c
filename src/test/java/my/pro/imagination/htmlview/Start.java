package my.pro.imagination.htmlview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, not a test: Robolectric hosts the app. {@code mvn test -Dtest=Start -Dpath=FILE} starts
 * html_view ("no" for the cached copy), {@code mvn test -Dtest=Start -Durl=URL} starts webview, with
 * the storage permissions held, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Both permissions are held before start, so no request is left pending and the page loads
        // at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        String url = System.getProperty("url");
        // With no url property, html_view is started; otherwise webview is.
        Class<? extends Activity> screen = url == null ? html_view.class : webview.class;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Without a path property, "no" selects the cached copy.
        if (url == null) intent.putExtra("path", System.getProperty("path", "no"));
        else intent.putExtra("url", url);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        WebView web = activity.findViewById(url == null ? R.id.webView2 : R.id.webView);
        ShadowWebView shown = shadowOf(web);
        if (url != null) System.out.println("URL loaded: " + shown.getLastLoadedUrl());
        else System.out.println("MIME " + shown.getLastLoadData().mimeType + ":\n" + shown.getLastLoadData().data);
        // A toast is printed only when one was shown, such as the read error.
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
