package com.ralrevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralrevan.server.Backend;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): starts the stand-in server and the app as the launcher would, prints the
 * screen that shows and writes a screenshot of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Backend.start();
        Activity screen = AppHarness.startApp();
        AppHarness.waitFor("the first screen", () -> true);
        // A screen that finishes at once hands over to the one it started
        Intent next;
        // Follows a chain of screens that finish at once; it stops at the first that stays or
        // started nothing.
        while (screen.isFinishing() && (next = shadowOf(screen).getNextStartedActivity()) != null) {
            screen = AppHarness.launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            AppHarness.waitFor("the next screen", () -> true);
        }
        System.out.println("Showing: " + screen.getClass().getName());

        View root = screen.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the window must have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the file fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
