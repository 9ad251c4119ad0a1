/*
 * Drives the app in Robolectric to look at a screen rather than to check it. ScreenHost binds the
 * audio and cache services and opens the launcher activity. If the screen property is set, the
 * launcher's ListView is searched for the matching row and that screen is opened. The chosen
 * screen's visible texts are then printed depth first, and its decor view is drawn into a bitmap
 * that is saved as a PNG.
 */
package com.mivorio.dev614087.app989995;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as the README says: opens the manifest's launcher
 * activity, or from there the screen whose title or class is given in -Dscreen, prints the texts
 * the screen shows and writes a PNG of it to target/screen.png. Not run by `mvn test` itself.
 * As the host (ScreenHost) it runs the services the screens bind and start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    @Test
    public void run() throws Exception {
        ScreenHost<Activity> host = new ScreenHost<>(Activity.class);
        // AudioService answers every other bind (the screens bind it with their actions).
        host.bind(AudioService.class, true);
        host.bind(AudioCacheService.class, false);
        Activity screen = host.launcher();
        String wanted = System.getProperty("screen", "");
        if (!wanted.isEmpty()) {
            // Rows of the launcher list line up with Activity000.SCREENS, so one position matches
            // either the row text, ignoring case, or the class's simple name.
            ListView list = ScreenHost.find(screen.getWindow().getDecorView(), ListView.class);
            int position = 0;
            while (!String.valueOf(list.getItemAtPosition(position)).equalsIgnoreCase(wanted)
                    && !Activity000.SCREENS[position].getSimpleName().equals(wanted)) {
                position++;
            }
            screen = host.open(screen, position);
        } else {
            host.pump();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // Each side is at least 1 because Bitmap.createBitmap rejects a zero size, which an
        // unmeasured view would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts print nothing, and children are visited in their index order, so the output
        // follows the view hierarchy.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
