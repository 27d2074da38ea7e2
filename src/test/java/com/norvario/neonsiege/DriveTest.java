/*
 * Drives the tank through real multi-touch events and checks its speed, dash, arena edge, crate
 * collision and release. Each stick position sits 96 HUD units from the stick's centre: full
 * deflection right, up or left.
 */
package com.norvario.neonsiege;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    private static final float[] RIGHT = Play.STICK_RIGHT, UP = {100, 333}, LEFT = {4, 429};

    @Test
    public void stickDrivesUntilEdgeOrCrateAndDashDashes() {
        MainActivity activity = Play.start().get();
        GameState state = Play.state(activity);
        Play.touch(activity, ACTION_DOWN, 0, Play.STICK);
        Play.touch(activity, ACTION_MOVE, 0, RIGHT);
        Play.idle(500);
        float before = state.x;
        // From the start at x = 0, half a second at 5.7 units per second lands near 2.85.
        assertEquals(5.7f * 0.5f, before, 0.2f);

        // A second finger on the dash button while the stick is held.
        Play.touch(activity, ACTION_POINTER_DOWN, 1, RIGHT, Play.DASH);
        Play.touch(activity, ACTION_POINTER_UP, 1, RIGHT, Play.DASH);
        Play.idle(250);
        // Of the 0.25 s that pass, 0.22 s run at dash speed 23 and the remaining 0.03 s at 5.7:
        // about 5.06 + 0.17 past the earlier x.
        assertEquals(before + 23f * 0.22f + 5.7f * 0.03f, state.x, 0.3f);
        assertEquals(3f - 0.25f, state.dashCooldown, 0.05f);

        Play.idle(2000);
        // Two more seconds at 5.7 would pass the edge, so the tank rests with its 0.68 half-size
        // against EDGE, and z is still the starting 3.
        assertEquals(GameState.EDGE - 0.68f, state.x, 0.001f);
        assertEquals(3f, state.z, 0.001f);

        // One second up from z = 3 moves about 5.7 toward negative z, to near -2.7, so the tank
        // shares a row with the crate at z = -3.
        Play.touch(activity, ACTION_MOVE, 0, UP);
        Play.idle(1000);
        Play.touch(activity, ACTION_MOVE, 0, LEFT);
        Play.idle(2500);
        // The crate at (3, -3) stops the tank: its half-size 0.94 plus the tank's 0.68.
        assertTrue(state.x >= 3f + 0.94f + 0.68f && state.x < 4.72f);

        // Lifting the only stick finger zeroes the horizontal input at once, with no frame needed.
        Play.touch(activity, ACTION_UP, 0, LEFT);
        assertEquals(0f, state.inputX, 0f);
    }
}
