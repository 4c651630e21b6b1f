/*
 * The app's one main screen, built in code. Unpaired, it shows the pair form: a server address
 * checked by Endpoint.normalize and a code checked by Signup.code, sent to /api/pair. Paired, it
 * shows home: the account line from /api/state, the update bar, and buttons for a test
 * notification, the trip screen, the web app and sign-out; it keeps the catch-up job and the live
 * service running. A listing notification's tap shows that listing, when its nonce is this
 * installation's. Network calls run on one background thread and post their results back; a 401
 * anywhere signs the phone out.
 */
package app.findfirst;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pairing, home, listing detail and sign-out. */
public final class MainActivity extends Activity {
    static final String OPEN_LISTING = "app.findfirst.OPEN_LISTING";

    /**
     * One background thread for every network job on this screen, so jobs run one at a time in the
     * order they were queued. onDestroy calls shutdownNow on it, which interrupts the running job
     * and drops any still waiting, including a queued sign-out call to the server.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /** The screen's column inside the ScrollView; each screen clears and refills it. */
    private LinearLayout page;
    /** The line where errors and results are told. */
    private TextView message;

    /** Background work that may fail; its result goes back to the main thread. */
    interface Job<T> { T run() throws Exception; }
    /**
     * The main-thread half of a job. off calls it only when the job returned normally and the
     * activity has not been destroyed by the time the result is posted.
     */
    interface Then<T> { void done(T result); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every screen draws into one vertical column padded 16dp inside a ScrollView, so a long
        // listing or account note scrolls instead of being cut off. show then picks the first
        // screen from the launching intent.
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        page.setPadding(pad, pad, pad, pad);
        scroll.addView(page);
        setContentView(scroll);
        show(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so a later getIntent returns this tap rather than the one that first
        // launched the activity.
        setIntent(intent);
        show(intent);
    }

    @Override
    protected void onDestroy() {
        work.shutdownNow();
        super.onDestroy();
    }

    /** A listing tap with this installation's nonce shows that listing; otherwise home or pairing. */
    private void show(Intent intent) {
        // String.equals returns false for a null extra, so an intent without a nonce, or with
        // another installation's nonce, never opens the listing screen.
        if (intent != null && OPEN_LISTING.equals(intent.getAction())
                && Alerts.nonce(this).equals(intent.getStringExtra("nonce"))) {
            try {
                // An extra that doesn't parse as a JSON object throws here and lands in the catch
                // below, so a bad tap still ends on home or pairing.
                listing(new JSONObject(intent.getStringExtra("listing")));
                return;
            } catch (Exception unreadable) {
                // Not a listing row: the usual screen follows.
            }
        }
        if (Api.paired(this)) home(); else pairScreen();
    }

    // ---------------------------------------------------------------------
    // Pairing
    // ---------------------------------------------------------------------

    private void pairScreen() {
        // clear also nulls message, so any say() call between here and the new message line at the
        // end does nothing.
        clear();
        heading("Pair this phone with FindFirst");
        text("Type your FindFirst server's address and the pair code it shows.");
        EditText server = field("Server address, like https://server.example", InputType.TYPE_TEXT_VARIATION_URI);
        // The saved address is kept through sign-out, so re-pairing starts with the last server
        // already filled in.
        server.setText(Api.prefs(this).getString("server", ""));
        EditText code = field("Pair code", InputType.TYPE_CLASS_TEXT);
        Flow buttons = buttons();
        // The lambda reads both fields when the button is tapped, not when the screen is built.
        button(buttons, "Pair", v -> pair(server.getText().toString(), code.getText().toString()));
        message = text("");
    }

    private void pair(String rawServer, String rawCode) {
        String server;
        try {
            // Both inputs are checked on the phone before any network call. A refused address
            // shows normalize's own message, and a refused code, reported as null by Signup.code,
            // shows the fixed hint.
            server = Endpoint.normalize(rawServer);
        } catch (IllegalArgumentException bad) {
            say(bad.getMessage());
            return;
        }
        String code = Signup.code(rawCode);
        if (code == null) {
            say("Enter the 6-digit pair code your FindFirst server shows");
            return;
        }
        say("Pairing…");
        // The job posts the code and reads "token", with "" standing for a missing token.
        // Transport errors, Api.Failure and sign-out are handled by off and never reach the lambda
        // below.
        off(() -> Api.open(server, "/api/pair", new JSONObject().put("code", code)).optString("token", ""),
                token -> {
                    if (token.isEmpty()) {
                        say("FindFirst didn't send a sign-in. Try again.");
                        return;
                    }
                    // The normalized server and the token are saved in one edit, so later requests
                    // never see a token without its matching server.
                    Api.prefs(this).edit().putString("server", server).putString("token", token).apply();
                    home();
                });
    }

