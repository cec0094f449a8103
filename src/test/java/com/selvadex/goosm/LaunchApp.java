/*
 * The server is started with the created activity, and the main looper is idled afterwards so that
 * work posted during creation and startup has run before anything is drawn or printed. Nothing is
 * asserted: a run fails only if launching, drawing or writing throws.
 */
package com.selvadex.goosm;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: the stand-in server, then MainActivity as the launcher starts it. Saves its first
 * screen as target/main-screen.png and prints what it shows. Run with
 * {@code mvn -q test -Dtest=LaunchApp}; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TestSupport.startServer(activity);
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File png = new File("target/main-screen.png");
        // Try-with-resources closes the stream even if compress throws; the path is relative to
        // the working directory, and the target directory must already exist.
        try (OutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println(activity.getTitle() + " started, first screen saved as " + png.getPath());
        System.out.println("Camera: " + activity.map.getCameraPosition());
        System.out.println("Credits: " + ((TextView) activity.findViewById(R.id.credits)).getText());
        for (Marker marker : activity.map.getMarkers()) {
            System.out.println("Marker: " + marker.getTitle() + " at " + marker.getPosition());
        }
        Menu menu = shadowOf(activity).getOptionsMenu();
        StringBuilder items = new StringBuilder("Menu:");
        for (int i = 0; i < menu.size(); i++) {
            // Gives "Menu: A, B, C": a space before the first title and a comma and space before
            // each later one.
            items.append(i == 0 ? " " : ", ").append(menu.getItem(i).getTitle());
        }
        System.out.println(items);
    }
}
