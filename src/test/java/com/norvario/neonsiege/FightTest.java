/*
 * Checks manual and automatic fire in a full session. Holding the fire button breaks the nearest
 * crate first, then kills enemies once waves arrive, and auto-fire keeps the kill count climbing
 * with no finger down.
 */
package com.norvario.neonsiege;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FightTest {
    @Test
    public void holdingFireOrAutoFireShootsCratesAndEnemies() {
        MainActivity activity = Play.start().get();
        GameState state = Play.state(activity);
        Play.touch(activity, ACTION_DOWN, 0, Play.FIRE);
        assertTrue(state.firing);
        // No enemy yet: the turret keeps the tank's heading and three shots break the crate ahead.
        Play.idle(1500);
        // The board starts with 9 covers. Three hits remove one crate, and breaking it is worth 10
        // points.
        assertEquals(8, state.covers.size());
        assertEquals(10, state.score);
        Play.idle(6000);
        Play.touch(activity, ACTION_UP, 0, Play.FIRE);
        assertFalse(state.firing);
        int kills = state.kills;
        assertTrue(kills > 0);

        // Auto-fire is a tap toggle, so no finger stays down during the following six seconds.
        Play.tap(activity, Play.AUTO);
        assertTrue(state.autoFire);
        Play.idle(6000);
        assertTrue(state.kills > kills);
    }
}
