/*
 * Checks, through a launched activity, that each display frame advances the game clock and moves
 * the tank, and that the renderer's matrices follow the game. The projection is expected to scale
 * by the 1920x1080 aspect. The view's x translation tracks the player while there is no shake, and
 * departs from that once shake starts.
 */
package com.norvario.neonsiege;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ArenaTest {
    @Test
    public void eachFrameStepsTheGameAndTheCameraFollowsThePlayerAndShakes() {
        MainActivity activity = Play.start().get();
        GameState state = Play.state(activity);
        ArenaRenderer renderer = ReflectionHelpers.getField(activity, "renderer");
        float[] projection = ReflectionHelpers.getField(renderer, "projection"), view = ReflectionHelpers.getField(renderer, "view");
        // For a 1920x1080 window this gives 1 / 19.2 ≈ 0.0521 across and 1 / 10.8 ≈ 0.0926 up, so
        // the view spans ±19.2 by ±10.8 world units.
        assertEquals(1 / (10.8f * 1920 / 1080f), projection[0], 1e-6f);
        assertEquals(1 / 10.8f, projection[5], 1e-6f);

        float age = state.age;
        Play.touch(activity, ACTION_DOWN, 0, Play.STICK);
        Play.touch(activity, ACTION_MOVE, 0, Play.STICK_RIGHT);
        Play.idle(1000);
        // A stick held at full deflection for one second is expected to add 1 s of game age and
        // about 5.7 units of x.
        assertEquals(age + 1f, state.age, 0.02f);
        assertEquals(5.7f, state.x, 0.2f);
        assertEquals(0f, state.shake, 0f);
        // With shake at zero, view column 12 is just -0.12 times the player's x, so at x = 5.7 it
        // is about -0.684.
        assertEquals(-0.12f * state.x, view[12], 1e-4f);

        Play.touch(activity, ACTION_UP, 0, Play.STICK);
        Play.tap(activity, Play.AUTO);
        while (state.shake == 0 && state.age < 30) Play.idle(16);
        // Turning auto-fire on gets shots and hits going until shake becomes non-zero, and the
        // shake is expected to pull the view off the plain -0.12·x value.
        assertNotEquals(-0.12f * state.x, view[12], 1e-4f);
    }
}
