/*
 * Launches MainActivity from the launcher intent with native graphics. It then waits on the main
 * looper until the background list load has finished, and lays the whole window out at a fixed
 * phone size before drawing it. Before the activity is built, HTTPS traffic is pointed at a local
 * GeocodeServer through the proxy system properties.
 */
package ua.dp.altermann.abcdo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ua.dp.altermann.abcdo.stub.GeocodeServer;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start command (see README): runs the app as the launcher does, under Robolectric, writes
 * target/start.png of the window and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // the map's address search goes to the stand-in geocoding server
        System.setProperty("https.proxyHost", "127.0.0.1");
        // GeocodeServer.start() runs before the activity is built, and its port becomes the HTTPS
        // proxy port for every HTTPS connection made in this JVM.
        System.setProperty("https.proxyPort", String.valueOf(GeocodeServer.start().getPort()));

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // the list loads on a background thread
        for (int i = 0; i < 50; i++) {
            // This class does not extend AppTest, so the AsyncTask executor is not overridden and
            // the load runs on a real thread. Fifty rounds of a 20 ms sleep plus idle give it
            // about one second to finish and post its result to the main looper.
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the full 1080×1920 size to match the bitmap, whatever size the views
        // ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. If the target folder does not exist,
        // FileOutputStream throws instead of creating it.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // The walk is depth first. A view that is not VISIBLE is skipped together with all its
        // children, so no text from a gone or invisible part is printed.
        if (view.getVisibility() != View.VISIBLE) return;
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
