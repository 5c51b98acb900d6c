/*
 * Shows a text file's contents in a WebView, with in-page search and sharing of the file through a
 * FileProvider content URI. The file comes from the "path" intent extra, or from a fixed file in
 * the app cache when that extra is "no". The path field carries the file location from onCreate
 * into viewdata, which may run later from the permission callback once read access is granted. To
 * share the cached file, the code first copies it into the external cache dir with copy and builds
 * the URI for that copy.
 */
package my.pro.imagination.htmlview;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class html_view extends AppCompatActivity {

    /**
     * File that viewdata reads; it is set before any read-permission request so the permission
     * callback can load it.
     */
    String path;
    /**
     * Result of the latest permission check, reused for both the read check in onCreate and the
     * write check in the share button.
     */
    boolean hasPermission;
    private static final int REQUEST_WRITE_STORAGE = 111;
    private static final int REQUEST_READ_STORAGE=112;
    private static final String FILE_PROVIDER = "my.pro.imagination.htmlview.fileprovider";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getExtras() and the "path" extra are assumed present; the value "no" selects the cached
        // file, and any other value is a file path.
        final String localPath=getIntent().getExtras().getString("path");
        if(!localPath.equals("no")) {
            hasPermission=
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            // Without read access nothing is loaded now; onRequestPermissionsResult calls viewdata
            // once REQUEST_READ_STORAGE is granted.
            if (!hasPermission) {
                path = localPath;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
            } else {
                path = localPath;
                viewdata();
            }
        }
        else {
            path = getCacheDir().getAbsolutePath() + "/myhtml/mhtml.txt";
            viewdata();
        }
        View v= findViewById(R.id.fab);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                // "nodest" is a sentinel for nothing to share; it stays when write access is
                // missing or the copy fails, which skips the share block below.
                String p="nodest";
                if (localPath.equals("no")) {
                    hasPermission=
                           (ContextCompat.checkSelfPermission(html_view.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)==
                             PackageManager.PERMISSION_GRANTED);

                    if (!hasPermission) {
                        // The tap does no sharing here; if the request is granted,
                        // onRequestPermissionsResult makes the copy and opens the chooser.
                        ActivityCompat.requestPermissions(html_view.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
                        p="nodest";
                    }else {
                        File dest=new File(getExternalCacheDir().getAbsolutePath()+"/mhtml.txt");
                        File src=new File(getCacheDir().getAbsolutePath()+"/myhtml/mhtml.txt");
                        // If the copy throws, nothing is shared: other apps can't read the private
                        // cached file.
                        try {
                            copy(src,dest);
                            p=dest.getAbsolutePath();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(getBaseContext(), "Error" + e, Toast.LENGTH_LONG).show();
                        }
                    }
                }else p = localPath;
                if(!p.equals("nodest")) {
                    // The URI uses the FILE_PROVIDER authority, and the read-grant flag lets the
                    // receiving app open it; the MIME type is left open as any type.
                    Uri fileUri = FileProvider.getUriForFile(html_view.this, FILE_PROVIDER, new File(p));
                   sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                   sharingIntent.setType("*/*");
                   sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                   startActivity(Intent.createChooser(sharingIntent, "Share"));
                }
            }
        });

        Button sb=(Button)findViewById(R.id.button2);
        sb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText search=(EditText)findViewById(R.id.editText2);
                String query=search.getText().toString();
                WebView html=(WebView)findViewById(R.id.webView2);
                // findAllAsync starts the search and returns at once; matches are shown inside the
                // WebView.
                html.findAllAsync(query);
                try {
                    // Turn on match highlighting through the hidden WebView method
                    for (Method m : WebView.class.getDeclaredMethods()) {
                        // Only the first method with this name is called, and any reflection
                        // failure is swallowed, so the search still runs, just without
                        // highlighting.
                        if (m.getName().equals("setFindIsUp")) {
                            m.setAccessible(true);
                            m.invoke(html,true);
                            return;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Read results end with a return inside the switch; only REQUEST_WRITE_STORAGE breaks out
        // to the share code below it.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                break;
            case REQUEST_READ_STORAGE:
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    viewdata();
                } else {
                    Toast.makeText(this, "The app was not allowed to read storage. Hence. Please consider granting it this permission", Toast.LENGTH_LONG).show();
                }
                return;
            default:
                return;
        }
        // Reached only for the write request; if it is denied, a toast is shown and nothing is
        // shared.
        if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
            // Makes a fresh copy at the same destination path as the share button, then shares it.
            String p = getExternalCacheDir().getAbsolutePath() +
                    "/mhtml.txt";
            try {
                copy(new File(getCacheDir().getAbsolutePath()+"/myhtml/mhtml.txt"), new File(p));
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "Error" + e, Toast.LENGTH_LONG).show();
                // Without a fresh copy there is nothing to share, so the share intent is not
                // built.
                return;
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            Uri fileUri = FileProvider.getUriForFile(this, FILE_PROVIDER, new File(p));
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sharingIntent.setType("*/*");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            startActivity(Intent.createChooser(sharingIntent, "Share"));
        } else {
            Toast.makeText(this, "The app was not allowed to read storage. Hence. Please consider granting it this permission", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Reads the whole file at path into one string and loads it into the WebView. code starts as a
     * single space and each line is appended after "\n\n", so lines "a" and "b" give "
     * \n\na\n\nb". On a read error a toast is shown, and whatever was read so far is still loaded.
     */
    public void viewdata
            () {
        String code = " ";
        try {
            FileReader in = new FileReader(path);
            BufferedReader br = new BufferedReader(in);
            String line = br.readLine();

            while (line != null) {
                code = code + "\n\n" + line;

                line = br.readLine();
            }
            in.close();

        } catch (Exception e) {
            e.printStackTrace();

            Toast.makeText(getBaseContext(), "Error" + e, Toast.LENGTH_LONG).show();
        }
        WebView htmlv = (WebView) findViewById(R.id.webView2);
       String enc="UTF-8";
        // index > 1 ignores a "charset=" at offset 0 or 1 (offset 0 is the leading space). The
        // value is taken from just after the 8 characters of "charset=" up to the next double
        // quote; with no quote after it, UTF-8 stays.
        int index = code.indexOf("charset=");

        // Use the charset declared in the page, if any
        if (index > 1) {
            // Example: for <meta charset="utf-8">, index moves to the opening quote; the quote
            // search starts at index+2, so it finds the closing one; the substring is the value
            // with its leading quote, which the replace then strips, leaving utf-8. For
            // charset=ISO-8859-1" the value runs straight to the closing quote.
            index = index + 8;

            int end = code.indexOf("\"", index + 2);
            enc = end < 0 ? enc : code.substring(index, end);
            enc = enc.replace("\"", "");
if(code.substring(index-8,index).equals("charset=")) {
    htmlv.getSettings().setJavaScriptEnabled(true);
    htmlv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    // The detected charset reaches the WebView only through the MIME string given to loadData;
    // JavaScript is enabled before loading.
    htmlv.loadData(code, "text/text; charset=" + enc, null);
}else{
    htmlv.getSettings().setJavaScriptEnabled(true);
    htmlv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    htmlv.loadData(code, "text/text; charset=" + "UTF-8", null);
}

        } else {
            htmlv.getSettings().setJavaScriptEnabled(true);
            htmlv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            htmlv.loadData(code, "text/text; charset=" + "UTF-8", null);
        }

    }

    /**
     * Copies src to dst byte for byte in 1 KB chunks, creating or overwriting dst. The nested
     * finally blocks close the output and then the input even when a read or write throws; the
     * exception still reaches the caller, which shows a toast.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
