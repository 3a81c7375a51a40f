/*
 * Test that starts one launcher activity of the app under Robolectric and lets it settle. It then
 * prints the action bar title, the options menu items and every visible text, and saves a PNG of
 * the whole window. The screen is found by matching this package's launcher activities against the
 * screen property, so only activities with a launcher intent filter can be chosen. Native graphics
 * mode is what makes the drawn bitmap hold real pixels.
 */
package com.mivorio.dev842139.app1005919;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's start in Robolectric, its host here: starts the launcher screen that -Dscreen names,
 * prints what it shows and writes it to target/screens/&lt;screen&gt;.png.
 * Run with {@code mvn -q test -Dtest=AppLauncher -Dscreen=Audio565671}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        String screen = System.getProperty("screen", "Audio565671");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> screenClass = null;
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // Matching on "." plus the simple name avoids a class whose name only ends in the same
            // letters; if several activities match, the last one wins.
            if (info.activityInfo.name.endsWith("." + screen)) {
                screenClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            }
        }
        if (screenClass == null) {
            throw new IllegalArgumentException("No launcher screen " + screen);
        }
        // Registered before the activity is built, because setup() already runs onCreate through
        // onResume.
        TestSupport.bindable(AudioService.class);
        // The launch intent gets an explicit class, so the activity sees the same action and
        // category it would get from the launcher.
        Activity activity = Robolectric.buildActivity(screenClass, launcher.setClass(RuntimeEnvironment.getApplication(), screenClass)).setup().get();
        // Android runs the services that the screen starts.
        TestSupport.runStartedServices();
        // Idling the main looper runs the work posted during start-up and by the services, so what
        // is printed and drawn reflects it.
        shadowOf(Looper.getMainLooper()).idle();

        // The cast requires the screen to be an AppCompatActivity.
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The null check in the loop condition covers a screen that has no options menu.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        writePng(decor, new File("target/screens/" + screen + ".png"));
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writePng(View view, File file) throws IOException {
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file);
    }
}
