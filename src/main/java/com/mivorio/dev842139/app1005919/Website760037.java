/*
 * Hosts a WebView screen that loads either a bundled asset page named by an intent extra or a
 * configured start URL, and routes tapped links by scheme to the WebView or to other apps. The
 * inner UrlClient records page loads in lastUrl and loading; these drive the refresh item's
 * progress indicator and the retry dialog shown on load errors. ChromeClient answers storage quota
 * and geolocation prompts, parking the WebView's geolocation callback in geoCallback and geoOrigin
 * until onRequestPermissionsResult can answer it. Lifecycle methods pause and resume the WebView
 * and cookie sync, and save the WebView history so onCreate can restore it.
 */
package com.mivorio.dev842139.app1005919;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Website760037 extends MivorioActivity {
    /**
     * A value of -1 means the ad state has not been fetched yet; onCreate asks AdStateHelper only
     * while it is still -1.
     */
    int adState = -1;
    private int stateIndex = -1;
    /**
     * Last non-blank URL whose load started; refresh reloads it, and the error dialog compares
     * failing URLs against it.
     */
    private String lastUrl;
    /**
     * resumed is true between onResume and onPause and gates the error dialog; loading is true
     * between onPageStarted and onPageFinished; zoomEnabled feeds all five zoom and viewport
     * settings in onCreate.
     */
    private boolean resumed, useExternalHandler = false, loading = false,
            geolocationEnabled = false, zoomEnabled = true;
    /**
     * Pending geolocation answer, kept together with geoOrigin while the location permission
     * request is in flight; onRequestPermissionsResult invokes it and clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    WebView webView;
    MenuItem refreshItem;

    /**
     * Both location permissions are requested together under request code 1, and the request
     * counts as granted only if every entry comes back granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website760037_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method or a
     * failing call is swallowed, and a null webView, as left after renderer loss, skips the call.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the loading indicator, and onPageFinished
     * collapses it. Before the menu exists refreshItem is null, so onCreateOptionsMenu catches up
     * from the loading flag.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Delegates to the shared static ParentChecker, passing this activity and the key "material".
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Clients and settings are installed before any loadUrl or restoreState, so the first load
     * already goes through UrlClient with JavaScript, storage and zoom settings in place.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (adState == -1) {
            adState = AdStateHelper.getAdState(this);
        }
        setToolbarTitle(R.string.Website760037_activity_title);
        // The CookieSyncManager instance is created here because onResume, onPause and
        // onPageFinished fetch it with getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name; for a package "a.b" it becomes
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // On API 21 and above, secure pages may load some insecure content in compatibility mode,
        // and third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads go to an app that can view the URL with its MIME type; if no such activity
        // exists, IntentHelper.openUrl gets the plain URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String page = "";

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra yields null, which is handled the same as an empty string below.
            page = intent.getStringExtra("com.mivorio.dev842139.app1005919.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("")) {
            page = "file:///android_asset/Website760037" + page;
            webView.loadUrl(page);
        } else {
            // Saved history is used only when no page extra was given, so an explicit page takes
            // priority over restored state.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website760037_webview_content));
            }
        }

        // Ads go into contentAdLayout here, and onDelayedAdLoad repeats the same call.
        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after a page load has begun; the loading flag lets the indicator
        // appear for a load already running.
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The back key first steps back through WebView history. Only when there is no back entry, or
     * webView is gone, does it fall through to default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // lastUrl is preferred over reload because after a failed load the WebView
                    // shows about:blank, which reload would simply reload; lastUrl still holds the
                    // page that failed.
                    if (lastUrl != null) {
                        webView.loadUrl(lastUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pauses the WebView, stops cookie syncing and clears resumed so no error dialog is raised
     * while the activity is in the background.
     */
    public void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the geolocation request from ChromeClient. Permission counts as granted
            // only when the results are non-empty and every entry is granted, so an empty array
            // from an interrupted request denies. The answer is not retained, and the pending pair
            // is cleared so the next prompt starts fresh. With nothing pending, the result goes to
            // super.
            case 1: {
                if (geoCallback != null && geoOrigin != null) {
                    boolean granted = false;
                    if (grantResults.length > 0) {
                        granted = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    geoCallback.invoke(geoOrigin, granted, false);
                    geoCallback = null;
                    geoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /**
     * Storing the back/forward list in the bundle lets onCreate call restoreState when it is
     * started without a page extra.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (webView != null) {
            webView.saveState(savedInstanceState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Passes WebView storage and geolocation requests to this activity.
     */
    final class ChromeClient extends WebChromeClient {
        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier,
                                            long currentQuota,
                                            long estimatedSize,
                                            long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size whatever the current quota is; an estimate of 5 MB
            // yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Denies at once when geolocation is off. When both permissions are already held it grants
         * at once. Otherwise it stores the callback and origin and requests the permissions,
         * either directly or after a rationale dialog. Every answer passes retain as false, so the
         * WebView asks again on later requests.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website760037.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website760037.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    // The rationale dialog is shown only when the system reports that an
                    // explanation is due for either permission; otherwise the request goes
                    // straight out.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website760037.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website760037.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website760037.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        // OK re-issues the request under code 1, whose result arrives in
                        // onRequestPermissionsResult; Cancel and dismissing the dialog deny right
                        // away through the stored callback.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website760037.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website760037.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    final class UrlClient extends WebViewClient {
        /**
         * Last URL this client let the WebView load or handed to another app; an about:blank
         * navigation replays it.
         */
        String currentUrl = "";

        /**
         * Displays a dialog box informing the user that the web page could not be loaded.
         */
        private void showNoConnectionDialog(final WebView view, String failingUrl) {
            // Reacts only when the failing URL is the tracked page load, so errors for other URLs
            // leave the page alone. The page is replaced by about:blank, whose onPageFinished
            // clears history, and the dialog appears only while resumed and not finishing, so none
            // is attached to an activity that is in the background or closing.
            if (lastUrl != null && lastUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website760037.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (lastUrl != null) {
                                        // Retry works because lastUrl still holds the failed page;
                                        // the about:blank load is never stored in it.
                                        view.loadUrl(lastUrl);
                                    }
                                }
                            });
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        }

        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Ends the loading state, hides the indicator and flushes cookies. On about:blank the
         * history is cleared so the back key cannot step onto the blank placeholder or the page
         * behind it.
         */
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so lastUrl keeps the real page for refresh and retry.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        public void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl) {
            // Both error callbacks funnel into the same dialog logic, which keys on the failing
            // URL.
            showNoConnectionDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showNoConnectionDialog(view, request.getUrl().toString());
        }

        /**
         * Once its renderer is gone the WebView cannot be used, so it is destroyed and the field
         * is nulled; returning true reports the loss as handled. Code that uses webView later
         * checks it for null first.
         */
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A non-empty URL goes to handleUrl; a null or empty one is recorded in currentUrl and
            // the navigation is blocked.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            currentUrl = url;
            return true;
        }

        /**
         * Returns true when the link is consumed, either opened elsewhere or dropped, and false to
         * let the WebView load it. Checks run in order: app URIs, tel, sms/smsto, mailto, geo,
         * market, vnd.youtube, external-handler mode, then in-WebView loading. Most branches
         * record the target in currentUrl so about:blank can replay it.
         */
        private boolean handleUrl(WebView view, Uri target) {
            String scheme = target.getScheme();
            String url = target.toString();
            if (UriUtils.isAppUri(target)) {
                // An app URI that cannot be opened shows a toast with its display text but is
                // still consumed.
                if (!IntentHelper.openAppUri(Website760037.this, target)) {
                    String message = getString(R.string.failed_to_open_url, UriUtils.getDisplayText(target));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                currentUrl = target.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                startIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getTelUri(target), 5432), R.string.dialer_not_available);
                return true;
            } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // SMS links are handed to an external app unless the external handler is enabled
                launchExternalIntent(IntentFactory.buildUri(target, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(target, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(target, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(target, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(target, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (useExternalHandler) {
                String newUrl = null;
                Uri uri = null;
                try {
                    if (UriUtils.isInternalUri(target)) {
                        currentUrl = url;
                        return false;
                    }
                    uri = IntentFactory.resolveUri(target);
                    newUrl = uri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = newUrl;
                    return true;
                } catch (Exception ex) {
                    if (UriUtils.isInternalUri(target)) {
                        String display = UriUtils.getDisplayText(target);
                        display = UriUtils.formatDisplayText(display);
                        String message = getString(R.string.failed_to_open_url, display);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    } else if (uri != null) {
                        String message = getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        currentUrl = newUrl;
                        return true;
                    } else {
                        String message = getString(R.string.failed_to_open_url, UriUtils.getDisplayText(target));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = url;
                    return true;
                }
            } else {
                // The asset webkit directory loads in the WebView without updating currentUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else {
                    if ("about:blank".equalsIgnoreCase(url)) {
                        // Return to the last URL that was effectively loaded.
                        Uri uri = Uri.parse(currentUrl);
                        if (uri != null) {
                            scheme = uri.getScheme();
                        }
                        boolean launchCalled = "mivorio".equals(scheme) ||
                                "tel".equals(scheme) ||
                                "mailto".equals(scheme) ||
                                "geo".equals(scheme) ||
                                "market".equals(scheme) ||
                                "vnd.youtube".equals(scheme) ||
                                "sms".equals(scheme) ||
                                "smsto".equals(scheme);
                        if (launchCalled) {
                            handleUrl(view, uri);
                        } else {
                            // Non-handed-off targets are reloaded in the WebView, and the
                            // about:blank navigation itself is blocked.
                            view.loadUrl(currentUrl);
                        }
                        return true;
                    } else {
                        // Ordinary URLs load in the WebView and become the replay target.
                        currentUrl = url;
                        return false;
                    }
                }
            }
        }

        /**
         * currentUrl is set before the launch so an about:blank replay knows the target even if
         * the launch fails; any failure to build or start the intent shows a toast and returns
         * false.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            currentUrl = uri.toString();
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
         * Records currentUrl first, then starts an activity for the action and URI. Any failure
         * shows the given message, and a resource id of 0 suppresses the toast.
         */
        private boolean startIntent(String action, Uri uri, int failedMessageResId) {
            currentUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (failedMessageResId != 0) {
                    Toast.makeText(getApplicationContext(), failedMessageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
    }
}
