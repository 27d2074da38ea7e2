/*
 * Plays games to the end through the activity and checks the record and the end modal. Armour zero
 * ends the game, the score is saved as best in "neon-siege" preferences, the modal's top button
 * restarts with full armour, and back or the bottom button finish the activity. A second launch
 * reads the saved best.
 */
package com.norvario.neonsiege;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameOverTest {
    /**
     * Waits in 500 ms steps until the game ends, giving up after 300 seconds of game age.
     */
    private static void untilOver(GameState state) {
        float end = state.age + 300;
        while (!state.over && state.age < end) Play.idle(500);
        assertTrue(state.over);
    }

    @Test
    public void zeroArmourEndsTheGameKeepsTheRecordAndTheModalRestartsOrLeaves() {
        MainActivity activity = Play.start().get();
        GameState state = Play.state(activity);
        Play.tap(activity, Play.AUTO);
        while (state.wave < 2 && !state.over) Play.idle(500);
        // The second tap turns auto-fire off again, so enemies are left to wear the armour down.
        Play.tap(activity, Play.AUTO);
        untilOver(state);
        int record = state.score;
        assertEquals(0f, state.hp, 0f);
        assertEquals(record, state.best);
        // The best is written to preferences under "best" by the time the modal shows; -1 only
        // appears if nothing was stored.
        assertEquals(record, Play.preferences().getInt("best", -1));
        // The modal lines are compared whole, each with the newline Play.texts appends: the title,
        // the score / wave reached / kills line, and the best-record line.
        String texts = Play.texts(Play.drawHud(activity));
        assertTrue(texts.contains("MISSION COMPLETE\n"));
        assertTrue(texts.contains("得分 " + record + "   ·   抵达第 " + state.wave + " 波   ·   击破 " + state.kills + "\n"));
        assertTrue(texts.contains("最高纪录 " + record + "\n"));

        // Restart keeps the best but resets armour to 100 and clears the over flag.
        Play.tap(activity, Play.MODAL_TOP);
        assertFalse(state.over);
        assertEquals(100f, state.hp, 0f);
        assertEquals(record, state.best);
        untilOver(state);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A fresh activity in the same test sees the best saved by the first one.
        MainActivity next = Play.start().get();
        state = Play.state(next);
        assertEquals(record, state.best);
        untilOver(state);
        Play.tap(next, Play.MODAL_BOTTOM);
        assertTrue(next.isFinishing());
    }
}
