/*
 * Hosts one WebView that shows a bundled asset page named by an intent extra, a restored saved
 * state, or a configured start URL, and keeps it working through the activity lifecycle. WebClient
 * decides for each navigation whether the WebView loads it or another app opens it. It records
 * each handled URL in lastUrl, so a later about:blank navigation can replay it. onPageStarted and
 * onPageFinished keep currentUrl, pageLoading and the refresh menu item in step. A load error on
 * currentUrl blanks the page and offers a retry dialog. ChromeClient answers geolocation prompts
 * and stores the WebView callback in geoCallback and geoOrigin until onRequestPermissionsResult,
 * with request code 1, settles it.
 */
package com.mivorio.dev614087.app989995;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Activity screen built around a WebView, with a toolbar and a banner ad below the content.
 */
public class Website747455 extends MivorioActivity {
    /**
     * The app name's resource id; -1 means not yet resolved. onCreate resolves it only while it is
     * still -1, so a preset id is kept.
     */
    int appNameResId = -1;

    @Override
    protected void setContentView() {
        // The layout must contain the views webView1 and contentAdLayout, because onCreate looks
        // both up by id and uses them without null checks.
        setContentView(R.layout.webview_main);
    }

    /**
     * Only while this is false do sms and smsto links go to startExternalIntent. While it is true,
     * overrideUrl lets web URLs load and sends other non-special schemes to IntentHelper.openUrl.
     */
    private boolean externalLinks = false;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;
    WebView webView;
    /**
     * Set by onPageStarted and cleared by onPageFinished. If the menu is created during a load,
     * onCreateOptionsMenu reads this flag to expand the refresh item late.
     */
    private boolean pageLoading = false;
    /**
     * Read in onCreate to switch on WebView geolocation, and in ChromeClient. While it is false,
     * every geolocation prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport, all set in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Last URL started that was not about:blank. Refresh and the error dialog's Retry load it
     * again.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause, so showErrorPage opens its dialog only while the activity
     * is in the foreground.
     */
    private boolean resumed;

    /**
     * Pending geolocation answer from the WebView. It is kept here while the system permission
     * request is open and cleared once it is invoked.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    /**
     * Origin that goes with geoCallback. It is passed back unchanged when the callback is invoked.
     */
    private String geoOrigin = null;

