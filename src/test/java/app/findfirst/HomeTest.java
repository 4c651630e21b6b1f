/*
 * Runs the flows of a paired phone under Robolectric against a StandIn server. Each test starts
 * from a fresh pairing and changes server state through admin calls. It then drives MainActivity,
 * Alerts, LiveService or TripActivity and checks screen text, posted notifications, started
 * intents and stored preferences. StandIn.until polls wherever the result arrives asynchronously.
 */
package app.findfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Instant;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The jobs done from home, against the stand-in, once the phone is paired. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * A new StandIn for each test. pair() runs before the test body, so every flow starts signed
     * in with a token in Api.prefs.
     */
    private StandIn standIn;
    private Application app;

    @Before public void up() throws Exception {
        standIn = new StandIn();
        standIn.pair();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs after every test, pass or fail, so the server is always stopped.
     */
    @After public void down() { standIn.server.stop(); }

    /**
     * setup() takes the activity through create, start and resume, so it has handled its intent
     * before the test reads the screen.
     */
    private MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * String.valueOf turns a missing title into the text "null", so a comparison fails instead of
     * throwing.
     */
    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void accountAlertShowsHomeWithTheAccountLineAndStartsTheBackgroundWork() throws Exception {
        // A past_due account opened through the OPEN_ACCOUNT action shows the payment lines.
        // Opening home also schedules the Alerts job and starts LiveService.
        standIn.admin("/admin/account", new JSONObject().put("status", "past_due"));
        MainActivity activity = open(new Intent(app, MainActivity.class).setAction("app.findfirst.OPEN_ACCOUNT"));
        StandIn.until(() -> StandIn.screen(activity).contains("Payment problem"));
        assertTrue(StandIn.screen(activity).contains("Your last payment didn't go through"));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(Alerts.JOB));
        assertEquals(LiveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void catchUpBaselinesThenShowsThreeListingsAndASummary() throws Exception {
        // The first catch-up only records a baseline and posts nothing. After five new listings,
        // the second posts four notifications (three listings plus a summary) and moves the cursor
        // to 5.
        Alerts.catchUp(app);
        assertTrue(notifications().isEmpty());
        for (int i = 1; i <= 5; i++)
            standIn.admin("/admin/listing", new JSONObject().put("title", "Desk " + i).put("price", 10 * i));
        Alerts.catchUp(app);
        assertEquals(4, notifications().size());
        assertEquals(5, Alerts.cursor(app));
    }

    @Test
    public void listingTapShowsTheRowOnlyWithThisInstallationsNonce() throws Exception {
        // The row travels in the intent as JSON text. It is shown only when the nonce equals
        // Alerts.nonce for this installation.
        JSONObject row = new JSONObject().put("id", "a1").put("title", "Oak desk").put("price", 70)
            .put("currency", "CAD").put("reasonText", "Price drop").put("location", "Leslieville")
            .put("distanceKm", 3.4).put("source", "craigslist").put("url", "http://example.com/x")
            .put("deal", new JSONObject().put("verdict", "great").put("pct", -30).put("median", 100)
                .put("low", 60).put("high", 140).put("n", 5).put("price", 70).put("scoredAt", Instant.now().toString()));
        Intent tap = new Intent(app, MainActivity.class).setAction("app.findfirst.OPEN_LISTING")
            .putExtra("listing", row.toString()).putExtra("nonce", Alerts.nonce(app));
        MainActivity activity = open(tap);
        String screen = StandIn.screen(activity);
        // The expected distance text is built through Units from the default locale's country, the
        // same way the app chooses its unit, so the check holds in any locale.
        for (String shown : new String[] {"Oak desk", "$70", "Price drop", "Leslieville · " + Units.whole(3.4, Units.miles(Locale.getDefault().getCountry())), "Craigslist",
                "Great deal", "30% under similar listings", "Similar listings nearby ask $60–$140", "Typical asking price: $100"})
            assertTrue(shown, screen.contains(shown));
        // The row's plain http link is not an accepted listing link, so tapping "Open listing"
        // shows the refusal instead of opening anything.
        StandIn.click(activity, "Open listing");
        assertTrue(StandIn.screen(activity).contains("This listing has no valid link"));

        // The same intent with any other nonce must not show the row.
        MainActivity forged = open(tap.putExtra("nonce", "0123456789abcdef0123456789abcdef"));
        assertFalse(StandIn.screen(forged).contains("Oak desk"));
    }

    @Test
    public void waitingUpdateShowsATappableBarAndANotification() throws Exception {
        // Publishing version 43, named 0.8.0, makes home show the Updates.bar text and post the
        // "update ready" notification.
        standIn.admin("/admin/version", new JSONObject().put("versionCode", 43).put("versionName", "0.8.0"));
        MainActivity activity = open(new Intent(app, MainActivity.class));
        StandIn.until(() -> StandIn.screen(activity).contains(Updates.bar("0.8.0")));
        assertEquals("FindFirst update ready", title(notifications().get(0)));
        StandIn.click(activity, Updates.bar("0.8.0"));
        // The click may start other activities first, so intents are skipped until one carries
        // data. That one must be the server's /download address.
        Intent download = shadowOf(activity).getNextStartedActivity();
        while (download.getData() == null) download = shadowOf(activity).getNextStartedActivity();
        assertEquals(standIn.address + "/download", download.getDataString());
        // The "Test notification" button posts a second notification confirming that notifications
        // work.
        StandIn.click(activity, "Test notification");
        assertEquals("FindFirst notifications are on", title(notifications().get(1)));
    }

    @Test
    public void ownerEventsRaiseOwnerNotifications() throws Exception {
        // The first Alerts.owner call comes before any event. The second, after a download event,
        // posts the owner notification.
        standIn.admin("/admin/account", new JSONObject().put("owner", true));
        Alerts.owner(app);
        standIn.admin("/admin/owner-event", new JSONObject().put("kind", "download"));
        Alerts.owner(app);
        assertTrue(notifications().stream().anyMatch(n -> title(n).equals("Someone downloaded the FindFirst app")));
    }

    @Test
    public void liveServiceShowsListingsAndOwnerEventsAndStopsWhenSignedOut() throws Exception {
        standIn.admin("/admin/account", new JSONObject().put("owner", true));
        // create() alone starts the service's work. The wait lasts until it has set the alert
        // cursor and stored ownerSeq, so the later events count as new.
        ServiceController<LiveService> live = Robolectric.buildService(LiveService.class).create();
        StandIn.until(() -> Alerts.cursor(app) >= 0 && Api.prefs(app).contains("ownerSeq"));
        standIn.admin("/admin/listing", new JSONObject().put("title", "Oak desk").put("price", 40));
        StandIn.until(() -> notifications().stream().anyMatch(n -> title(n).contains("Oak desk")));
        standIn.admin("/admin/owner-event", new JSONObject().put("kind", "trial").put("plan", "scout").put("country", "CA"));
        StandIn.until(() -> notifications().stream().anyMatch(n -> title(n).equals("New free trial: Scout")));
        // Revoking the token on the server makes the running service stop itself and clears the
        // pairing.
        String token = Api.prefs(app).getString("token", "");
        Api.leave(standIn.address, token, "");
        StandIn.until(() -> shadowOf(live.get()).isStoppedBySelf());
        assertFalse(Api.paired(app));
        live.destroy();
    }

    @Test
    public void tripAndWebAppButtons() throws Exception {
        MainActivity activity = open(new Intent(app, MainActivity.class));
        // "Trip" starts TripActivity with the server address as an extra. That activity loads
        // /app/#trip in its WebView.
        StandIn.click(activity, "Trip");
        Intent trip = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals(standIn.address, trip.getStringExtra(TripActivity.EXTRA_SERVER));
        TripActivity tripScreen = Robolectric.buildActivity(TripActivity.class, trip).setup().get();
        // The WebView is found by position, so the layout must keep it as the first child of the
        // content root.
        ViewGroup root = (ViewGroup) ((ViewGroup) tripScreen.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        assertEquals(standIn.address + "/app/#trip", shadowOf(web).getLastLoadedUrl());
        // "Open web app" hands the server's /app/ address to an outside activity.
        StandIn.click(activity, "Open web app");
        assertEquals(standIn.address + "/app/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void signOutTellsTheServerAndShowsThePairScreen() throws Exception {
        MainActivity activity = open(new Intent(app, MainActivity.class));
        // The token is read first because signing out removes it from the preferences.
        String token = Api.prefs(app).getString("token", "");
        StandIn.click(activity, "Sign out");
        assertFalse(Api.paired(app));
        assertTrue(StandIn.screen(activity).contains("Pair this phone with FindFirst"));
        // Puts the old token back for a single request and removes it again in finally. The loop
        // ends only when the server answers with Api.SignedOut, which shows the sign-out reached
        // it. Other failures retry.
        StandIn.until(() -> {
            try {
                Api.prefs(app).edit().putString("token", token).commit();
                Api.request(app, "GET", "/api/state", null);
                return false;
            } catch (Api.SignedOut out) {
                return true;
            } catch (Exception other) {
                return false;
            } finally {
                Api.prefs(app).edit().remove("token").commit();
            }
        });
    }

    @Test
    public void revokedTokenSignsOutWithTheSignedOutMessage() throws Exception {
        // The token is revoked before home opens, so home's first request comes back signed out
        // and the screen shows Api.SIGNED_OUT.
        Api.leave(standIn.address, Api.prefs(app).getString("token", ""), "");
        MainActivity activity = open(new Intent(app, MainActivity.class));
        StandIn.until(() -> StandIn.screen(activity).contains(Api.SIGNED_OUT));
        assertFalse(Api.paired(app));
    }
}