    // ---------------------------------------------------------------------
    // Home
    // ---------------------------------------------------------------------

    private void home() {
        clear();
        // This stored address feeds the download link, the trip screen extra and the web app link,
        // all built as the screen is drawn.
        String server = Api.prefs(this).getString("server", "");
        heading("FindFirst");
        text("Paired with " + server);
        // These three lines are placeholders that the background job below fills in. The note and
        // update views stay hidden until there is something to show.
        TextView line = text("Loading your account…");
        TextView note = text("");
        note.setVisibility(View.GONE);
        TextView update = text("");
        update.setVisibility(View.GONE);
        update.setOnClickListener(v -> open(Uri.parse(server + "/download")));
        Flow buttons = buttons();
        button(buttons, "Test notification", v -> Alerts.test(this));
        button(buttons, "Trip", v -> startActivity(new Intent(this, TripActivity.class)
                .putExtra(TripActivity.EXTRA_SERVER, server)));
        button(buttons, "Open web app", v -> {
            try {
                // Endpoint.webApp can refuse the address with IllegalArgumentException; its
                // message goes to the message line instead of opening anything.
                open(Uri.parse(Endpoint.webApp(server)));
            } catch (IllegalArgumentException refused) {
                say(refused.getMessage());
            }
        });
        // An empty reason leaves the pair screen's message line blank.
        button(buttons, "Sign out", v -> signOut(""));
        message = text("");

        Alerts.ensure(this);
        // Called on every visit to home. If the service is already running, starting it again
        // creates no second copy, and onStartCommand stops it when the phone is no longer paired.
        LiveService.start(this);
        askForNotifications();
        // The steps run in order on the work thread. A 401 from any of them becomes Api.SignedOut
        // and signs the phone out through off. Only the owner step's other failures are swallowed,
        // so an owner error never hides the account line.
        off(() -> {
            JSONObject state = Api.request(this, "GET", "/api/state", null);
            Alerts.account(this, state);
            Alerts.checkUpdate(this, false);
            Alerts.updateNotice(this);
            try {
                Alerts.owner(this);
            } catch (Api.SignedOut out) {
                throw out;
            } catch (Exception ownerUnavailable) {
                // Owner alerts wait for the next run.
            }
            return state;
        }, state -> {
            JSONObject account = state.optJSONObject("account");
            // A state without "account" is read as an empty object, so the Billing calls still
            // receive their fields, just absent ones.
            if (account == null) account = new JSONObject();
            // The clock uses the device's zone, locale and 24-hour setting, so dates read the way
            // the phone shows time elsewhere.
            Billing.Clock clock = new Billing.Clock(ZoneId.systemDefault(), Locale.getDefault(),
                    DateFormat.is24HourFormat(this));
            String status = Alerts.string(account, "status");
            boolean cancelPending = account.optBoolean("cancelPending");
            // The ends are passed as raw JSON values because Billing reads epoch seconds, epoch
            // milliseconds and ISO strings as the same instant. BillingTest feeds JAN_2, 1000 ×
            // JAN_2 and "2024-01-02T13:00:00Z".
            Object trialEnd = account.opt("trialEnd"), periodEnd = account.opt("periodEnd");
            Billing.Line shown = Billing.line(status, cancelPending, trialEnd, periodEnd, clock);
            line.setText(shown.text);
            // The red is never reset, because each home visit builds fresh views.
            if (shown.warn) line.setTextColor(Color.rgb(176, 0, 32));
            Billing.Note explained = Billing.note(status, cancelPending, false, trialEnd, periodEnd, clock);
            if (explained != null) {
                // When the note has a title, it sits on its own line above the text.
                note.setText(explained.title == null ? explained.text : explained.title + "\n" + explained.text);
                note.setVisibility(View.VISIBLE);
            }
            if (Alerts.updateWaiting(this)) {
                update.setText(Updates.bar(Api.prefs(this).getString("updateName", "")));
                update.setVisibility(View.VISIBLE);
            }
        });
    }