    /**
     * Both location permissions are requested together, so one granted result is not enough to
     * allow geolocation.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website747455_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker and passes this activity with a fixed key string.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (appNameResId == -1) {
            appNameResId = AppStrings.getAppNameResId(this);
        }
        setToolbarTitle(R.string.Website747455_activity_title);

        // CookieSyncManager.getInstance throws unless createInstance ran first. onResume, onPause
        // and onPageFinished all call getInstance, so this line must stay ahead of them.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        // The chrome client handles geolocation prompts and storage quota; the web client below
        // handles navigation and errors.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the path from the package name, for example /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie setting exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugin state is set only on API levels above ECLAIR_MR1.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom support and wide viewport follow the zoom setting
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom still works when zoomEnabled is true, but the on-screen zoom buttons stay
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are passed to another app as ACTION_VIEW with the server's MIME type. If no
        // activity accepts that intent, IntentHelper.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        // Starts empty, so a missing intent leaves it at the empty value. A present intent without
        // the extra yields null, which the check below also treats as absent.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev614087.app989995.NAVIGATION_PAGE");
        }
        if ((navigationPage == null) || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website747455_webview_content));
            }
        } else {
            String page = "file:///android_asset/Website747455" + navigationPage;
            webView.loadUrl(page);
        }

        // onDelayedAdLoad repeats this same call.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.BANNER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Stored so refreshMenuIcon and onPageFinished can expand and collapse this item later.
        refreshItem = menu.findItem(R.id.refresh);

        // Catches up on a load that started before the menu existed, since onPageStarted's
        // refreshMenuIcon call did nothing while refreshItem was null.
        if (pageLoading) {
            refreshMenuIcon();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    // currentUrl is preferred over reload because an error leaves about:blank
                    // loaded. A reload would only reload the blank page, while currentUrl still
                    // holds the page that failed.
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView, and pauses it in onPause. Cookie syncing and the resumed flag
        // follow the same lifecycle.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /**
     * Finds a public no-argument WebView method by name through reflection and calls it. A missing
     * method or a failing call is swallowed, so nothing happens. A null webView, left after the
     * render process is gone, is skipped.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            Method m = null;
            try {
                m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (IllegalAccessException e1) {
                // ignore
            } catch (InvocationTargetException e2) {
                // ignore
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // stopSync matches the startSync in onResume.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the same banner into the same container as onCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.BANNER);
    }

    /**
     * Returning true consumes the key, so the activity is not closed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Back walks the web history first. Without history or a view, the activity handles it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, e);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // The WebView's own history and state are what onCreate restores when it gets a
            // non-null saved bundle.
            webView.saveState(outState);
        }
        // The super call is intentionally skipped
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it.
     */
    protected final void refreshMenuIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one ChromeClient uses. Results are handled here only while a
        // geolocation answer is pending; all others go to the superclass.
        if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
            boolean granted = true;
            // Every result must be granted. For example, {GRANTED, DENIED} gives false, and an
            // empty array, as from an interrupted request, also gives false.
            if (grantResults.length > 0) {
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }
            // The final false asks the WebView not to remember the decision, so the next request
            // from this origin prompts again.
            geoCallback.invoke(geoOrigin, granted, false);
            // Clearing both fields means a later result with code 1 falls through to the
            // superclass.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Routes each navigation through overrideUrl and ties page start, finish and errors to the
     * activity's fields.
     */
    final class WebClient extends WebViewClient {
        /**
         * Starts empty. Most paths through overrideUrl and shouldOverrideUrlLoading record the URL
         * they handled here; the about:blank branch then replays it.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL equals currentUrl, so failed subresources with other URLs
         * are ignored. The about:blank load is never stored in currentUrl, so Retry reloads the
         * page that failed.
         */
        private void showErrorPage(final WebView view, String url) {
            if ((currentUrl != null) && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website747455.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * lastUrl is set before the attempt, so it is recorded whether or not an app opens the
         * URI. Any exception becomes a toast and a false result, which the caller ignores.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A toastMessage of 0 means the failure is silent. As in startExternalIntent, lastUrl is
         * recorded first.
         */
        private boolean startIntentOrToast(String action, Uri uri, int toastMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (toastMessage != 0) {
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the URL was handled here and the WebView must not load it, and false
         * to let the WebView load it. Order matters: app links are tested first, then the special
         * schemes, then the externalLinks rule, and last the asset and about:blank cases.
         */
        private boolean overrideUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();

            String specialUrl = uri.toString();
            // App links are always handled here, even if opening fails, so the WebView never tries
            // to load them.
            if (UriUtil.isAppLink(uri)) {
                if (!IntentHelper.handleUri(Website747455.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtil.displayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                startIntentOrToast(Intent.ACTION_DIAL, UriFactory.rebuild(UriUtil.normalizeTel(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startExternalIntent(UriFactory.rebuild(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, UriFactory.rebuild(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, UriFactory.rebuild(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, UriFactory.rebuild(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, UriFactory.rebuild(uri, 5383),  R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinks) {
                String specialUrlFixed = null;
                Uri uriFixed = null;
                try {
                    if (UriUtil.isWebUrl(uri)) {
                        // Allow these to reach web view.
                        lastUrl = specialUrl;
                        return false;
                    } else {
                        uriFixed = UriFactory.fix(uri);
                        specialUrlFixed = uriFixed.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), specialUrlFixed);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = specialUrlFixed;
                        return true;
                    }
                } catch (Exception ex) {
                    if (UriUtil.isWebUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtil.formatForDisplay(UriUtil.displayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (uriFixed != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtil.displayString(uriFixed)), Toast.LENGTH_SHORT).show();
                        lastUrl = specialUrlFixed;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtil.displayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = specialUrl;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(specialUrl)) {
                // Allow this through
                return false;
            } else if ("about:blank".equalsIgnoreCase(specialUrl)) {
                // A navigation to about:blank reloads lastUrl instead. For example, if lastUrl is
                // "tel:123", overrideUrl dispatches it to the dialer again, and an https lastUrl
                // is loaded in the view.
                Uri lastUrlUri = Uri.parse(lastUrl);
                if (lastUrlUri != null) {
                    String lastUrlScheme = lastUrlUri.getScheme();
                    // These are exactly the schemes that overrideUrl hands to other apps, so they
                    // must go back through it instead of being loaded in the WebView.
                    boolean isValidScheme = UriUtil.APP_SCHEME.equals(lastUrlScheme) ||
                            "tel".equals(lastUrlScheme) ||
                            "mailto".equals(lastUrlScheme) ||
                            "geo".equals(lastUrlScheme) ||
                            "market".equals(lastUrlScheme) ||
                            "vnd.youtube".equals(lastUrlScheme) ||
                            "sms".equals(lastUrlScheme) ||
                            "smsto".equals(lastUrlScheme);
                    if (isValidScheme) {
                        overrideUrl(view, lastUrlUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Allow normal 'http', 'https' etc
                lastUrl = specialUrl;
                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and recorded as it is, which skips Uri.parse.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return overrideUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer platforms pass a request; it is handled by the same overrideUrl path as the
            // string variant.
            Uri uri = request.getUrl();
            return overrideUrl(view, uri);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older error callback reports only the failing URL. It goes through the same
            // currentUrl check as the newer callback.
            showErrorPage(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String url = request.getUrl().toString();
            showErrorPage(view, url);
        }

        /**
         * Destroys the dead view and drops the reference; the null checks elsewhere rely on that.
         * Returning true tells the WebView the app handled the loss, so the app process is not
         * killed.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped, so after an error currentUrl still points at the page that
            // failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            refreshMenuIcon();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Saves cookies after each finished page as well as on the start and stop of syncing.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history here leaves canGoBack false, so Back closes the activity
                // instead of returning to the blank page.
                view.clearHistory();
            }
        }
    }

    /**
     * Handles geolocation permission prompts and database storage quota for the WebView.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both the fine and the coarse permission must be granted.
                if ((ContextCompat.checkSelfPermission(Website747455.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(Website747455.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // Granted, so just return yes
                    callback.invoke(origin, true, false);
                } else {
                    // Not granted, so show prompt
                    geoCallback = callback;
                    // With the callback and origin stored, onRequestPermissionsResult can answer
                    // the WebView after the system dialog closes.
                    geoOrigin = origin;

                    // An explanation dialog comes first only when the platform advises a rationale
                    // for either permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website747455.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website747455.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Should show a dialog
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The system request uses code 1, which
                                    // onRequestPermissionsResult matches.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Ok - show system prompt for this permission
                                        ActivityCompat.requestPermissions(Website747455.this,
                                                locationPermissions,
                                                1);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel - No
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Closing the dialog without a button is treated like No.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website747455.this);
                        builder.setMessage(message)
                            .setPositiveButton(android.R.string.yes, yesNoListener)
                            .setNegativeButton(android.R.string.no, yesNoListener)
                            .setOnCancelListener(cancelListener);
                        builder.create().show();
                    } else {
                        // Go directly to permission prompt
                        ActivityCompat.requestPermissions(Website747455.this,
                                locationPermissions,
                                1);
                    }
                }
            } else {
                // Location is disabled in this activity, so the prompt is refused without asking.
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, for example 10 MB for an estimate of 5 MB.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }
    }
}
