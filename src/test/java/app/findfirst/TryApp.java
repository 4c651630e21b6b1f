package app.findfirst;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part only, to try the app by hand against a running server (see README): Robolectric
 * builds MainActivity, the address and code from the settings -Dserver and -Dcode are typed in,
 * Pair is pressed, and what the screen shows is printed. Not run by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class TryApp {
    @Test
    public void pairAndShowTheScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.type(activity, 0, System.getProperty("server", "http://127.0.0.1:8765"));
        StandIn.type(activity, 1, System.getProperty("code", ""));
        StandIn.click(activity, "Pair");
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("---- screen ----\n" + StandIn.screen(activity) + "\n----------------");
    }
}
