/*
 * Plays with auto-fire until wave 3, at most 60 s of age, sampling every 100 ms. It checks that
 * portals appear, both enemy types 0 and 1 spawn, the wave 2 and wave 3 banners show, and a supply
 * picked up by driving adds points and replaces the banner.
 */
package com.norvario.neonsiege;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WavesTest {
    @Test
    public void portalsSpawnEnemiesClearedWavesAdvanceAndSuppliesArePickedUp() {
        MainActivity activity = Play.start().get();
        GameState state = Play.state(activity);
        Play.tap(activity, Play.AUTO);
        boolean portalSeen = false;
        Set<Integer> types = new HashSet<>();
        while (state.wave < 3 && state.age < 60) {
            Play.idle(100);
            portalSeen |= !state.portals.isEmpty();
            for (GameState.Enemy enemy : state.enemies) types.add(enemy.type);
            // bannerTime above 2.7 only holds just after a banner appears, so wave 2's banner and
            // its 8 pending enemies are checked at the wave's start.
            if (state.wave == 2 && state.bannerTime > 2.7f) {
                assertEquals("第 2 波  /  准备迎战", state.banner);
                assertEquals(8, state.pending);
            }
        }
        assertTrue(portalSeen);
        assertTrue(types.contains(0) && types.contains(1));
        assertEquals(3, state.wave);
        assertEquals(1, state.upgrade);
        assertEquals("火力升级  ·  第 3 波", state.banner);
        while (state.supplies.isEmpty() && !state.over) Play.idle(100);

        int score = state.score;
        Play.driveToNewestSupply(activity, 8000);
        // The pickup banner is new, so more than 1.7 s of it remain. Its text starts with one of
        // the three supply names: armour repair, energy shield or rapid fire.
        assertTrue(state.bannerTime > 1.7f);
        assertTrue(state.score >= score + 20);
        assertTrue(state.banner.startsWith("装甲修复") || state.banner.startsWith("能量护盾") || state.banner.startsWith("极速连射"));
    }
}
