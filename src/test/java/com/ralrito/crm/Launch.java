/*
 * Drives the app from its launcher activity through each screen it opens by itself, then renders
 * the last one to a PNG. The stub server starts before the launch and stops in the finally block.
 * In between, each pass lets the main looper run for five seconds of looper time and starts
 * whatever activity was requested, until a pass requests none.
 */
package com.ralrito.crm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralrito.crm.server.CrmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: the stub server, the host setting pointed at it, the manifest's launcher; follows
 * the screens it opens and writes a picture of the one it reaches to target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        CrmServer server = AppDriver.startServer();
        try {
            Activity activity = AppDriver.launch();
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            // The chain ends on the first pass that starts no activity. Each intent's component
            // names the class to load, and that intent is passed along so the new screen gets its
            // extras.
            for (android.content.Intent next; (next = letItRun(app)) != null; ) {
                activity = AppDriver.start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            }
            View root = activity.getWindow().getDecorView();
            // The decor view is measured and laid out at exactly 480 by 800 so it has a size to
            // draw at. The bitmap has the same size, so the whole screen fits in the picture.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Reached " + activity.getClass().getName() + "; picture in target/launch.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Runs queued and delayed main-thread work up to five seconds ahead, so timed steps such as a
     * splash delay can fire. It then returns the next started intent the application recorded, or
     * null.
     */
    private static android.content.Intent letItRun(ShadowApplication app) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        return app.getNextStartedActivity();
    }
}
