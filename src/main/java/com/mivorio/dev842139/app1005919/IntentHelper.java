/*
 * Builds intents for three targets: a view intent for any url, an explicit intent for an app
 * screen named by a uri's host, and a send-to intent. Only the in-app route catches failures,
 * reporting them as false.
 */
package com.mivorio.dev842139.app1005919;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents that hand a link to another app or to a screen of this app.
 */
final class IntentHelper {
    private IntentHelper() {
    }

    /**
     * Opens the url in the app that views it.
     *
     * @throws ActivityNotFoundException when no app can
     */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity, such as a service, needs a
        // new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Starts the screen that {@code mivorio://Screen} names.
     *
     * @return whether the screen could be started
     */
    static boolean openAppUri(Activity activity, Uri uri) {
        try {
            Class<?> screen = Class.forName(activity.getPackageName() + "." + uri.getHost());
            // A class that exists but is not an Activity is refused rather than started.
            if (!Activity.class.isAssignableFrom(screen)) {
                return false;
            }
            activity.startActivity(new Intent(activity, screen));
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * @return the intent that sends a message to the address of an sms or smsto uri
     */
    static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
