/*
 * Runs the app's start once without assertions: the splash, the sync against feed files from a
 * folder, the news screen and one refresh. It prints the screen, the sources, the toast and the
 * rows, then renders the window to a PNG. It reuses AppTest's static helpers, so it waits the same
 * way and within the same limits.
 */
package es.belnevio.rssnews.libv1;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import es.belnevio.rssnews.noticiascoches.RunActivity;
import feeds.FeedServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README): RunActivity as the launcher runs it, with the feed stand-in serving
 * -Dfeeds=DIR (stubs/feeds), into the news screen; Refresh is tapped once. Writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The server is never stopped, and its proxy settings stay in place for the rest of the
        // JVM.
        FeedServer.start(new File(System.getProperty("feeds", "stubs/feeds")));
        RunActivity run = Robolectric.buildActivity(RunActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        MainActivity main = AppTest.main(shadowOf(AppTest.synced(run)).getNextStartedActivity());
        System.out.println("Pantalla: " + main.getClass().getSimpleName() + " \"" + Globals.HeaderTitle + "\"");
        System.out.println("Fuentes: " + Globals.listaFuentes);
        System.out.println(AppTest.refresh(main));
        for (String row : AppTest.rows(main.getListView())) {
            System.out.println("  " + row);
        }

        // The NATIVE graphics mode set on the class is what makes draw() produce real pixels here.
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws.
        FileOutputStream png = new FileOutputStream("target/start.png");
        // PNG is lossless, so the quality value 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        System.out.println("Captura: target/start.png");
    }
}
