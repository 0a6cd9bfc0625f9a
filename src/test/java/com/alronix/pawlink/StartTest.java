/*
 * Launches the app through Screens on an empty or a seeded database and checks which screen the
 * splash opens. The third test backs out of the splash and checks that no screen is started at
 * all.
 */
package com.alronix.pawlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Start (J2): the splash opens the wizard on a fresh install, else the live view of camera 0. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void freshInstallOpensTheWizardsFirstQuestion() {
        Activity top = screens.launch();
        assertTrue(top instanceof WizardActivity);
        // Only one screen is on the stack because the splash finished itself.
        assertEquals(1, screens.size());
        assertTrue(Screens.shown(top), Screens.shown(top).contains(top.getString(R.string.ifnetworkready)));
    }

    @Test
    public void savedCameraOpensItsLiveView() throws Exception {
        Screens.saveCamera("PAWL-000001-ABCDE", "123456", "Rex");
        Activity top = screens.launch();
        assertTrue(top instanceof LiveActivity);
        assertEquals(1, screens.size());
        // focused is the index of the camera in the app's list, here the only saved camera.
        assertEquals(0, top.getIntent().getIntExtra("focused", -1));
        // The camera's saved name appears among the texts under the title bar.
        assertTrue(Screens.shown(top), Screens.texts(top.findViewById(R.id.top_title)).contains("Rex"));
    }

    @Test
    public void backDuringTheSplashOpensNothing() {
        ActivityController<SplashActivity> splash =
                Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Back is pressed before the splash's delay has passed.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // The test gives the same 3500 ms of looper time that launch() gives, yet nothing is
        // started.
        Screens.idle(3500);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
