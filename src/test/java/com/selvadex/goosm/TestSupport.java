/*
 * Helpers the Robolectric tests share to set up and observe the app. One StandInServer per JVM
 * listens on the port that the overpass_api_url string names and serves files under stubs/data,
 * and resetAppState nulls static singletons so that a finished test's objects don't leak into the
 * next one. Tests call both before touching the app, then check results by polling with waitFor,
 * which also pumps the main looper so that work posted back from background threads gets to run.
 */
package com.selvadex.goosm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.selvadex.andtools.andtoast.SingleToast;

import standin.StandInServer;

/**
 * Test helpers: the stand-in server, on the port that the app's URL settings name, and waiting for
 * work that runs on real threads.
 */
final class TestSupport {

    /**
     * Stays null when another sandbox already holds the port, so each later call tries again and
     * gets BindException again.
     */
    private static StandInServer server;

    private TestSupport() {
    }

    /**
     * Starts the stand-in server once per JVM, on the port of the overpass_api_url setting.
     */
    static synchronized void startServer(Context context) throws IOException {
        if (server == null) {
            // getPort() is -1 when the URL has no explicit port, so the setting must name one.
            int port = Uri.parse(context.getString(R.string.overpass_api_url)).getPort();
            try {
                // The path is relative to the working directory of the test run.
                server = StandInServer.start(port, new File("stubs/data"));
            } catch (BindException e) {
                // Already started by another sandbox of this JVM.
            }
        }
    }

    /**
     * Drops what a former test left in static fields: database helpers opened on its own, now
     * gone, application, and the toast it showed in its own windows.
     */
    static void resetAppState() throws Exception {
        clearStatic(AppDbHelper.class, "instance");
        clearStatic(TaginfoWikiDbHelper.class, "instance");
        clearStatic(SingleToast.class, "manager");
        // This singleton is kept and emptied through its own method rather than nulled.
        MarkersId.getInstance().clear();
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        // A renamed field makes this throw NoSuchFieldException, and set(null, null) works only on
        // a static, non-final, non-primitive field.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * The texts of the SingleToasts on screen.
     */
    static List<String> shownToasts() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<String> texts = new ArrayList<String>();
        // Any TextView added as a window counts, not only a toast's, and a window whose root is a
        // layout is skipped.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Runs the main looper, and waits on real time for background threads, until the condition
     * holds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Real time, not Robolectric's paused clock, because the background threads run in real
        // time.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                fail("condition not met in time");
            }
            // Sleeping first gives the threads time to post; idle() then runs what they posted, so
            // the next check can see it.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
