/*
 * Runs the app once under Robolectric against a MatchService and captures the front screen. Both
 * service properties are set before the activity is built, since requests read them when they are
 * made. The main looper is then idled so callbacks can finish. If MainActivity started another
 * screen, that intent is built into its own activity and settled as well, so the image shows the
 * screen in front.
 */
package com.quavira.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import standin.MatchService;

/**
 * The start command, mvn -B test -Pstart: starts the stand-in service on a free port, points the
 * app at it, opens the launcher screen under Robolectric, lets the app settle and saves a picture
 * of the screen in front as target/screen.png. It taps nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static void settle() throws InterruptedException {
        // Thirty rounds of 100 ms looper time and 50 ms real sleep give about 3 s of posted work
        // and 1.5 s for network threads to answer.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // 0 asks for any free port; port() gives the one in use for the addresses below.
        MatchService service = new MatchService(0);
        service.start();
        String base = "http://127.0.0.1:" + service.port();
        System.setProperty("quavira.service", base);
        System.setProperty("quavira.lookup", base + "/check?access_key=start&fields=country_code");
        // The host's part: Android creates the manifest's providers before the first screen.
        Robolectric.setupContentProvider(PicassoProvider.class);

        Activity front = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // The most recent screen the app opened; the location permission's request has no screen here.
        Intent next = shadowOf(front).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(front).getNextStartedActivity();
        }
        if (next != null) {
            // The started screen is built from its class name with the same intent, so its extras
            // reach it.
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            front = Robolectric.buildActivity(screen, next).setup().get();
            settle();
        }

        View decor = front.getWindow().getDecorView();
        // The bitmap takes the decor view's size; PNG is lossless, so the quality of 100 has no
        // effect.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen in front: " + front.getClass().getName() + ", saved as target/screen.png");
        service.stop();
    }
}
