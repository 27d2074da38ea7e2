package com.norvario.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Home-screen stand-in, not part of the game: it does what the launcher of a device does and no
 * more. It takes the package's launch intent from the PackageManager, starts the activity it
 * names, lets the device run for -Dseconds (default 20) and saves the last frame drawn as
 * target/screen.png. Run it with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Context home = RuntimeEnvironment.getApplication();
        Intent intent = home.getPackageManager().getLaunchIntentForPackage(home.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.getLong("seconds", 20)));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            ShadowGLSurfaceView.lastFrame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
