/*
 * A runnable entry that drives the app under Robolectric and leaves visible output. main runs the
 * single test through JUnitCore, prints each failure's trace and exits with 0 on success, 1
 * otherwise. The test opens MainActivity and clicks the first podcast button. It builds the
 * podcast screen from the recorded intent and waits until that screen's list has rows. show lays
 * each screen out at 480 by 800, prints its visible text and writes the PNG.
 */
package net.rendavo.cheikhabdelhamidkichk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric, its host here. It opens the launcher, then the first
 * podcast screen (whose feed the feed stand-in serves), prints the text on screen and writes a screenshot
 * of each to target/start-*.png. Not a test: the README's start command runs its main.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(StartExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code lets a start command tell success from failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host.start();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(home, "home");
        home.findViewById(R.id.podcast1).performClick();
        // The click only records the intent; building the activity from it gives the screen the
        // launcher's extras.
        final Activity podcast = Robolectric.buildActivity(Podcast30918.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Rows arrive after setup returns, so the capture waits until the adapter exists and holds
        // at least one item.
        Host.waitFor(() -> {
            RecyclerView list = podcast.findViewById(R.id.recycler);
            return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        show(podcast, "podcast1");
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measured and laid out by hand at exactly the bitmap's size, so draw fills the whole 480
        // × 800 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + name);
        printText(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so target/ must exist under the working directory.
        try (FileOutputStream out = new FileOutputStream("target/start-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printText(View view) {
        // Only shown, non-empty TextViews print; the recursion visits children depth-first in
        // child order, so text comes out roughly top to bottom.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
