/*
 * Drives the Website760037 screen under Robolectric. Each test builds a fresh activity through
 * start() and then calls the screen's UrlClient and ChromeClient directly. It reads the effects
 * from the ShadowWebView, the queue of started intents, and shadow toasts and dialogs. Private
 * state such as geolocationEnabled is set through ReflectionHelpers.
 */
package com.mivorio.dev842139.app1005919;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import hotchemi.android.rate.AppRate;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Website760037Test {
    /**
     * The asset page loaded when the intent names no page. A page extra is resolved against the
     * same folder: "/index.html#top" gives this URL plus "#top".
     */
    private static final String BUNDLED = "file:///android_asset/Website760037/index.html";

    private Website760037 start(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the first page load has
        // already been requested when this returns.
        return Robolectric.buildActivity(Website760037.class, intent).setup().get();
    }

    @After
    public void forgetTheRateLibrary() {
        // The rate library keeps one instance per process; each test's application needs its own.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
    }

    private static ShadowWebView web(Website760037 activity) {
        return shadowOf(activity.webView);
    }

    private static Website760037.UrlClient client(Website760037 activity) {
        // The cast fails unless the screen installed its own UrlClient on the web view.
        return (Website760037.UrlClient) web(activity).getWebViewClient();
    }

    private static Intent nextStarted(Website760037 activity) {
        // Robolectric removes the intent it returns, so each call yields the next one, and null
        // once none are left; tests call it to drain the queue as well as to inspect it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensTheBundledPageTheNamedPageOrTheSavedHistory() {
        Website760037 activity = start(null);
        assertEquals(BUNDLED, web(activity).getLastLoadedUrl());
        assertEquals("Website", activity.getSupportActionBar().getTitle());

        Intent page = new Intent().putExtra("com.mivorio.dev842139.app1005919.NAVIGATION_PAGE", "/index.html#top");
        assertEquals(BUNDLED + "#top", web(start(page)).getLastLoadedUrl());

        Bundle saved = new Bundle();
        ActivityController<Website760037> controller = Robolectric.buildActivity(Website760037.class).setup();
        controller.saveInstanceState(saved);
        // A screen given a saved bundle is expected to make no loadUrl call, which
        // getLastLoadedUrl shows as null.
        Website760037 restored = Robolectric.buildActivity(Website760037.class).setup(saved).get();
        assertNull(web(restored).getLastLoadedUrl());
    }

    @Test
    public void handsEachSchemeToItsAppAndToastsWhenThereIsNone() {
        Website760037 activity = start(null);
        WebView view = activity.webView;
        Website760037.UrlClient client = client(activity);
        // Columns are the link, the action the launched intent must have, and the toast expected
        // when no app can take it; sms and smsto both map to SENDTO.
        String[][] cases = {
                {"tel:5551234", Intent.ACTION_DIAL, "No dialer is available"},
                {"sms:5551234", Intent.ACTION_SENDTO, "No app found to open the link"},
                {"smsto:5551234", Intent.ACTION_SENDTO, "No app found to open the link"},
                {"mailto:a@example.com", Intent.ACTION_VIEW, "No email client is configured"},
                {"geo:0,0?q=London", Intent.ACTION_VIEW, "No app found to open the map location"},
                {"market://details?id=x", Intent.ACTION_VIEW, "No app found to open the store link"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "No app found to open the link"},
        };
        for (String[] c : cases) {
            // With checking off, Robolectric records a started intent even when nothing resolves
            // it.
            shadowOf(activity.getApplication()).checkActivities(false);
            assertTrue(client.shouldOverrideUrlLoading(view, c[0]));
            Intent started = nextStarted(activity);
            assertEquals(c[0], c[1], started.getAction());
            assertEquals(c[0], started.getData().toString());

            // With checking on, startActivity throws ActivityNotFoundException for these intents,
            // so the client must catch it, still return true and show the toast.
            shadowOf(activity.getApplication()).checkActivities(true);
            // Clears earlier toasts, so a missing toast cannot pass on the previous case's text.
            ShadowToast.reset();
            assertTrue(client.shouldOverrideUrlLoading(view, c[0]));
            assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
        }
        shadowOf(activity.getApplication()).checkActivities(false);
        // Plain http stays in the web view: the call returns false and starts no intent.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://localhost/page.html"));
        assertNull(nextStarted(activity));
    }

    @Test
    public void appLinksOpenTheirScreenOrToast() {
        Website760037 activity = start(null);
        Website760037.UrlClient client = client(activity);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mivorio://Website760037"));
        assertEquals(Website760037.class.getName(), nextStarted(activity).getComponent().getClassName());

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mivorio://Nowhere"));
        assertNull(nextStarted(activity));
        assertEquals("Failed to open Nowhere", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankPageReturnsToTheLastUrlOrLaunchesItsAppAgain() {
        Website760037 activity = start(null);
        Website760037.UrlClient client = client(activity);
        // The return value is unused; the call only makes a.html the URL that about:blank returns
        // to.
        client.shouldOverrideUrlLoading(activity.webView, "http://localhost/a.html");
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "about:blank"));
        assertEquals("http://localhost/a.html", web(activity).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(activity.webView, "tel:5551234");
        // Drains the first dial intent, so the next check sees the one started for about:blank;
        // this shows the remembered URL includes links handed to other apps.
        nextStarted(activity);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "about:blank"));
        assertEquals(Intent.ACTION_DIAL, nextStarted(activity).getAction());
    }

    @Test
    public void refreshShowsProgressAndReloadsTheLastUrlAndBackWalksTheHistoryOrLeaves() {
        Website760037 activity = start(null);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item's action view is expanded while a page loads and collapsed when it
        // finishes.
        client(activity).onPageStarted(activity.webView, "http://localhost/a.html", null);
        assertTrue(refresh.isActionViewExpanded());
        client(activity).onPageFinished(activity.webView, "http://localhost/a.html");
        assertFalse(refresh.isActionViewExpanded());

        // Loads something else first, so the next check proves that refresh reloads the URL
        // remembered from the page events, not whatever the view showed last.
        activity.webView.loadUrl("about:blank");
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals("http://localhost/a.html", web(activity).getLastLoadedUrl());

        // With history available, back is consumed and goBack is called exactly once.
        web(activity).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web(activity).getGoBackInvocations());

        // Once the renderer is gone, back is the screen's own.
        client(activity).onRenderProcessGone(activity.webView, null);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void failingPageShowsTheNoConnectionDialogWhoseRetryReloadsIt() {
        Website760037 activity = start(null);
        Website760037.UrlClient client = client(activity);
        client.onPageStarted(activity.webView, "http://localhost/a.html", null);
        // An error for a resource other than the page that started shows no dialog.
        client.onReceivedError(activity.webView, -2, "unreachable", "http://localhost/style.css");
        assertNull(ShadowDialog.getLatestDialog());

        // An error for the started page itself replaces it with about:blank and shows the
        // no-connection dialog.
        client.onReceivedError(activity.webView, -2, "unreachable", "http://localhost/a.html");
        assertEquals("about:blank", web(activity).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so anything the click posted runs before the check; retry loads
        // the failed page again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost/a.html", web(activity).getLastLoadedUrl());
    }

    /**
     * Records each answer the chrome client gives to a geolocation prompt; every answer must ask
     * not to be retained.
     */
    private static final class Answers implements GeolocationPermissions.Callback {
        final List<Boolean> allowed = new ArrayList<>();

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            assertFalse(retain);
            allowed.add(allow);
        }
    }

    @Test
    public void geolocationPromptIsAnsweredOnceFromTheLocationPermissions() {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        Website760037 activity = start(null);
        Website760037.ChromeClient chrome = (Website760037.ChromeClient) web(activity).getWebChromeClient();

        Answers disabled = new Answers();
        // Geolocation is off by default, so the prompt is denied at once without asking for
        // permissions.
        chrome.onGeolocationPermissionsShowPrompt("http://localhost", disabled);
        assertEquals("[false]", disabled.allowed.toString());

        // The cases are both location permissions granted, coarse denied, and an empty result as
        // for a dismissed request; only the first allows.
        int[][] results = {{granted, granted}, {granted, denied}, {}};
        String[] expected = {"[true]", "[false]", "[false]"};
        for (int i = 0; i < results.length; i++) {
            // A new screen each time: Android answers a second request at once while one is open.
            activity = start(null);
            chrome = (Website760037.ChromeClient) web(activity).getWebChromeClient();
            ReflectionHelpers.setField(activity, "geolocationEnabled", true);
            Answers answers = new Answers();
            chrome.onGeolocationPermissionsShowPrompt("http://localhost", answers);
            assertTrue(answers.allowed.isEmpty());
            // Request code 1 is expected; the second delivery must not answer again, so only one
            // answer may be recorded.
            activity.onRequestPermissionsResult(1, location, results[i]);
            activity.onRequestPermissionsResult(1, location, results[i]);
            assertEquals(expected[i], answers.allowed.toString());
        }

        // chrome still belongs to the last screen of the loop, where geolocation was switched on;
        // with the permissions already granted, the prompt is allowed at once.
        shadowOf(activity.getApplication()).grantPermissions(location);
        Answers allowed = new Answers();
        chrome.onGeolocationPermissionsShowPrompt("http://localhost", allowed);
        assertEquals("[true]", allowed.allowed.toString());
    }

    @Test
    public void downloadIsHandedToAnotherAppByUrlAndType() {
        Website760037 activity = start(null);
        // User agent, content disposition and length play no part: the intent carries only the URL
        // as data and the MIME type.
        web(activity).getDownloadListener().onDownloadStart("http://localhost/song.mp3", "agent", "", "audio/mpeg", 10);
        Intent started = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://localhost/song.mp3"), started.getData());
        assertEquals("audio/mpeg", started.getType());
    }

    @Test
    public void upGoesToTheParentScreen() {
        Website760037 activity = start(null);
        // Up arrives as android.R.id.home; it opens Audio565671 and finishes this screen.
        assertTrue(activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home)));
        assertEquals(Audio565671.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratePromptFollowsTheApplicationsSettings() {
        // Robolectric has already run the application's onCreate for this test; clearing the
        // singleton and running onCreate again configures the rate library afresh on this
        // application.
        forgetTheRateLibrary();
        ((MivorioApplication) RuntimeEnvironment.getApplication()).onCreate();
        start(null);
        // Right after the application is set up, the first screen shows no prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000).apply();
        start(null);
        Dialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        // The prompt is a framework AlertDialog whose message must be the app's rate_popup_text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rate_popup_text),
                shadowOf((android.app.AlertDialog) prompt).getMessage().toString());
    }
}
