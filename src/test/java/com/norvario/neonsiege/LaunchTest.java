/*
 * Starts the game the way a home screen does and checks what the launch sets up. That covers the
 * manifest and theme, the window flags, saved settings read from preferences, sound loading, and
 * the three stacked full-window views.
 */
package com.norvario.neonsiege;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensTheGameWithItsThemeSettingsSoundsAndViews() throws Exception {
        // commit writes synchronously, so the values are already stored when the activity reads
        // them during setup.
        Play.preferences().edit().putInt("best", 4321).putBoolean("muted", true).commit();
        MainActivity activity = Play.launch().get();

        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, info.screenOrientation);
        assertEquals(34, activity.getApplicationInfo().targetSdkVersion);
        assertEquals(R.style.GameTheme, (int) shadowOf(activity).callGetThemeResId());
        TypedArray theme = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowFullscreen, android.R.attr.windowNoTitle});
        assertTrue(theme.getBoolean(0, false));
        assertTrue(theme.getBoolean(1, false));
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        assertEquals(4321, Play.state(activity).best);
        assertTrue(activity.isMuted());

        // Every loaded sound id is positive before any load has been reported.
        for (int id : (int[]) ReflectionHelpers.getField(activity, "soundIds")) assertTrue(id > 0);
        Play.soundsLoaded(activity);
        // After all five resources report loaded, the mask has bits 1 to 5 set and bit 0 clear.
        assertEquals(0b111110, (int) ReflectionHelpers.getField(activity, "soundReadyMask"));

        ViewGroup root = ReflectionHelpers.getField(activity, "root");
        // The GL surface, then the HUD, then the splash on top. Each is laid out at the 1920x1080
        // window size.
        assertEquals(3, root.getChildCount());
        assertTrue(root.getChildAt(0) instanceof android.opengl.GLSurfaceView);
        assertTrue(root.getChildAt(1) instanceof GameHud);
        for (int i = 0; i < 3; i++) {
            assertEquals(1920, root.getChildAt(i).getWidth());
            assertEquals(1080, root.getChildAt(i).getHeight());
        }
        // The splash view holds a 128-pixel-wide logo.
        Bitmap logo = ReflectionHelpers.getField(root.getChildAt(2), "logo");
        assertEquals(128, logo.getWidth());
    }
}
