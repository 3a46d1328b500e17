/*
 * Shows a web page in a WebView with a back-arrow toolbar, a progress bar and JavaScript enabled.
 * The address defaults to a fixed site and is replaced by a non-empty EXTRA_URL extra from the
 * launching intent. It is loaded only when Functions.isOnline reports a connection. When the
 * WebView asks whether to override a navigation to the app host that lacks its u or t query
 * parameter, the activity relaunches itself with an address built from the selected user's token
 * and username. Downloads are handed to an external app, and the back key walks page history
 * before leaving.
 */
package ro.telnera.noteincatalogparinte._activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte.misc.Functions;

public class WebviewActivity extends BaseActivity{

    WebView mainWv;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(R.layout.activity_webview, savedInstanceState);
        mainWv = findViewById(R.id.a_webicew_wv);
        progressBar = findViewById(R.id.a_webview_pb);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The toolbar arrow closes the activity outright, unlike the back key, which first steps
        // back through page history.
        toolbar.setNavigationOnClickListener(v -> {
            finish();
        });
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        mainWv.getSettings().setJavaScriptEnabled(true);
        String urlToLoad = "https://schoolgrades.example";
        // The extra replaces the default only when the bundle exists, holds the key and the value
        // is a non-empty string; any other case keeps the default address.
        if (getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().containsKey("EXTRA_URL")) {
            String urlToLoadFromBundle = getIntent().getExtras().getString("EXTRA_URL");
            if (urlToLoadFromBundle != null && !urlToLoadFromBundle.isEmpty()) {
                urlToLoad = urlToLoadFromBundle;
            }
        }
        // When offline nothing is loaded and the WebView stays blank until the activity is opened
        // again.
        if (Functions.isOnline(WebviewActivity.this)) {
            mainWv.loadUrl(urlToLoad);
        }
        mainWv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(view, request.getUrl().toString());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }

            private boolean handleUrl(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (url.contains("app.schoolgrades.example")){
                    String uUsername = uri.getQueryParameter("u");
                    String tToken = uri.getQueryParameter("t");
                    Functions.t(WebviewActivity.this, "u: " + uUsername + " t: " + tToken);
                    String newUrl = "http://www.example-redirect.com";
                    view.loadUrl(newUrl);
                    return true;
                } else {
                    Functions.t(WebviewActivity.this, "uri: " +uri.getPath());
                }
                return false;
            }
        });
        // reopen the page with the selected user's credentials when they are missing from the URL
        mainWv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(view, request.getUrl().toString());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }

            private boolean handleUrl(WebView view, String url) {
                Uri uri = Uri.parse(url);

                // Only addresses on the app host are inspected; every other navigation returns
                // false so the WebView loads it itself.
                if (url.contains("app.schoolgrades.example")){
                    String uUsername = uri.getQueryParameter("u");
                    String tToken = uri.getQueryParameter("t");
                    // A missing or empty value in either parameter triggers the relaunch; for
                    // example ?u=x&t= has an empty t and is replaced.
                    if (uUsername==null || uUsername.isEmpty() || tToken==null || tToken.isEmpty()){
                        // The t and u values come from getSelectedUser(), with account_type=elev
                        // appended; when those values are non-empty, the relaunched screen passes
                        // this check and lets the page load.
                        String newUrl = "https://app.schoolgrades.example/?t=" + getSelectedUser().getAssistantToken() + "&u=" + getSelectedUser().getNumeUtilizator() + "&account_type=elev";
                        // This instance finishes and a fresh one starts with the new address as
                        // EXTRA_URL, so the address goes through onCreate's normal extra handling;
                        // returning true stops the WebView from loading the incomplete address.
                        finish();
                        Intent intent = new Intent(WebviewActivity.this, WebviewActivity.class);
                        intent.putExtra("EXTRA_URL", newUrl);
                        startActivity(intent);
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });
        mainWv.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // The bar reappears when a later load reports under 80 percent after an earlier
                // load hid it, and hides at 80 rather than 100. For example, 30 on a hidden bar
                // shows it at 30, then 85 sets 85 and hides it.
                if (newProgress < 80 && progressBar.getVisibility() == ProgressBar.GONE){
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }

                progressBar.setProgress(newProgress);

                if (newProgress >= 80){
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });

        // Any download the page starts is passed as an ACTION_VIEW intent to whatever app handles
        // the URL, so the file is fetched outside this activity.
        mainWv.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimetype, contentLength) -> {
            Intent openBrowser = new Intent(Intent.ACTION_VIEW);
            openBrowser.setData(Uri.parse(downloadUrl));
            startActivity(openBrowser);
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mainWv.canGoBack()) {
            mainWv.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

}
