package tr.gov.dalrolix.manisasehirhastanesi;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import stubs.locationbox.LocationBoxServer;
import stubs.medrics.MedricsServer;
import tr.gov.dalrolix.manisasehirhastanesi.activities.MainActivity;

/**
 * The README's start: starts the stand-in servers, runs MainActivity under Robolectric from the
 * launcher intent, lets the sign-in finish, prints the texts on screen and saves a PNG of it
 * (system property start.png). Run by `mvn test-compile exec:exec@start`, in its own JVM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // Going through JUnitCore keeps the @RunWith and @GraphicsMode annotations in force;
        // calling start() directly would skip Robolectric's setup.
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MedricsServer medrics = MedricsServer.start();
        LocationBoxServer locationBox = LocationBoxServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup() takes the activity through create, start, resume and visible, so the window
            // has a laid-out decor view to read and draw.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            MainActivityTest.signedIn();
            // the progress overlay fades out in config_shortAnimTime (200 ms)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));

            View screen = activity.getWindow().getDecorView();
            MainActivityTest.texts(screen).forEach(System.out::println);
            // The size comes from that layout; with the NATIVE graphics mode, draw fills real
            // pixels into the bitmap.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // Without the property the file is start.png in the working directory.
            File png = new File(System.getProperty("start.png", "start.png"));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + png.getAbsolutePath());
        } finally {
            locationBox.stop();
            medrics.stop();
        }
    }
}
