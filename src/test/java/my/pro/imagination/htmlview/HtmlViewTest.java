/*
 * Robolectric tests that start html_view with a "path" extra and check what it puts into its
 * WebView, which charset it picks, how it asks for read permission (code 112) and write permission
 * (code 111), and how it shares the page through a chooser. The helpers write files into the app's
 * files and cache directories, start the activity, and then read back the shadow WebView's last
 * loaded data, the latest toast or the next started activity. Files and granted permissions must
 * be in place before start(), because the activity reads the file during setup.
 */
package my.pro.imagination.htmlview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWebView.LoadData;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HtmlViewTest {
    static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
    static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * assertEquals compares the whole toast, so any change to the activity's wording breaks both
     * denial tests.
     */
    static final String DENIED = "The app was not allowed to read storage. Hence. Please consider granting it this permission";

    /** Records the search that html_view hands to its WebView, which ShadowWebView does not. */
    @Implements(WebView.class)
    public static class FindShadow extends ShadowWebView {
        /**
         * Stays null until the activity calls findAllAsync.
         */
        String found;

        @Implementation
        protected void findAllAsync(String find) {
            found = find;
        }
    }

    /**
     * Grants the permissions on the application's shadow, so the activity sees them as held; call
     * this before start() for setup to skip the request.
     */
    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Creates the parent directories first, because the cache subdirectory myhtml may not exist
     * yet, then writes UTF-8 bytes and returns the absolute path for the "path" extra.
     */
    static String write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file.getAbsolutePath();
    }

    static String page(String text) throws Exception {
        return write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "page.html"), text);
    }

    static String cached(String text) throws Exception {
        // html_view reads this file when the path is "no", as viewsCachedCopyWithoutAsking shows.
        return write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "myhtml/mhtml.txt"), text);
    }

    /**
     * setup() runs create, start and resume, so the file load or the permission request has
     * already happened when this returns.
     */
    static html_view start(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), html_view.class).putExtra("path", path);
        return Robolectric.buildActivity(html_view.class, intent).setup().get();
    }

    static WebView web(html_view activity) {
        return (WebView) activity.findViewById(R.id.webView2);
    }

    /**
     * Returns null while nothing has been loaded, for example while the activity waits for a
     * permission.
     */
    static LoadData shown(html_view activity) {
        return shadowOf(web(activity)).getLastLoadData();
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so each share can be read only
     * once.
     */
    static Uri shared(html_view activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("*/*", send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    static String sharedText(html_view activity) throws Exception {
        Uri uri = shared(activity);
        assertEquals("content", uri.getScheme());
        // The stream is read through the content resolver, which checks that the shared URI really
        // serves the page bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void viewsPageFileLineByLine() throws Exception {
        grant(READ);
        html_view activity = start(page("a\nb"));
        // "a\nb" becomes " " + "\n\na" + "\n\nb": the data starts with one space and each line is
        // added after two newlines; the charset defaults to UTF-8.
        assertEquals(" \n\na\n\nb", shown(activity).data);
        assertEquals("text/text; charset=UTF-8", shown(activity).mimeType);
        assertTrue(web(activity).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void usesTheCharsetThePageDeclares() throws Exception {
        grant(READ);
        String equiv = "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">";
        // The charset comes from http-equiv or from a quoted meta charset and keeps the page's
        // case; the unquoted form is not matched, so the default UTF-8 is used.
        assertEquals("text/text; charset=ISO-8859-1", shown(start(page(equiv))).mimeType);
        assertEquals("text/text; charset=utf-8", shown(start(page("<meta charset=\"utf-8\">"))).mimeType);
        assertEquals("text/text; charset=UTF-8", shown(start(page("<meta charset=utf-8>"))).mimeType);
    }

    @Test
    public void asksForReadPermissionThenDeniesOrShows() throws Exception {
        // No grant here, so setup requests READ with code 112 and loads nothing.
        html_view activity = start(page("a"));
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(112, asked.requestCode);
        assertEquals(READ, asked.requestedPermissions[0]);
        assertNull(shown(activity));

        activity.onRequestPermissionsResult(112, new String[]{READ}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(DENIED, ShadowToast.getTextOfLatestToast());
        assertNull(shown(activity));

        // Granting before the callback means the permission is held when the activity loads the
        // page in response.
        grant(READ);
        activity.onRequestPermissionsResult(112, new String[]{READ}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(" \n\na", shown(activity).data);
    }

    @Test
    public void unreadableFileShowsErrorAndOneSpace() {
        grant(READ);
        // A missing file gives a toast starting with "Error" and leaves only the initial single
        // space as data.
        html_view activity = start("/no/such/page.html");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
        assertEquals(" ", shown(activity).data);
    }

    @Test
    public void viewsCachedCopyWithoutAsking() throws Exception {
        // Path "no" reads the cached copy without requesting any permission.
        cached("cached");
        html_view activity = start("no");
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(" \n\ncached", shown(activity).data);
    }

    @Test
    public void sharesPageFile() throws Exception {
        grant(READ);
        String path = page("a");
        html_view activity = start(path);
        activity.findViewById(R.id.fab).performClick();
        assertEquals("a", sharedText(activity));
    }

    @Test
    public void sharesCopyOfCachedCopyWhenWriteHeld() throws Exception {
        // With WRITE held, pressing fab shares straight away, and the shared content is the cached
        // text.
        cached("cached");
        grant(WRITE);
        html_view activity = start("no");
        activity.findViewById(R.id.fab).performClick();
        assertEquals("cached", sharedText(activity));
    }

    @Test
    public void asksForWritePermissionThenDeniesOrSharesFreshCopy() throws Exception {
        cached("old");
        html_view activity = start("no");
        activity.findViewById(R.id.fab).performClick();
        assertEquals(111, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric records the permission dialog as a started activity; taking it here lets the
        // null check after the denial show that no chooser was started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.onRequestPermissionsResult(111, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(DENIED, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The cache is rewritten after the click, so "fresh" shows that the copy is made only
        // after the grant.
        cached("fresh");
        grant(WRITE);
        activity.onRequestPermissionsResult(111, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("fresh", sharedText(activity));
    }

    @Test
    @Config(shadows = FindShadow.class)
    public void searchFindsEditTextInPage() throws Exception {
        grant(READ);
        html_view activity = start(page("needle"));
        ((EditText) activity.findViewById(R.id.editText2)).setText("needle");
        // button2 passes the text of editText2 to findAllAsync on the page's WebView.
        activity.findViewById(R.id.button2).performClick();
        assertEquals("needle", ((FindShadow) Shadow.extract(web(activity))).found);
    }
}
