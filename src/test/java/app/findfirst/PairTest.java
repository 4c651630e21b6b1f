/*
 * Drives the pairing screen under Robolectric against a fresh StandIn server that is never paired
 * beforehand. The launcher must resolve to MainActivity with the app's resources, and typing an
 * address and code either pairs the phone or shows why not. Field 0 takes the address and field 1
 * the code, and StandIn.until waits for answers from the server.
 */
package app.findfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PairTest {
    private StandIn standIn;

    /**
     * No pair() call here, so every test starts unpaired.
     */
    @Before public void up() throws Exception { standIn = new StandIn(); }
    @After public void down() { standIn.server.stop(); }

    @Test
    public void launcherOpensThePairScreenWithTheAppsResources() {
        // Resolving the MAIN/LAUNCHER intent checks that the manifest points at MainActivity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("app.findfirst");
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), found.activityInfo.name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(StandIn.screen(activity).contains("Pair this phone with FindFirst"));
        // Looking up the entry names confirms the notification icon and the theme exist in R.
        assertEquals("ic_notification", activity.getResources().getResourceEntryName(R.drawable.ic_notification));
        assertEquals("AppTheme", activity.getResources().getResourceEntryName(R.style.AppTheme));
    }

    @Test
    public void typedAddressAndCodePairOrShowWhyNot() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The ftp address fails the address check, and the HTTPS message shows without waiting on
        // the server.
        StandIn.type(activity, 0, "ftp://server.example");
        StandIn.type(activity, 1, standIn.server.code());
        StandIn.click(activity, "Pair");
        assertTrue(StandIn.screen(activity).contains("Use HTTPS, or HTTP with a local IP address on your trusted Wi-Fi"));

        // The trailing slash is accepted, but a five-digit code is refused with the 6-digit
        // message.
        StandIn.type(activity, 0, standIn.address + "/");
        StandIn.type(activity, 1, "12345");
        StandIn.click(activity, "Pair");
        assertTrue(StandIn.screen(activity).contains("Enter the 6-digit pair code your FindFirst server shows"));

        String right = standIn.server.code();
        // Picks a six-digit code that cannot equal the real one, so the server rejects it.
        StandIn.type(activity, 1, right.equals("000000") ? "000001" : "000000");
        StandIn.click(activity, "Pair");
        StandIn.until(() -> StandIn.screen(activity).contains("wrong or was used already"));

        StandIn.type(activity, 1, right);
        StandIn.click(activity, "Pair");
        // On success the address is stored without the typed trailing slash.
        StandIn.until(() -> StandIn.screen(activity).contains("Paired with " + standIn.address));
        assertEquals(standIn.address, Api.prefs(activity).getString("server", ""));
        assertTrue(Api.paired(activity));
    }
}
