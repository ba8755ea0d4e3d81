/*
 * Hosts a local HTML page in a WebView and links it to Android. A search query from the launching
 * intent is held until the page finishes loading, then cut to its first four words, stripped of
 * Arabic diacritics and injected as JavaScript into the page's global search. Later intents run
 * the search straight away. Downloads the page starts go to the system DownloadManager. The back
 * key first asks the page to close its own search modal or detail panel, and only then moves back
 * through WebView history or leaves the activity.
 */
package com.example.myapplication;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    private WebView myWebView;
    /**
     * Query from the launching intent, kept until onPageFinished so the page's scripts exist when
     * it runs; cleared after one use so later page loads do not repeat it.
     */
    private String pendingSearchQuery = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        myWebView = findViewById(R.id.webview);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        Intent intent = getIntent();
        pendingSearchQuery = intent.getStringExtra("SEARCH_QUERY");

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // This runs on every finished load, but nulling the query below means it fires at
                // most once per onCreate.
                if (pendingSearchQuery != null && !pendingSearchQuery.isEmpty()) {
                    performSearch(pendingSearchQuery);
                    pendingSearchQuery = null;
                }
            }
        });

        myWebView.setWebChromeClient(new WebChromeClient());

        myWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    // The name is guessed from the URL, the Content-Disposition header and the
                    // MIME type, and the same guess becomes the file name under the public
                    // Downloads folder.
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));

                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);

                    Toast.makeText(getApplicationContext(), "\u062c\u0627\u0631\u064a \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0645\u0644\u0641...", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "\u0641\u0634\u0644 \u0628\u062f\u0621 \u0627\u0644\u062a\u062d\u0645\u064a\u0644", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Loading starts only after the client and listener are set, so onPageFinished is already
        // in place to consume the pending query.
        myWebView.loadUrl("file:///android_asset/index.html");
    }

    private void performSearch(String query) {
        // Posting to the main looper with a 1.5 second delay leaves the page time before
        // window.app is touched; if window.app or openGlobalSearch is still missing, the injected
        // code does nothing.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            String normalized = removeDiacritics(query);
            String first4Words = getFirstWords(normalized, 4);
            // تهريب النص قبل وضعه داخل سلسلة JavaScript
            String safeWords = first4Words.replace("\\", "\\\\").replace("'", "\\'");

            String jsCode =
                    "if(window.app && window.app.openGlobalSearch) {" +
                            "   window.app.openGlobalSearch();" +
                            "   window.app.els.globalInput.value='" + safeWords + "';" +
                            "   window.app.handleGlobalSearch('" + safeWords + "');" +
                            " }";

            myWebView.evaluateJavascript(jsCode, null);

        }, 1500); // 1.5 ثانية
    }

    private String removeDiacritics(String text) {
        if (text == null) return "";
        // Strips the range U+064B to U+0652 and U+0670, so the search receives the bare letters
        // without these marks.
        return text.replaceAll("[\\u064B-\\u0652\\u0670]", "");
    }

    /**
     * Trims, splits on runs of whitespace and rejoins at most count words with single spaces; "  a
     * b c d e " with count 4 gives "a b c d", and a blank string gives "".
     */
    private String getFirstWords(String text, int count) {
        if (text == null) return "";
        String trimmed = text.trim();
        String[] words = trimmed.split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(words.length, count); i++) {
            sb.append(words[i]).append(" ");
        }
        return sb.toString().trim();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that started
        // the activity; the search here does not wait for onPageFinished and relies only on the
        // delay in performSearch.
        setIntent(intent);
        String query = intent.getStringExtra("SEARCH_QUERY");
        if (query != null && !query.isEmpty()) {
            performSearch(query);
        }
    }

    @Override
    public void onBackPressed() {
        // The script reports which action it took, and evaluateJavascript hands that result back
        // as a JSON string, so the callback compares against the quoted form.
        String jsCheck = "javascript:(function() { " +
                "  if (window.app && window.app.els.globalModal.classList.contains('open')) { " +
                "    window.app.closeGlobalSearch(); " +
                "return 'modal_closed'; " +
                "  } " +
                "  if (window.innerWidth <= 768 && document.getElementById('detailPanel').classList.contains('active')) { " +
                "    window.app.hideMobileDetail(); " +
                "return 'panel_closed'; " +
                "  } " +
                "  return 'can_go_back'; " +
                "})()";

        myWebView.evaluateJavascript(jsCheck, value -> {
            // Only "can_go_back" leads to native handling; if the page closed its modal or, at
            // widths up to 768, its detail panel, the back press ends there.
            if (value.equals("\"can_go_back\"")) {
                if (myWebView.canGoBack()) {
                    myWebView.goBack();
                } else {
                    super.onBackPressed();
                }
            }
        });
    }
}
