/*
 * Checks that the splash counts only time it is visible. The clock starts at the first drawn frame
 * and stops while the activity is in the background. After five counted seconds the splash view is
 * removed and the game clock starts from zero.
 */
package com.norvario.neonsiege;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void splashStartsTheGameAfterFiveVisibleSeconds() {
        ActivityController<MainActivity> controller = Play.launch();
        MainActivity activity = controller.get();
        GameState state = Play.state(activity);
        ViewGroup root = ReflectionHelpers.getField(activity, "root");

        // 3 s visible, 10 s in the background that are not counted, then 1.9 s more: 4.9 s
        // counted, so the splash is still up.
        Play.idle(3000);
        controller.pause();
        Play.idle(10_000);
        controller.resume();
        Play.idle(1900);
        assertFalse(state.started);
        assertEquals(3, root.getChildCount());

        // The splash clock starts with the first frame drawn, one display frame after launch.
        Play.idle(120);
        assertTrue(state.started);
        assertEquals(2, root.getChildCount());
        assertNull(ReflectionHelpers.getField(activity, "splash"));
        // Game age starts at the hand-off, so one more second gives an age of about 1.
        Play.idle(1000);
        assertEquals(1f, state.age, 0.1f);
    }
}
