/*
 * Boots the app's launcher Activity under Robolectric with native graphics and writes a PNG of its
 * window. launch resolves the MAIN/LAUNCHER activity of the app's own package through the package
 * manager, loads its class by name and drives it through setup. start then runs the main looper
 * before save draws the window's decor view into a bitmap. Other tests reuse launch and
 * launch(Uri) as their way into the app.
 */
package com.cyreno.freecell;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): does the host's part only. It finds the manifest's launcher
 * Activity as Android does, creates, starts and resumes it, and saves a picture of the screen
 * as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Activity activity = launch();
        // Runs the main-looper tasks due within the next three seconds, so delayed startup and
        // layout work lands before the picture is taken.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        save(activity, new File("target/screen.png"));
    }

    /** Creates, starts and resumes the manifest's MAIN/LAUNCHER Activity. */
    @SuppressWarnings("unchecked")
    static Activity launch() throws Exception {
        return launch(null);
    }

    /** The same, with launch parameters in the Intent's data (e.g. freecell://open?abvariant=1). */
    @SuppressWarnings("unchecked")
    static Activity launch(Uri data) throws Exception {
        // setPackage limits resolution to this app, so only its own launcher activities can match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; with no launcher activity in the manifest the list is
        // empty and this throws IndexOutOfBoundsException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setData(null) clears the data, so launch() sends a plain MAIN intent; setup() takes the
        // activity through create, start and resume.
        return Robolectric.buildActivity(type, main.setData(data)).setup().get();
    }

    static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a window not yet laid out still gives a
        // 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ when it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
