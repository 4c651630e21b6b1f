package app.findfirst;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part only, to try the app by hand against a running server (see README): Robolectric
 * builds MainActivity, the address and code from the settings -Dserver and -Dcode are typed in,
 * Pair is pressed, then each button named in -Dpress (comma-separated) in turn; after each step it
 * prints what the screen shows, the notifications posted and any screen or link opened. Not run by
 * the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class TryApp {
    @Test
    public void pairAndShowTheScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.type(activity, 0, System.getProperty("server", "http://127.0.0.1:8765"));
        StandIn.type(activity, 1, System.getProperty("code", ""));
        StandIn.click(activity, "Pair");
        print(activity, "Pair");
        for (String label : System.getProperty("press", "").split(",")) {
            if (label.trim().isEmpty()) continue;
            StandIn.click(activity, label.trim());
            print(activity, label.trim());
        }
    }

    private static void print(MainActivity activity, String step) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("---- after " + step + " ----\n" + StandIn.screen(activity));
        for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; )
            System.out.println("[opened] " + (opened.getData() != null ? opened.getData()
                : opened.getComponent() != null ? opened.getComponent().getShortClassName() : opened.getAction()));
    }
}
