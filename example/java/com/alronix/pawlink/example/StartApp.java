/*
 * Runs the app's start under Robolectric in one test. It resolves the package's launcher activity
 * from an ACTION_MAIN/CATEGORY_LAUNCHER intent, builds that activity and sets it up, then advances
 * the main looper's clock so delayed posts run. It then takes the intent that activity started,
 * builds the activity it names and prints its visible text. The print helper walks the decor view
 * tree depth first and writes each non-empty TextView text on its own indented line.
 */
package com.alronix.pawlink.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start on its host here, Robolectric: launches the activity the manifest declares as
 * the launcher, lets the splash delay pass, opens the activity the splash started and prints that
 * screen. Run with: mvn -q test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity gives null when the package declares no launcher, and the next statement
        // then throws NullPointerException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Activity splash = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        // Runs main-looper tasks due within 3.5 seconds; getNextStartedActivity returns null if
        // nothing was started by then, and started.getComponent() then throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        Intent started = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        StringBuilder out = new StringBuilder("Screen: " + screen.getClass().getSimpleName() + "\n");
        print(screen.getWindow().getDecorView(), out);
        System.out.print(out);
    }

    /**
     * A hidden or gone view is skipped together with all its children, so text inside an invisible
     * group is never printed.
     */
    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
