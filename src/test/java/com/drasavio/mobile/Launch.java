package com.drasavio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.drasavio.mobile.core.Prefs;
import com.drasavio.mobile.ui.MainActivity;
import com.drasavio.stubs.StandInServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the stand-in server, then the app in its host, Robolectric, pointed at it: MainActivity
 * through its lifecycle, its main looper for a while, then its window drawn into
 * target/main-activity.png. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer().start(Integer.getInteger("standin.port", 5090));
        Prefs.setServerUrl(server.url());
        System.out.println("Stand-in server at " + server.url() + "; this device is " + Prefs.deviceId());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric runs main-looper work only when it is idled, so the loop idles every 50 ms.
        // This lets network callbacks that arrive on other threads post to the UI and be shown
        // before the picture is taken.
        long until = System.currentTimeMillis() + Long.getLong("launch.millis", 3000L);
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View decor = activity.getWindow().getDecorView();
        // Sized from the decor view's laid-out width and height after setup.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File png = new File("target/main-activity.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The home screen is drawn in " + png.getAbsolutePath());
        server.close();
    }
}
