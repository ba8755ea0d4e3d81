/*
 * Exercises MainActivity under Robolectric and its bundled index.html under HtmlUnit, checking
 * each side of the bridge between them. Each activity test calls start first, which fills the
 * shared controller field and returns the WebView shadow. Scripts the activity would evaluate are
 * captured from that shadow and then replayed in a real HtmlUnit page, so one test covers both the
 * Java that builds the script and the page code that answers it. Downloads and back presses are
 * driven through the listener and callback the activity registers on the WebView.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Launch query for the search test, and the exact text the page is expected to list as the
     * result.
     */
    private static final String HADITH = "\u062a\u064e\u0628\u064e\u0633\u0651\u064f\u0645\u064f\u0643\u064e \u0641\u0650\u064a \u0648\u064e\u062c\u0652\u0647\u0650 \u0623\u064e\u062e\u0650\u064a\u0643\u064e \u0644\u064e\u0643\u064e \u0635\u064e\u062f\u064e\u0642\u064e\u0629\u064c";
    /**
     * What the activity is expected to pass to handleGlobalSearch for HADITH.
     */
    private static final String FIRST_FOUR_WORDS = "تبسمك في وجه أخيك";

    /**
     * Set by start; tests read the activity through it, so it is null until start runs.
     */
    private ActivityController<MainActivity> controller;

    /**
     * A null query leaves SEARCH_QUERY off the intent entirely, unlike an empty string, which the
     * empty-query test relies on. setup drives the activity through create, start and resume
     * before the WebView is looked up.
     */
    private ShadowWebView start(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (query != null) intent.putExtra("SEARCH_QUERY", query);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return shadowOf((WebView) controller.get().findViewById(R.id.webview));
    }

    /**
     * Loads the asset from a path relative to the working directory, so tests must run from the
     * module root. The inner width lets a test choose a wide or narrow layout before the page
     * script runs.
     */
    private static HtmlPage page(int width) throws Exception {
        WebClient client = new WebClient();
        client.getCurrentWindow().setInnerWidth(width);
        return client.getPage(new File("src/main/assets/index.html").toURI().toURL());
    }

    /**
     * Returns the script's value converted by HtmlUnit, so strings arrive as String and booleans
     * as Boolean.
     */
    private static Object run(HtmlPage page, String script) {
        return page.executeJavaScript(script).getJavaScriptResult();
    }

    /**
     * Robolectric's main looper is paused, so posted work runs only when its clock is advanced;
     * 1.5 seconds covers any delay the activity puts before evaluating its search script.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void launchLoadsThePageWithJavaScriptAndDomStorage() {
        ShadowWebView web = start(null);
        WebView view = controller.get().findViewById(R.id.webview);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
    }

    @Test
    public void searchQueryOpensThePageSearchWithItsFirstFourWords() throws Exception {
        ShadowWebView web = start(HADITH);
        // The search script is sent only after the page reports it has finished, so the test fires
        // onPageFinished itself.
        web.getWebViewClient().onPageFinished(controller.get().findViewById(R.id.webview), web.getLastLoadedUrl());
        idle();
        String script = web.getLastEvaluatedJavascript();
        assertTrue(script, script.contains("handleGlobalSearch('" + FIRST_FOUR_WORDS + "')"));

        HtmlPage page = page(1200);
        run(page, script);
        assertTrue((Boolean) run(page, "app.els.globalModal.classList.contains('open')"));
        assertEquals(FIRST_FOUR_WORDS, run(page, "app.els.globalInput.value"));
        assertEquals(HADITH, run(page, "app.els.results.textContent"));

        // A new intent on the running activity must search again. Traced: the extra becomes it's a
        // \ test here; the expected call keeps four words, dropping here, escapes the quote as \'
        // and doubles the backslash, so the JavaScript string literal stays intact.
        controller.newIntent(new Intent().putExtra("SEARCH_QUERY", "it's a \\ test here"));
        idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("handleGlobalSearch('it\\'s a \\\\ test')"));
    }

    @Test
    public void emptySearchQueryEvaluatesNothing() {
        ShadowWebView web = start("");
        web.getWebViewClient().onPageFinished(controller.get().findViewById(R.id.webview), web.getLastLoadedUrl());
        idle();
        // An empty query must not evaluate any script, not even an empty search.
        assertNull(web.getLastEvaluatedJavascript());
    }

    @Test
    public void pageSearchIgnoresDiacriticsAndTapOnResultShowsIt() throws Exception {
        HtmlPage page = page(1200);
        // An empty search must clear the list rather than show every entry.
        run(page, "app.openGlobalSearch(); app.handleGlobalSearch('')");
        assertEquals(0, ((Number) run(page, "app.els.results.children.length")).intValue());
        run(page, "app.handleGlobalSearch('zzz')");
        assertEquals("لا نتائج", run(page, "app.els.results.textContent"));
        // The query carries diacritics yet must match two entries, so matching has to ignore them
        // on both sides.
        run(page, "app.handleGlobalSearch('صَدَقَة')");
        assertEquals(2, ((Number) run(page, "app.els.results.children.length")).intValue());
        // Clicking a result closes the search modal and shows that entry's text in the detail
        // panel.
        run(page, "app.els.results.children[1].click()");
        assertFalse((Boolean) run(page, "app.els.globalModal.classList.contains('open')"));
        assertEquals("\u0627\u0644\u0652\u0643\u064e\u0644\u0650\u0645\u064e\u0629\u064f \u0627\u0644\u0637\u0651\u064e\u064a\u0651\u0650\u0628\u064e\u0629\u064f \u0635\u064e\u062f\u064e\u0642\u064e\u0629\u064c", run(page, "document.getElementById('detailPanel').textContent"));
    }

    @Test
    public void backAsksThePageAndGoesBackOnlyWhenItCan() throws Exception {
        ShadowWebView web = start(null);
        controller.get().onBackPressed();
        // Captured once and reused below, both for the callbacks and in HtmlUnit.
        String script = web.getLastEvaluatedJavascript();

        // The callback gets JSON-encoded strings, hence the inner quotes. modal_closed means the
        // page handled back itself, so the activity neither goes back nor finishes.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"modal_closed\"");
        assertEquals(0, web.getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
        web.setCanGoBack(true);
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"can_go_back\"");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
        // can_go_back with no history left must finish the activity instead.
        web.setCanGoBack(false);
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"can_go_back\"");
        assertTrue(controller.get().isFinishing());

        // Narrow window. The same back script must close the open modal first, then the detail
        // panel, and only then report can_go_back, one layer for each call.
        HtmlPage page = page(400);
        run(page, "app.openGlobalSearch()");
        assertEquals("modal_closed", run(page, script));
        assertFalse((Boolean) run(page, "app.els.globalModal.classList.contains('open')"));
        run(page, "document.querySelector('#list li').click()");
        assertEquals("panel_closed", run(page, script));
        assertFalse((Boolean) run(page, "document.getElementById('detailPanel').classList.contains('active')"));
        assertEquals("can_go_back", run(page, script));
    }

    @Test
    public void downloadEnqueuesTheFileAndToastsOrToastsTheFailure() {
        ShadowWebView web = start(null);
        web.getDownloadListener().onDownloadStart("https://files.example/book.pdf", "agent",
                "attachment; filename=book.pdf", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) controller.get().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("book.pdf", shadowOf(shadowOf(manager).getRequest(0)).getTitle().toString());
        assertEquals("جاري تحميل الملف...", ShadowToast.getTextOfLatestToast());

        // A non-http scheme must not reach DownloadManager: the request count stays 1 and a
        // failure toast replaces the progress one.
        web.getDownloadListener().onDownloadStart("ftp://files.example/book.pdf", "agent", null, "application/pdf", 10);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("فشل بدء التحميل", ShadowToast.getTextOfLatestToast());
    }
}