    /** Asks once, on API 33 and later, to post notifications. */
    private void askForNotifications() {
        SharedPreferences prefs = Api.prefs(this);
        // The flag is saved before the request, so a refused or dismissed prompt is never shown
        // again from here.
        if (Build.VERSION.SDK_INT < 33 || prefs.getBoolean("askedNotifications", false)) return;
        prefs.edit().putBoolean("askedNotifications", true).apply();
        requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    /**
     * Signs this phone out: the server is told off the main thread, the token and owner keys go,
     * the catch-up job and the live service stop, and the pair screen shows why.
     */
    private void signOut(String why) {
        SharedPreferences prefs = Api.prefs(this);
        // Both values are read before forget removes the token; the server call on the work thread
        // needs them afterwards.
        String server = prefs.getString("server", ""), token = prefs.getString("token", "");
        work.execute(() -> Api.leave(server, token, ""));
        forget(this);
        // say must come after pairScreen, because pairScreen replaces the message line; called
        // earlier, the reason would land on a line that is about to be removed.
        pairScreen();
        say(why);
    }

    /** What signing out does on this phone; the live service calls it too. */
    static void forget(Context c) {
        // Only the token is removed here, so the server address survives for the pair screen.
        // Alerts.forget adds its removals to the same editor, so everything goes in one apply. The
        // method takes only a Context because LiveService calls it from its poll thread when it
        // sees a 401.
        SharedPreferences.Editor editor = Api.prefs(c).edit().remove("token");
        Alerts.forget(editor);
        editor.apply();
        Alerts.cancel(c);
        LiveService.stop(c);
    }

    // ---------------------------------------------------------------------
    // Listing detail
    // ---------------------------------------------------------------------

    private void listing(JSONObject row) {
        clear();
        // The isNull check is needed because Android's optString turns a JSON null into the text
        // "null" instead of the fallback.
        heading(row.isNull("title") ? "Listing" : row.optString("title", "Listing"));
        text(price(row));
        String reason = Reasons.text(Alerts.string(row, "reasonText"));
        if (!reason.isEmpty()) text(reason);
        String country = Locale.getDefault().getCountry();
        String place = Alerts.string(row, "location");
        // A distance is shown only when distanceKm is non-null, in miles or kilometres chosen by
        // the device country. It gets "about " when approximate and follows the location after " ·
        // ", for example "Toronto · about " plus the formatted distance.
        if (!row.isNull("distanceKm")) {
            String distance = (row.optBoolean("approximate") ? "about " : "")
                    + Units.whole(row.optDouble("distanceKm"), Units.miles(country));
            place = place.isEmpty() ? distance : place + " · " + distance;
        }
        if (!place.isEmpty()) text(place);
        // Any source other than exactly "craigslist" is labelled Facebook.
        text("craigslist".equals(row.optString("source")) ? "Craigslist" : "Facebook");
        // Deal.home is static and changes how amounts print: DealTest shows USD 12.5 as "$12.50"
        // once home is "USD", but 1234 USD as "US$1,234" with no home set. It is set from the
        // country before each deal is built.
        Deal.home = Units.home(country);
        Deal deal = deal(row);
        if (deal != null) {
            TextView badge = text(deal.badge());
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            text(deal.compare());
            text(deal.line());
            text(deal.typical());
            // Empty condition or flip notes add no line.
            if (!deal.condition.isEmpty()) text(deal.condition);
            if (!deal.flip.isEmpty()) text(deal.flip);
        }
        Flow buttons = buttons();
        button(buttons, "Open listing", v -> {
            try {
                // The listing URL is opened only if Endpoint.listingUrl admits it; a refusal shows
                // its message instead.
                open(Uri.parse(Endpoint.listingUrl(row.optString("url"))));
            } catch (IllegalArgumentException refused) {
                say(refused.getMessage());
            }
        });
        // show(null) skips the listing branch and goes to home or pairing by the current pairing
        // state.
        button(buttons, "Home", v -> show(null));
        message = text("");
    }

    /** The row's price in its currency, or "Price n/a" when it has no usable price. */
    static String price(JSONObject row) {
        double price = row.optDouble("price", Double.NaN);
        // A missing price reads as NaN, so missing, infinite and negative prices all print "Price
        // n/a". Zero goes through to Deal.price, which DealTest shows prints "Free".
        if (!Double.isFinite(price) || price < 0) return "Price n/a";
        return Deal.price(price, Alerts.string(row, "currency"));
    }

    /** The row's deal verdict, or null when it has none or Deal refuses it. */
    static Deal deal(JSONObject row) {
        JSONObject d = row.optJSONObject("deal");
        if (d == null) return null;
        List<Deal.Comp> comps = new ArrayList<>();
        JSONArray rows = d.optJSONArray("comps");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject c = rows.optJSONObject(i);
            // Each comp is passed through with NaN standing for a missing price; Deal.of decides
            // which comps to keep.
            if (c != null) comps.add(new Deal.Comp(Alerts.string(c, "title"), c.optDouble("price", Double.NaN),
                    Alerts.string(c, "currency"), Alerts.string(c, "seenAt"), Alerts.string(c, "url")));
        }
        // Deal.of returns null when the parts disagree, for example a "great" verdict whose pct
        // doesn't match the price against the median. Passing the current time also makes it
        // refuse a scan older than Deal.SHOW_MS.
        Deal deal = Deal.of(Alerts.string(d, "verdict"), d.optDouble("pct", Double.NaN),
                d.optDouble("median", Double.NaN), d.optDouble("low", Double.NaN),
                d.optDouble("high", Double.NaN), d.optDouble("n", Double.NaN), Alerts.string(d, "currency"),
                Alerts.string(d, "scoredAt"), comps, d.optDouble("price", Double.NaN), Alerts.string(d, "hinted"),
                System.currentTimeMillis());
        // withNotes runs only when either note key exists, and it cleans the text. DealTest shows
        // "Condition:  Like new" collapse to one space and "resale maybe" dropped to "".
        if (deal != null && (d.has("condition") || d.has("flip"))) {
            deal = deal.withNotes(Alerts.string(d, "condition"), Alerts.string(d, "flip"));
        }
        return deal;
    }

