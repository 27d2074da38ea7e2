/*
 * Test helper that drives MainActivity only through its public entry points and Robolectric's main
 * looper. launch and start build the activity from the package's launch intent. idle advances the
 * looper clock so frames and timers run. touch and tap send MotionEvents in HUD units. drawHud and
 * texts render the HUD once and gather the strings it drew. state reaches the activity's private
 * GameState by reflection so tests can read and change it between steps.
 */
package com.norvario.neonsiege;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** Plays the game as a person would: launch from the home screen, touches in HUD units, time. */
final class Play {
    // The HUD's own positions on a 1920x1080 window (scale 2, 960x540 HUD units).
    static final float[] STICK = {100, 429}, FIRE = {860, 429}, DASH = {746, 450},
        STICK_RIGHT = {196, 429}, AUTO = {750, 40}, SOUND = {830, 40}, PAUSE = {900, 40}, MODAL_TOP = {480, 305}, MODAL_BOTTOM = {480, 365};

    private Play() {}

    /**
     * The file name must match the one MainActivity stores into, or tests read empty preferences.
     */
    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("neon-siege", Context.MODE_PRIVATE);
    }

    static ActivityController<MainActivity> launch() {
        Context home = RuntimeEnvironment.getApplication();
        Intent intent = home.getPackageManager().getLaunchIntentForPackage(home.getPackageName());
        // setup runs create, start, resume and the first layout, so the splash is showing when
        // this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Launches and waits out the splash. */
    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = launch();
        // 5100 ms covers the 5 s splash plus the frame that starts its clock, as SplashTest shows.
        idle(5100);
        return controller;
    }

    /**
     * Advancing the paused main looper by ms runs every message and frame callback due within that
     * time, so game time moves by the same amount.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static GameState state(MainActivity activity) { return ReflectionHelpers.getField(activity, "state"); }

    /** The five sounds in MainActivity's order, reported loaded as the host's sound loader would. */
    static final int[] SOUNDS = {R.raw.shot, R.raw.hit, R.raw.explosion, R.raw.pickup, R.raw.hurt};

    static ShadowSoundPool soundsLoaded(MainActivity activity) {
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "sounds"));
        // Robolectric's SoundPool never finishes loading on its own, so each resource is reported
        // loaded here.
        for (int raw : SOUNDS) sounds.notifyResourceLoaded(raw, true);
        return sounds;
    }

    /** Draws the HUD into a Canvas as the display would, for what it shows. */
    static ShadowCanvas drawHud(MainActivity activity) {
        // A fresh full-window bitmap each call, so the returned history holds only this draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        ((View) ReflectionHelpers.getField(activity, "hud")).draw(canvas);
        return shadowOf(canvas);
    }

    static String texts(ShadowCanvas canvas) {
        StringBuilder texts = new StringBuilder();
        // Every drawn string is followed by '\n', so tests match whole strings with contains(text
        // + "\n").
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.append(canvas.getDrawnTextEvent(i).text).append('\n');
        return texts.toString();
    }

    /** Steers the stick toward the newest supply, as a player watching the screen would. */
    static void driveToNewestSupply(MainActivity activity, long maxMs) {
        GameState s = state(activity);
        GameState.Supply target = s.supplies.get(s.supplies.size() - 1);
        touch(activity, MotionEvent.ACTION_DOWN, 0, STICK);
        // The target is re-aimed every 50 ms until the supply leaves the list, which means it was
        // picked up, or maxMs runs out.
        for (long t = 0; t < maxMs && s.supplies.contains(target); t += 50) {
            float dx = target.x - s.x, dz = target.z - s.z, len = (float) Math.hypot(dx, dz);
            // Full deflection is 96 HUD units from the stick centre toward the supply, and world z
            // maps to screen y.
            touch(activity, MotionEvent.ACTION_MOVE, 0, new float[] {STICK[0] + 96 * dx / len, STICK[1] + 96 * dz / len});
            idle(50);
        }
        touch(activity, MotionEvent.ACTION_UP, 0, STICK);
    }

    /** A single-finger touch: DOWN, then UP. */
    static void tap(MainActivity activity, float[] at) {
        touch(activity, MotionEvent.ACTION_DOWN, 0, at);
        touch(activity, MotionEvent.ACTION_UP, 0, at);
    }

    /**
     * One event for the given fingers, each an {x, y} in HUD units with the finger's id as its
     * index; index names the finger that goes down or up.
     */
    static void touch(MainActivity activity, int action, int index, float[]... fingers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // HUD units are half of window pixels at this 1920x1080 size, so (100, 429) is sent as
            // (200, 858).
            coords[i].x = fingers[i][0] * 2;
            coords[i].y = fingers[i][1] * 2;
        }
        long now = SystemClock.uptimeMillis();
        // The pointer index sits in the action's index bits, so ACTION_POINTER_DOWN with index 1
        // means finger 1 went down while finger 0 stayed.
        MotionEvent event = MotionEvent.obtain(now, now, action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
            fingers.length, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }
}
