/*
 * Checks every way into and out of pause: the HUD button, back presses, the activity leaving the
 * foreground, and the two pause-modal buttons.
 */
package com.norvario.neonsiege;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PauseTest {
    @Test
    public void pauseButtonBackAndLeavingPauseAndTheModalContinuesOrRestarts() {
        ActivityController<MainActivity> controller = Play.start();
        MainActivity activity = controller.get();
        GameState state = Play.state(activity);
        Play.touch(activity, ACTION_DOWN, 0, Play.FIRE);
        // Two seconds of held fire breaks a crate and scores points, which the best > 0 check
        // below relies on.
        Play.idle(2000);

        Play.tap(activity, Play.PAUSE);
        assertTrue(state.paused);
        assertFalse(state.firing);
        // Pausing also lets go of fire, and game age stays fixed while paused.
        float age = state.age;
        Play.idle(1000);
        assertEquals(age, state.age, 0f);
        assertTrue(Play.texts(Play.drawHud(activity)).contains("SYSTEM PAUSED\n"));
        Play.tap(activity, Play.MODAL_TOP);
        assertFalse(state.paused);
        Play.idle(500);
        assertTrue(state.age > age);

        // During play, back toggles pause and never finishes the activity.
        activity.onBackPressed();
        assertTrue(state.paused);
        activity.onBackPressed();
        assertFalse(state.paused);
        assertFalse(activity.isFinishing());

        assertTrue(state.best > 0);
        // Going to the background pauses and saves the best at once. The game stays paused after
        // resume until the player picks a modal button.
        controller.pause();
        assertTrue(state.paused);
        assertEquals(state.best, Play.preferences().getInt("best", -1));
        controller.resume();
        Play.idle(500);
        assertTrue(state.paused);
        // The bottom button restarts: score and age return to 0 and all 9 covers come back.
        Play.tap(activity, Play.MODAL_BOTTOM);
        assertFalse(state.paused);
        assertEquals(0, state.score);
        assertEquals(0f, state.age, 0f);
        assertEquals(9, state.covers.size());
    }

    @Test
    public void backOnTheSplashLeaves() {
        MainActivity activity = Play.launch().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
