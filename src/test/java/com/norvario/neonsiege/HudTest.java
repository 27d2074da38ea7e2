/*
 * Draws the HUD into a recording canvas and reads back its text, arcs and rectangles. The tests
 * check the opening labels, the dash cooldown ring and number, the haptic feedback and red flash
 * on a hit, the armour bar's width, and the footer shown later in the game.
 */
package com.norvario.neonsiege;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.HapticFeedbackConstants;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HudTest {
    @Test
    public void hudShowsTheGameItsControlsAndTheHurtFlash() {
        MainActivity activity = Play.start().get();
        GameState state = Play.state(activity);
        String texts = Play.texts(Play.drawHud(activity));
        // Each label must match a whole drawn string: wave, score, kills and remaining count, the
        // auto / sound / pause buttons, shield time, the controls hint, and the stick, fire and
        // dash labels.
        for (String shown : new String[] {"第 1 波", "000000", "击破 0   ·   剩余 6", "自动 关", "声音 开", "暂 停", "护盾 3s",
                "摇杆移动  ·  按住开火，自动瞄准  ·  移动时可冲刺闪避", "移动", "开火", "冲刺"}) {
            assertTrue(shown, texts.contains(shown + "\n"));
        }

        float[] right = Play.STICK_RIGHT;
        Play.touch(activity, ACTION_DOWN, 0, Play.STICK);
        Play.touch(activity, ACTION_MOVE, 0, right);
        Play.touch(activity, ACTION_POINTER_DOWN, 1, right, Play.DASH);
        Play.touch(activity, ACTION_POINTER_UP, 1, right, Play.DASH);
        Play.idle(1500);
        Play.touch(activity, ACTION_UP, 0, right);
        ShadowCanvas canvas = Play.drawHud(activity);
        assertEquals(1, canvas.getArcPaintHistoryCount());
        // After the dash and 1.5 s of waiting, about 1.5 s of the 3 s cooldown remain, so the ring
        // sweeps about 180° and the label reads "1.5".
        assertEquals((1 - state.dashCooldown / 3f) * 360, canvas.getDrawnArc(0).sweepAngle, 0.01f);
        assertTrue(Play.texts(canvas).contains(String.format(java.util.Locale.US, "%.1f\n", state.dashCooldown)));

        View hud = ReflectionHelpers.getField(activity, "hud");
        while (state.hurtFlash <= 0 && state.age < 40) Play.idle(16);
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(hud).lastHapticFeedbackPerformed());
        canvas = Play.drawHud(activity);
        int red = canvas.getLastDrawnRect().paint.getColor();
        // Alpha is forced to full before comparing, so the flash matches by colour whatever its
        // fade.
        assertEquals(Color.rgb(255, 82, 89), red | 0xff000000);
        boolean armour = false;
        for (int i = 0; i < canvas.getRoundRectPaintHistoryCount(); i++) {
            ShadowCanvas.RoundRectPaintHistoryEvent bar = canvas.getDrawnRoundRect(i);
            // The armour bar starts at x = 75 and is 184 units wide at full armour, so 88 armour
            // gives 161.92.
            armour |= bar.rect.left == 75 && Math.abs(bar.rect.width() - 184 * state.hp / 100) < 0.01f && state.hp < 100;
        }
        assertTrue(armour);

        while (state.age < 10.5f) Play.idle(500);
        // At 10.5 s the footer line is expected to show the best score and the two-wave upgrade
        // note.
        assertTrue(Play.texts(Play.drawHud(activity)).contains("BEST " + state.best + "   /   每 2 波升级火力\n"));
    }
}
