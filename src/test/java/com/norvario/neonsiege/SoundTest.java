/*
 * Plays a game until every sound effect has fired and checks each one's volume and priority on
 * Robolectric's SoundPool shadow. Then it checks that the sound button mutes playback, unmutes it,
 * and saves the state under "muted".
 */
package com.norvario.neonsiege;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * Only the first playback of each resource is checked, for its left volume and priority.
     */
    private static void played(ShadowSoundPool sounds, int raw, float volume, int priority) {
        List<ShadowSoundPool.Playback> playbacks = sounds.getResourcePlaybacks(raw);
        assertFalse(playbacks.isEmpty());
        assertEquals(volume, playbacks.get(0).leftVolume, 0f);
        assertEquals(priority, playbacks.get(0).priority);
    }

    @Test
    public void effectsPlayAtTheirVolumesAndTheSoundButtonMutes() {
        MainActivity activity = Play.launch().get();
        // The loads are reported during the splash so no early effect is dropped as not ready.
        ShadowSoundPool sounds = Play.soundsLoaded(activity);
        Play.idle(5100);
        GameState state = Play.state(activity);
        Play.tap(activity, Play.AUTO);
        while ((state.hp == 100 || state.supplies.isEmpty()) && state.age < 60) Play.idle(100);
        // Picking up the supply plays PICKUP. Waiting for lost armour and a supply means hit, hurt
        // and explosion have already played.
        Play.driveToNewestSupply(activity, 8000);
        played(sounds, R.raw.shot, 0.18f, 1);
        played(sounds, R.raw.hit, 0.38f, 1);
        played(sounds, R.raw.explosion, 0.38f, 2);
        played(sounds, R.raw.pickup, 0.38f, 1);
        played(sounds, R.raw.hurt, 0.35f, 1);

        Play.tap(activity, Play.SOUND);
        assertTrue(activity.isMuted());
        assertTrue(Play.preferences().getBoolean("muted", false));
        // Clearing the history first means any shot seen after this was played while muted.
        sounds.clearPlayed();
        Play.idle(2000);
        assertFalse(sounds.wasResourcePlayed(R.raw.shot));
        Play.tap(activity, Play.SOUND);
        assertFalse(activity.isMuted());
        assertFalse(Play.preferences().getBoolean("muted", true));
        Play.idle(1000);
        assertTrue(sounds.wasResourcePlayed(R.raw.shot));
    }
}
