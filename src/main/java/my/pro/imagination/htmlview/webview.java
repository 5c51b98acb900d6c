/*
 * Opens the URL from the "url" intent extra in a WebView with JavaScript and built-in zoom,
 * showing a progress bar while each page loads. The back key walks back through the WebView's
 * history before leaving the activity.
 */
package my.pro.imagination.htmlview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class webview extends AppCompatActivity {
/**
 * Kept as a field so onBackPressed can check its history.
 */
WebView myweb;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        myweb=(WebView)findViewById(R.id.webView);

        String url=getIntent().getExtras().getString("url");
        final ProgressBar pb=(ProgressBar)findViewById(R.id.progressBar);
        myweb.getSettings().setBuiltInZoomControls(true);
        myweb.setWebChromeClient(new WebChromeClient());
        // Setting a WebViewClient keeps link navigation inside this WebView; its callbacks show
        // the bar when each page starts and hide it when the page finishes.
        myweb.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(myweb, url);
                pb.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String Url, Bitmap favicon) {
                super.onPageStarted(view, Url, favicon);
                pb.setVisibility(View.VISIBLE);

            }
        });
        myweb.getSettings().setJavaScriptEnabled(true);
        myweb.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the previous page while there is history, and only then closes the
        // activity.
        if(myweb.canGoBack()){
            myweb.goBack();
        }else {
            super.onBackPressed();
        }
    }
}
