/*
 * Launches each of the two station screens under Robolectric with native graphics, with the
 * stations served by a local StationServer that stays open until both screens are done. For each
 * screen it lays the window's decor view out at its current size and prints the visible non-empty
 * texts in tree order. It then draws the view into a bitmap, saves it as a PNG named after the
 * screen class, and pauses and stops the screen before starting the next.
 */
package com.mivorio.dev137436.app236640;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would: the application, then each launcher screen, with the stations
 * served from this machine. Prints each screen's visible texts and writes target/screens/<Screen>.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // mkdirs creates any missing parent directory and returns false when the directory is
        // already there, which is ignored. Without the directory, each FileOutputStream below
        // would fail.
        new File("target/screens").mkdirs();
        // The server is opened once for both screens. Try-with-resources stops it even when a
        // screen throws, which frees its port for the next run.
        try (StationServer server = new StationServer()) {
            Host.serveStations(server);
            Host host = new Host();
            for (Class<? extends Activity> screen : new Class[]{Radio19474.class, Radio117751.class}) {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
                host.run();
                View root = controller.get().getWindow().getDecorView();
                // Measuring with EXACTLY at the view's own width and height, and then laying it
                // out at the origin, makes the tree's sizes settle before the texts are read and
                // the view is drawn.
                root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
                root.layout(0, 0, root.getWidth(), root.getHeight());
                StringBuilder texts = new StringBuilder();
                collectTexts(root, texts);
                // Each text is appended as " [text]", so a screen whose texts are A and B prints
                // "Radio19474: [A] [B]".
                System.out.println(screen.getSimpleName() + ":" + texts);
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream("target/screens/" + screen.getSimpleName() + ".png")) {
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                // The screen is only paused and stopped, not destroyed.
                controller.pause().stop();
            }
        }
    }

    /**
     * Walks the tree depth-first, parents before children. A view that is INVISIBLE or GONE is
     * skipped along with its whole subtree, so texts under a hidden parent are never printed.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
