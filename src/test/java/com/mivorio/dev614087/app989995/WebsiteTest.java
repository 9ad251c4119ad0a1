/*
 * Opens Website747455 the way a user does: click the first row of Activity000's list, then start
 * the screen with the intent that click produced. Each test then drives the screen's
 * WebViewClient, options menu, key handling or download listener directly. Results are read from
 * Robolectric shadows: the last loaded url, the next started intent, the latest toast or dialog.
 * openFromLauncher runs before every test, so screen, webView and client are always set.
 */
package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The web screen, opened from the launcher as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * The page loaded when the screen is opened with no page extra.
     */
    private static final String START = "file:///android_asset/Website747455/index.html";
    private Website747455 screen;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openFromLauncher() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = findList(home.getWindow().getDecorView());
        // The first row must lead to the web screen, as asserted right after.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Website747455.class.getName(), opened.getComponent().getClassName());
        screen = Robolectric.buildActivity(Website747455.class, opened).setup().get();
        webView = screen.webView;
        // The client the screen installed, so its callbacks can be called as the WebView would.
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Depth-first search that returns the first ListView found in the view tree, or null when
     * there is none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Asserts that the screen takes the url over instead of loading it, then returns the intent it
     * started, or null if none was started.
     */
    private Intent follow(String url) {
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void opensStartPageAndNamedAssetPage() {
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website747455.class)
                .putExtra("com.mivorio.dev614087.app989995.NAVIGATION_PAGE", "/about.html");
        Website747455 page = Robolectric.buildActivity(Website747455.class, intent).setup().get();
        assertEquals("file:///android_asset/Website747455/about.html", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsCurrentPage() {
        // onPageStarted records the current url; the later about:blank load shows that refresh
        // reloads this recorded url, not the last one loaded.
        client.onPageStarted(webView, "http://127.0.0.1/page", null);
        webView.loadUrl("about:blank");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals("http://127.0.0.1/page", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksHistory() {
        ShadowWebView shadow = shadowOf(webView);
        // With history available, Back must call goBack exactly once.
        shadow.setCanGoBack(true);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());

        // After the render process is gone, its view is dropped: the activity takes Back itself.
        assertTrue(client.onRenderProcessGone(webView, null));
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The count stays at 1: once the view is gone, Back no longer walks its history.
        assertEquals(1, shadow.getGoBackInvocations());
    }

    @Test
    public void schemeLinksGoToOtherApps() {
        Intent dial = follow("tel:+1 (555) 010-0200");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Spaces, parentheses and dashes are removed while the plus stays, so "+1 (555) 010-0200"
        // becomes "+15550100200".
        assertEquals("tel:+15550100200", dial.getData().toString());
        Intent mail = follow("mailto:info@example.com");
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getData().toString());
        Intent sms = follow("sms:5550100");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:5550100", sms.getData().toString());
        // Map, store and video scheme links are passed on with their url unchanged as the intent's
        // data.
        assertEquals("geo:0,0?q=park", follow("geo:0,0?q=park").getData().toString());
        assertEquals("market://details?id=x", follow("market://details?id=x").getData().toString());
        assertEquals("vnd.youtube:abc", follow("vnd.youtube:abc").getData().toString());
    }

    @Test
    public void linkNoAppTakesShowsToast() {
        // With activity checking on, starting an intent that no app resolves fails, which is what
        // leads to the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=park"));
        assertEquals(screen.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinkOpensScreen() {
        Intent opened = follow("mivorio://Activity000");
        assertEquals(Activity000.class.getName(), opened.getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchScreen"));
        assertEquals(screen.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webLinkStaysInView() {
        // An http(s) link returns false, so the WebView loads it itself and no app is started.
        assertEquals(false, client.shouldOverrideUrlLoading(webView, "https://127.0.0.1/next"));
    }

    @Test
    public void downloadGoesToViewingApp() {
        // Arguments are url, user agent, an empty content disposition, the mime type and a length
        // of 10; the started intent carries the url and the mime type.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1/a.pdf", "agent", "", "application/pdf", 10);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/a.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void failedMainPageOffersRetry() {
        client.onPageStarted(webView, "http://127.0.0.1/main", null);
        // The error is for the url that is loading, -2, so the main page is replaced by
        // about:blank and a retry dialog is shown.
        client.onReceivedError(webView, -2, "offline", "http://127.0.0.1/main");
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reload after the click is only seen once the main looper has run.
        ShadowLooper.idleMainLooper();
        assertEquals("http://127.0.0.1/main", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void upGoesToLauncher() {
        // Up starts the launcher explicitly and finishes this screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
