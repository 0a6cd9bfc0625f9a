/*
 * Keeps a stack of Robolectric ActivityControllers that mirrors the screens the app has open and
 * drives them through their lifecycle. launch() builds the splash, next() follows the Intent the
 * top screen started last, and close() finishes the top screen and hands its result to the one
 * below. Declared as a JUnit @Rule, after() tears down whatever a test left open. The static
 * helpers advance the main looper, poll a condition while real time passes, click views, gather
 * visible texts and insert a camera row. The last element of the stack is always the screen in
 * front, and top(), next() and close() need a nonempty stack.
 */
package com.alronix.pawlink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirotro.util.DatabaseHelper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: a stack of the screens the app has opened, moved through their lifecycle as the
 * system would, and both clocks moved on (the looper's for stand-in replies, real time for the
 * screens' java.util.Timer ticks).
 */
public class Screens extends ExternalResource {
    /**
     * Index 0 is the oldest screen and the last element is the one in front; only push, next,
     * close and after change the list.
     */
    private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Launches SplashActivity and opens the screen it starts. */
    public Activity launch() {
        push(Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup());
        // 3500 ms of looper time is given for the splash to start its next screen; next() fails
        // its assertion if nothing was started by then.
        idle(3500);
        return next();
    }

    public Activity top() {
        // Throws IndexOutOfBoundsException when the stack is empty.
        return stack.get(stack.size() - 1).get();
    }

    public int size() {
        return stack.size();
    }

    /** Opens the activity that the top screen started last; the top one is paused, or dropped when it finished. */
    public Activity next() {
        Activity from = top();
        // Robolectric's getNextStartedActivity removes the Intent from the shadow's queue, so a
        // second next() needs a second start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started by " + from, intent != null);
        ActivityController<? extends Activity> current = stack.get(stack.size() - 1);
        // A screen that finished while starting the next one, as the splash does, leaves the
        // stack, so launch() ends with size() 1; a screen that stays open is paused for close() to
        // resume later.
        if (from.isFinishing()) {
            current.pause().stop().destroy();
            stack.remove(stack.size() - 1);
        } else {
            current.pause();
        }
        try {
            // Only an explicit Intent can be followed: the class is loaded from its component
            // name.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the new screen through create, start and resume until it is visible.
            push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return top();
    }

    /** Closes the top screen once it has finished, hands its result to the screen below and resumes that one. */
    public Activity close() {
        ActivityController<? extends Activity> current = stack.remove(stack.size() - 1);
        Activity done = current.get();
        // finish() is called only when the screen has not finished yet, so a screen that set its
        // own result before finishing keeps that result.
        if (!done.isFinishing()) {
            done.finish();
        }
        // The result code and result Intent are read from this shadow after the controller has
        // destroyed the screen.
        ShadowActivity shadow = shadowOf(done);
        current.pause().stop().destroy();
        if (stack.isEmpty()) {
            return null;
        }
        Activity below = top();
        // This call also removes the request from the queue. startActivityForResult records a
        // request code of 0 or more, while a plain start records -1, so only a real request
        // receives the result.
        ShadowActivity.IntentForResult request = shadowOf(below).getNextStartedActivityForResult();
        if (request != null && request.requestCode >= 0) {
            // receiveResult calls onActivityResult on the screen below with the closed screen's
            // code and Intent.
            shadowOf(below).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        stack.get(stack.size() - 1).resume();
        return below;
    }

    /** As a @Rule: closes the screens still open after each test, so their timers stop. */
    @Override
    protected void after() {
        // Screens close newest first, each finished before it is destroyed.
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> current = stack.remove(stack.size() - 1);
            current.get().finish();
            current.pause().stop().destroy();
        }
    }

    private void push(ActivityController<? extends Activity> controller) {
        stack.add(controller);
    }

    /** Moves the looper's clock on by ms. */
    public static void idle(long ms) {
        // idleFor runs every task due within ms and moves the clock on; idle(0) runs only the
        // tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs both clocks until the condition holds, failing after timeoutMs of real time. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        // The deadline is measured in real time, not in looper time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // Each round is at least 40 ms of real time, so a 15000 ms timeout allows at most
            // about 375 rounds, or about 37.5 s of looper time.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(100);
            try {
                // The sleep lets the screens' Timer threads run in real time between the looper
                // steps.
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("no view " + id, view != null);
        view.performClick();
        // idle(0) runs whatever the click posted to the main looper.
        idle(0);
    }

    /** The texts of the visible TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A GONE or INVISIBLE view hides its whole subtree, and none of its texts are collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped, so blank labels add nothing to the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public static String shown(Activity activity) {
        // The result is the texts joined with " | ", and SettingsActivityTest matches option lists
        // against it.
        return String.join(" | ", texts(activity.getWindow().getDecorView()));
    }

    /** Saves a camera in the app's database, as the wizard's finish does. */
    public static long saveCamera(String did, String password, String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put("cam_name", name);
        values.put("cam_did", did);
        values.put("cam_pwd", password);
        // Returns the id that DatabaseHelper.insert reports for the new row in TabCameras.
        return DatabaseHelper.insert(RuntimeEnvironment.getApplication(), "TabCameras", values);
    }
}
