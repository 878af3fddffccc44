// Host launcher: starts the replacement backend, places the seed's lock C8:01:00:00:00:01 in range, and starts the
// app in Robolectric, its host here, the way a phone's launcher would; it saves what the screen shows as
// target/screens/start.png. With -Dstart.user=NAME -Dstart.password=PW it logs in on the login screen first.
package stubs.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import dk.prirevel.danalock.KeychainPagerActivity2;
import dk.prirevel.danalock.R;
import dk.prirevel.danalock.services.RestAdapterBuilder;
import dk.prirevel.danalock.user.LoginActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendServer;
import stubs.lock.StandInLock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BackendServer server = BackendServer.start(0);
        RestAdapterBuilder.saveAlternateUrl(server.url(), context);
        System.out.println("Backend: " + server.url());
        StandInLock.install("C8:01:00:00:00:01", "EBESExQVFhcYGRobHB0eHw==").placeInRange();
        Activity top = launch(context);
        String user = System.getProperty("start.user");
        if (user != null && !user.isEmpty() && top instanceof LoginActivity) {
            ((EditText) top.findViewById(R.id.editTextLoginUsername)).setText(user);
            ((EditText) top.findViewById(R.id.editTextLoginPassword)).setText(System.getProperty("start.password"));
            top.findViewById(R.id.buttonLogin).performClick();
            for (int i = 0; i < 500 && !top.isFinishing(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            top = Robolectric.buildActivity(KeychainPagerActivity2.class).setup().get();
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
        }
        save(top, new File("target/screens/start.png"));
        System.out.println("The app shows " + top.getClass().getSimpleName() + ": target/screens/start.png");
    }

    /** Starts the launcher activity, then each activity it starts on top of itself; returns the one on top. */
    public static Activity launch(Context context) throws ClassNotFoundException {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity top = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        Intent next;
        // Unlike a phone, where the system resolves every started intent, only an intent that
        // names a component in the app's own package is followed, built and set up in turn. An
        // implicit intent, or one aimed at another package, ends the chain. Only the first
        // activity each one starts is read before moving on to that new activity, so any later
        // starts from the same activity are never shown.
        while ((next = shadowOf(top).getNextStartedActivity()) != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(context.getPackageName())) {
            top = Robolectric.buildActivity(activityClass(next), next).setup().get();
        }
        ShadowLooper.idleMainLooper();
        return top;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Draws the activity's window into a PNG. */
    public static void save(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