    // ---------------------------------------------------------------------
    // Views and threads
    // ---------------------------------------------------------------------

    /** Runs job off the main thread; its result, a sign-out or its error comes back here. */
    private <T> void off(Job<T> job, Then<T> then) {
        // Each outcome is posted back to the main thread and dropped when the activity is already
        // destroyed, so a late result never touches views of a finished screen.
        work.execute(() -> {
            try {
                T result = job.run();
                runOnUiThread(() -> { if (!isDestroyed()) then.done(result); });
            } catch (Api.SignedOut out) {
                runOnUiThread(() -> { if (!isDestroyed()) signOut(Api.SIGNED_OUT); });
            } catch (Exception failed) {
                // Api.Failure messages are shown as they are; any other exception, such as a
                // timeout, gets the generic reachability hint.
                String why = failed instanceof Api.Failure ? failed.getMessage()
                        : "FindFirst couldn't be reached. Check the address and your connection.";
                runOnUiThread(() -> { if (!isDestroyed()) say(why); });
            }
        });
    }

    private void open(Uri uri) {
        try {
            // CATEGORY_BROWSABLE limits the handlers to apps that accept browser links. If none is
            // installed, startActivity throws and the message line reports it.
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception nobrowser) {
            say("No app found to open this link");
        }
    }

    private void say(String text) {
        // Does nothing between clear() and the point where the current screen creates its message
        // line.
        if (message != null) message.setText(text);
    }

    private void clear() {
        page.removeAllViews();
        message = null;
    }

    private TextView heading(String text) {
        TextView view = text(text);
        view.setTextSize(22);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private TextView text(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setPadding(0, dp(4), 0, dp(4));
        page.addView(view);
        return view;
    }

    private EditText field(String hint, int type) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setSingleLine(true);
        // The variation passed in is combined with TYPE_CLASS_TEXT, so the URI hint becomes a text
        // field with a URI keyboard.
        view.setInputType(InputType.TYPE_CLASS_TEXT | type);
        page.addView(view);
        return view;
    }

    private Flow buttons() {
        Flow flow = new Flow(this).gaps(dp(8), dp(8));
        page.addView(flow);
        return flow;
    }

    private void button(Flow flow, String label, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(click);
        flow.addView(button);
    }

    private int dp(int value) {
        // Scales by screen density and rounds: 16dp at density 2.625 is 42 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
