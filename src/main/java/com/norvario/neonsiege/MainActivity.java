/*
 * Runs the game screen, where one GameState is shared by the GL renderer, the HUD, the splash view
 * and the sound callbacks, and lifecycle changes to it are made while holding its lock. onCreate
 * reads the best score and mute flag from preferences, installs the Events callbacks that play
 * sounds and save the best score, and stacks the GL surface, HUD and splash in a FrameLayout. The
 * splash counts only the time it is actually drawn, across pauses, and once that reaches 5000 ms
 * it sets started and removes itself. onPause marks the state as backgrounded, pauses a running
 * game and saves the best score, and onResume clears the background flag.
 */
package com.norvario.neonsiege;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public final class MainActivity extends Activity {
    /**
     * Shared with other threads, so the lifecycle flags below are changed inside synchronized
     * (state).
     */
    private final GameState state = new GameState();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Indexed by the sound code passed to play, in the same order as the resources array in
     * initSound.
     */
    private final int[] soundIds = new int[5];
    private SharedPreferences preferences;
    private FrameLayout root;
    private GLSurfaceView surface;
    private ArenaRenderer renderer;
    private GameHud hud;
    private SplashView splash;
    private SoundPool sounds;
    /**
     * Bit n is set once sample ID n has loaded with status 0. It is written by the load listener
     * and read in play.
     */
    private volatile int soundReadyMask;
    private volatile boolean muted;
    /**
     * Set first in onDestroy, so play and the splash callback do nothing after the pool is
     * released.
     */
    private volatile boolean disposed;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        preferences = getSharedPreferences("neon-siege", MODE_PRIVATE);
        state.best = preferences.getInt("best", 0);
        muted = preferences.getBoolean("muted", false);
        initSound();
        state.events = new GameState.Events() {
            @Override
            public void play(int sound) {
                // Sounds are dropped while muted, while the activity is in the background, or
                // after the pool is gone.
                if (disposed || muted || sounds == null || state.background) {
                    return;
                }
                // A sample ID of 3, for example, is playable only after the listener has set bit 1
                // << 3 = 8 in the mask.
                int id = soundIds[sound];
                // Only play sounds whose load has completed successfully.
                if (id > 0 && (soundReadyMask & (1 << id)) != 0) {
                    // The shot is the quietest, the hurt sound is a little louder, and every other
                    // sound plays at 0.38. The explosion gets stream priority 2 and the rest get
                    // 1, with no loop and a rate of 1.
                    float volume = sound == GameState.SHOT ? 0.18f : sound == GameState.HURT ? 0.35f : 0.38f;
                    sounds.play(id, volume, volume, sound == GameState.EXPLOSION ? 2 : 1, 0, 1f);
                }
            }

            @Override
            public void record(int best) {
                // apply() writes asynchronously, so reporting a new best does not block the
                // caller.
                preferences.edit().putInt("best", best).apply();
            }
        };
        root = new FrameLayout(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28, the root is padded by the cutout's safe insets so that all three child
            // views stay clear of the notch. The insets are passed on unchanged.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    view.setPadding(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
                }
                return insets;
            });
        }
        surface = new GLSurfaceView(this);
        surface.setEGLContextClientVersion(2);
        // 8-bit RGB with no alpha, a 16-bit depth buffer and no stencil.
        surface.setEGLConfigChooser(8, 8, 8, 0, 16, 0);
        surface.setPreserveEGLContextOnPause(true);
        renderer = new ArenaRenderer(state);
        surface.setRenderer(renderer);
        // Children are added in drawing order: the surface is at the bottom, then the HUD, with
        // the splash on top.
        root.addView(surface);
        hud = new GameHud(this, state);
        root.addView(hud);
        splash = new SplashView();
        root.addView(splash);
        setContentView(root);
    }

    private void initSound() {
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        sounds = new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(attrs).build();
        sounds.setOnLoadCompleteListener((pool, id, status) -> {
            // IDs of 31 and above are skipped because 1 << 31 sets the sign bit, and larger shifts
            // wrap around within an int.
            if (status == 0 && id < 31) soundReadyMask |= 1 << id;
        });
        int[] resources = {R.raw.shot, R.raw.hit, R.raw.explosion, R.raw.pickup, R.raw.hurt};
        for (int i = 0; i < resources.length; i++) {
            soundIds[i] = sounds.load(this, resources[i], 1);
        }
    }

    public boolean isMuted() { return muted; }
    public void toggleSound() {
        muted = !muted;
        preferences.edit().putBoolean("muted", muted).apply();
        // Muting also stops the streams that are playing now. Unmuting does not resume them, so
        // sound returns only with the next play call.
        if (muted && sounds != null) {
            sounds.autoPause();
        }
    }

    private void immersive() {
        View decor = getWindow().getDecorView();
        // Hides the status and navigation bars in sticky immersive mode. It is applied again on
        // focus and on resume because the system can bring the bars back.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) immersive();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (surface != null) {
            // The renderer clock is reset before the GL thread starts drawing again.
            renderer.resetClock();
            surface.onResume();
        }
        synchronized (state) { state.background = false; }
        if (splash != null) splash.resumeClock();
        immersive();
    }

    @Override
    protected void onPause() {
        synchronized (state) {
            state.background = true;
            // Only a game that has started and is not over is paused here, so the splash and
            // game-over screens are left as they are.
            if (state.started && !state.over) state.paused = true;
            // The best score is saved here as well as in record.
            preferences.edit().putInt("best", state.best).apply();
        }
        if (hud != null) hud.releaseAll();
        if (splash != null) splash.pauseClock();
        if (sounds != null) sounds.autoPause();
        // The GL thread is paused only after background and paused have been set under the lock.
        if (surface != null) surface.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back leaves from the splash or game-over screen; during play it toggles pause.
        synchronized (state) {
            if (!state.started || state.over) {
                finish();
                return;
            }
            // During play, Back only flips the pause state and releases any HUD input.
            state.paused = !state.paused;
            hud.releaseAll();
        }
    }

    @Override
    protected void onDestroy() {
        disposed = true;
        // Cancels a pending finishSplash so it cannot run after destruction.
        handler.removeCallbacksAndMessages(null);
        if (sounds != null) {
            sounds.release();
            sounds = null;
        }
        super.onDestroy();
    }

    // Startup screen shown for a fixed visible time before the game starts.
    private final class SplashView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Bitmap logo;
        /**
         * A single Runnable instance is kept so that removeCallbacks in pauseClock can cancel the
         * one that was posted.
         */
        private final Runnable finishSplash = this::finishLoading;
        /**
         * -1 means no visible stretch is being timed. elapsed holds the milliseconds from earlier
         * stretches.
         */
        private long visibleStart = -1L;
        private long elapsed;
        private boolean visible = true;
        private boolean finishing;

        SplashView() {
            super(MainActivity.this);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            logo = BitmapFactory.decodeResource(getResources(), R.drawable.loading_logo, options);
            setBackgroundColor(Color.rgb(8, 12, 29));
            // Consume taps so they don't reach the views behind the splash.
            setClickable(true);
        }

        /**
         * Rechecks the total visible time, because a callback can fire early relative to time
         * gained across pauses. For example, at 4990 ms it reposts itself for the remaining 10 ms.
         */
        private void finishLoading() {
            if (disposed || finishing || !visible) return;
            long splashMs = elapsed + (visibleStart >= 0L ? SystemClock.elapsedRealtime() - visibleStart : 0L);
            if (splashMs < 5000L) {
                handler.postDelayed(finishSplash, 5000L - splashMs);
                return;
            }
            finishing = true;
            Log.i("NeonSiege", "Splash complete: visible_ms=" + splashMs);
            // Once started is set, the splash is removed, and the null reference makes onPause and
            // onResume skip it. The logo is recycled only after onDraw can no longer use it.
            synchronized (state) { state.started = true; }
            root.removeView(this);
            splash = null;
            logo.recycle();
        }

        /**
         * Adds the current stretch to elapsed and stops the timer. If 3200 ms were shown, 1800 ms
         * remain after the next resume.
         */
        void pauseClock() {
            visible = false;
            handler.removeCallbacks(finishSplash);
            if (visibleStart >= 0L) {
                elapsed += SystemClock.elapsedRealtime() - visibleStart;
                visibleStart = -1L;
            }
        }

        /**
         * Does not restart timing itself. The next onDraw starts a new stretch and reposts
         * finishSplash.
         */
        void resumeClock() {
            visible = true;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (!visible) return;
            // The first draw after creation or a resume opens a stretch and schedules the finish
            // for whatever time is left. With elapsed at 3200, it is scheduled 1800 ms later.
            if (visibleStart < 0L) {
                visibleStart = SystemClock.elapsedRealtime();
                Log.i("NeonSiege", "Splash visible");
                handler.postDelayed(finishSplash,
                    Math.max(0L, 5000L - elapsed));
            }
            // Drawing uses a virtual height of 540 units. For example, on a 1080×2400 screen the
            // scale is 2, the width is 1200 and the center is 600.
            float scale = getHeight() / 540f;
            float width = getWidth() / scale;
            canvas.save();
            canvas.scale(scale, scale);
            long splashMs = elapsed + SystemClock.elapsedRealtime() - visibleStart;
            float progress = Math.min(1f, splashMs / 5000f);

            paint.setColor(Color.rgb(25, 39, 59));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
            float center = width * 0.5f;
            canvas.drawCircle(center, 214f, 124f, paint);
            canvas.drawCircle(center, 214f, 137f, paint);

            paint.setStyle(Paint.Style.FILL);
            RectF mark = new RectF(center - 110f, 104f, center + 110f, 324f);
            canvas.drawBitmap(logo, null, mark, paint);

            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.rgb(231, 241, 255));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(29f);
            canvas.drawText("霓虹围城", center, 379f, paint);

            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(12f);
            paint.setColor(Color.rgb(124, 155, 178));
            canvas.drawText("N E O N   S I E G E   /   3 D   T A N K   S U R V I V A L", center, 404f, paint);

            paint.setColor(Color.rgb(28, 43, 62));
            canvas.drawRoundRect(new RectF(center - 145f, 435f, center + 145f, 440f), 3f, 3f, paint);
            paint.setColor(Color.rgb(83, 235, 213));
            // The fill is 290 × progress units wide, so 2500 ms of visible time draws 145 units.
            canvas.drawRoundRect(new RectF(center - 145f, 435f, center - 145f + 290f * progress, 440f), 3f, 3f, paint);
            paint.setTextSize(11f);
            paint.setColor(Color.rgb(146, 170, 192));
            canvas.drawText("正在准备战场  " + Math.min(100, ((int) (progress * 100f))) + "%", center, 468f, paint);
            canvas.restore();
            // Requests a redraw every frame. Frames stop once the splash becomes invisible,
            // because the early return skips this call, or once the view is removed.
            postInvalidateOnAnimation();
        }
    }
}
