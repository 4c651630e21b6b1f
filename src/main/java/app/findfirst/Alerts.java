/*
 * Keeps two server sequence cursors in the preferences returned by Api.prefs and turns new log
 * rows into notifications: one cursor for listing alerts and one for owner events. Listing rows
 * arrive in two ways. catchUp fetches the log after the stored cursor, and live renders a
 * contiguous frame directly but drains the log when it sees a gap. Both hold one lock, so reading
 * and advancing the cursor happen together. Push wake-ups go through pushed, which reconciles
 * through catchUp before falling back to the pushed text. Separately, a persisted periodic
 * JobScheduler job drives catch-up, and update checks store the advertised release and notify once
 * per version.
 */
package app.findfirst;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The notification client: keeps the server sequence cursor, renders listing,
 * owner and update alerts, and schedules the periodic catch-up job.
 */
final class Alerts {
    /**
     * Job id shared by schedule, ensure and cancel; all three must use the same value for ensure
     * to find the pending job and for cancel to remove it.
     */
    static final int JOB = 41;
    /**
     * Accent colour given to setColor on every notification built in this class, including
     * summaries.
     */
    static final int COLOR = 0xFF0F7B4F;

    /** Serialises cursor reads and writes between catch-up and live delivery. */
    private static final Object lock = new Object();

    // Serialises draining of the owner event stream.
    private static final Object ownerLock = new Object();

    // Sets the listing cursor only when none has been stored yet.
    static void baseline(Context c, long seq) {
        // cursor returns -1 when lastSeq was never stored. An existing cursor is therefore never
        // moved by a later baseline call, even to a lower or higher seq.
        if (cursor(c) < 0) Api.prefs(c).edit().putLong("lastSeq", seq).apply();
    }

    /**
     * Called before notifying from ensure, owner and pushed; the system keeps an existing channel
     * with the same id rather than creating a duplicate.
     */
    static void channels(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("monitor", "Live alerts connection",
            NotificationManager.IMPORTANCE_LOW));
        NotificationChannel listings = new NotificationChannel("listings", "Listing alerts",
            NotificationManager.IMPORTANCE_HIGH);
        listings.setDescription("New listings, price drops and listings available again that match your searches");
        nm.createNotificationChannel(listings);
    }

    /**
     * An unset or empty server preference falls back to a built-in default address; this class
     * uses the result only for the update check and the download link.
     */
    private static String server(Context c) {
        String s = Api.prefs(c).getString("server", "");
        return s.isEmpty() ? "https://server.example" : s;
    }

    // ---------------------------------------------------------------------
    // Update awareness. The server advertises its release; the app notifies
    // once per waiting version.
    // ---------------------------------------------------------------------

    /** Current APK version from this binary's manifest, never from the server. */
    static long myVersion(Context c) {
        try {
            PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // API 28 added the long version code; older releases expose only the int versionCode
            // field. Any lookup failure yields 0.
            return Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode;
        } catch (Exception e) { return 0; }
    }

    /** Whether the advertised update is newer than this build. */
    static boolean updateWaiting(Context c) {
        SharedPreferences sp = Api.prefs(c);
        // With no advertised release stored, the advertised code passed to Updates.newer is 0.
        return Updates.newer(myVersion(c), sp.getLong("updateCode", 0));
    }

    /** Poll the server's advertised release when forced or when a check is due.
     * Stores code + display name (the name is shown in the local notification). */
    static boolean checkUpdate(Context c, boolean force) {
        SharedPreferences sp = Api.prefs(c);
        long now = System.currentTimeMillis();
        // A forced check skips Updates.due, which judges from the last check time whether another
        // check is due.
        boolean due = force || Updates.due(sp.getLong("updateCheckedAt", 0L), now);
        if (!due) return updateWaiting(c);
        // The check time is recorded before the request, so a failing server is not retried on
        // every call until the next due time.
        sp.edit().putLong("updateCheckedAt", now).apply();
        try {
            JSONObject d = Api.get(server(c), "/api/app/android");
            long code = d.optLong("versionCode", 0);
            // A missing or non-positive versionCode leaves the previously stored code and name
            // untouched.
            if (code > 0) sp.edit()
                .putLong("updateCode", code)
                .putString("updateName", Updates.name(d.optString("versionName")))
                .apply();
        } catch (Exception ignored) { /* keep last state */ }
        // Even after a failed request, the answer comes from the last stored code.
        return updateWaiting(c);
    }

    /** Surface a waiting update once per version. The code is marked only after
     * the system accepts the notification. */
    static void updateNotice(Context c) {
        SharedPreferences sp = Api.prefs(c);
        long code = sp.getLong("updateCode", 0);
        // Example: updateNotified 12 and updateCode 13 differ, so version 13 is shown once; a
        // later call with 13 still advertised returns here.
        if (!updateWaiting(c) || sp.getLong("updateNotified", 0) == code) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel("updates", "App updates",
            NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("When a new version of FindFirst is ready to install");
        nm.createNotificationChannel(ch);
        String name = sp.getString("updateName", "");
        // Tapping opens the configured server's download page in a browser.
        PendingIntent download = PendingIntent.getActivity(c, 6,
            new Intent(Intent.ACTION_VIEW, Uri.parse(server(c) + "/download"))
                .addCategory(Intent.CATEGORY_BROWSABLE),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(c, "updates")
            .setSmallIcon(R.drawable.ic_notification).setColor(COLOR)
            .setContentTitle(Updates.NOTIFICATION_TITLE)
            .setContentText(Updates.notification(name))
            .setStyle(new Notification.BigTextStyle().bigText(Updates.notification(name)))
            .setContentIntent(download).setAutoCancel(true).build();
        try {
            // The fixed tag and id 1 make a repeat post replace the earlier update alert instead
            // of stacking.
            nm.notify("findfirst-update", 1, n);
            sp.edit().putLong("updateNotified", code).apply();
        } catch (SecurityException e) {
            // No notification permission: not marked as notified, so a later
            // attempt can still show it.
        }
    }

    /**
     * Any negative value means no listing cursor has been stored; callers compare against 0, not
     * against -1 exactly.
     */
    static long cursor(Context c) { return Api.prefs(c).getLong("lastSeq", -1L); }

    /** Drain the server listing log, then the owner event stream. */
    static void catchUp(Context c) throws Exception {
        // A listing failure still reaches the caller, but only after the owner drain has run;
        // owner failures are swallowed.
        try {
            listings(c);
        } finally {
            // Owner events are fetched even when the listing drain throws.
            try { owner(c); } catch (Exception ignored) { }
        }
    }

    private static void listings(Context c) throws Exception {
        // The lock is held across the network call, so live cannot act on a cursor that this drain
        // is about to move.
        synchronized (lock) {
        long cursor = cursor(c);
        // No cursor yet: baseline from the current state instead of replaying
        // the server's history.
        if (cursor < 0) {
            JSONObject state = Api.request(c, "GET", "/api/state", null);
            // Capture the account tier from the same response.
            account(c, state);
            // A state without latestSeq baselines at 0.
            baseline(c, state.optLong("latestSeq", 0));
            return;
        }
        // Only this one response is processed; rows beyond what the server returns wait for the
        // next drain.
        JSONArray log = Api.request(c, "GET", "/api/notifications?after=" + cursor, null)
            .optJSONArray("notifications");
        // An empty or missing log leaves the cursor unchanged and sends no broadcast.
        if (log == null || log.length() == 0) return;
        // Whether every row is a plain new listing; this selects the summary copy.
        boolean newOnly = true;
        for (int i = 0; i < log.length(); i++) {
            String reason = string(log.getJSONObject(i), "reason");
            // A missing, null or empty reason counts as a plain new listing.
            if (!reason.isEmpty() && !"new".equals(reason)) newOnly = false;
        }
        // Render at most three rows, starting from the end of the log, and roll
        // the rest up into one summary.
        int shown = 0;
        // Example: five rows with seq 11 to 15 show 15, 14 and 13, then a summary counting 5; the
        // cursor still advances to 15.
        for (int i = log.length() - 1; i >= 0 && shown < 3; i--) { show(c, log.getJSONObject(i)); shown++; }
        if (log.length() > 3) summary(c, log.length(), newOnly);
        // The newest seq is taken from the last row, so the log is relied on to be ordered oldest
        // first. A last row without seq falls back to the old cursor, and the max keeps the cursor
        // from moving backwards.
        long newest = log.getJSONObject(log.length() - 1).optLong("seq", cursor);
        Api.prefs(c).edit().putLong("lastSeq", Math.max(cursor, newest)).apply();
        // Only reached when the log was non-empty. Explicit package keeps this
        // broadcast internal.
        c.sendBroadcast(new Intent("app.findfirst.UPDATE")
            .setPackage(c.getPackageName()));
        }
    }

    /** Process a live listing. A contiguous event is rendered immediately from
     * the frame; a gap drains the log from the persisted cursor. A replay is
     * ignored. */
    static void live(Context c, JSONObject n) {
        synchronized (lock) {
        long seq = n.optLong("seq", 0), cursor = cursor(c);
        if (seq <= 0 || seq <= cursor) return;
        // Example with cursor 7: seq 7 is dropped, seq 8 is shown and stored, and seq 10 drains
        // the log after 7. With no cursor, any positive seq is shown and becomes the cursor. The
        // nested listings call re-enters the same monitor, which Java allows.
        if (cursor >= 0 && seq > cursor + 1) {
            // A gap: drain the log from the stored cursor.
            try { listings(c); } catch (Exception ignored) { }
            return;
        }
        show(c, n);
        // The cursor advances even if show posted nothing, because show returns quietly on an
        // empty id or a refused notification.
        Api.prefs(c).edit().putLong("lastSeq", seq).apply();
        }
    }

    /** Null-safe field read: JSONObject.optString turns an explicit JSON null
     * into the literal text "null", which would otherwise surface in copy. */
    static String string(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key, "");
    }

    /** A random per-installation value, generated once and stored. */
    static String nonce(Context c) {
        SharedPreferences sp = Api.prefs(c);
        String n = sp.getString("alertNonce", "");
        // Any stored value that is not exactly 32 characters, including the empty default, is
        // regenerated.
        if (n.length() != 32) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            StringBuilder s = new StringBuilder();
            // Each of the 16 bytes becomes two lowercase hex digits, giving 32 characters. The
            // mask avoids sign extension of negative bytes, and Locale.ROOT keeps the digits
            // ASCII.
            for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 0xff));
            n = s.toString();
            sp.edit().putString("alertNonce", n).apply();
        }
        return n;
    }

    private static void show(Context c, JSONObject n) {
        String id = n.optString("id");
        // The id drives both the tap request code and the notification id, so rows without one are
        // skipped.
        if (id.isEmpty()) return;
        // Hand the exact alert row to the activity so the detail screen shows
        // what the notification described.
        Intent route = new Intent(c, MainActivity.class)
            .setAction("app.findfirst.OPEN_LISTING")
            .putExtra("listing", n.toString())
            .putExtra("nonce", nonce(c))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code is stable per listing.
        PendingIntent tap = PendingIntent.getActivity(c, id.hashCode(), route,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The device locale's country sets the static Deal.home before Deal.append runs below, and
        // also picks miles or kilometres for the distance text.
        String code = Locale.getDefault().getCountry();
        Deal.home = Units.home(code);
        // The distance text is empty when the field is absent or null; approximate distances get
        // the prefix "about".
        String dk = n.isNull("distanceKm") || !n.has("distanceKm") ? ""
            : (n.optBoolean("approximate") ? "about " : "") + Units.whole(n.optDouble("distanceKm"), Units.miles(code));
        // Any source other than craigslist is labelled Facebook.
        String src = "craigslist".equals(n.optString("source")) ? "Craigslist" : "Facebook";
        // Title and text from the server reason, price, title and place.
        String[] copy = Reasons.alert(string(n, "reasonText"), MainActivity.price(n), string(n, "title"),
            string(n, "location"), dk, src);
        // Add the deal estimate when the server sends one.
        String before = copy[1];
        // When Deal.append returns its input unchanged, the row is treated as having no estimate,
        // and that equality selects the sold-range fallback.
        copy[1] = Deal.append(before, MainActivity.deal(n));
        if (copy[1].equals(before)) {
            // No estimate, but sold listings exist: add their price range.
            JSONObject deal = n.optJSONObject("deal");
            JSONObject ebay = deal == null ? null : deal.optJSONObject("ebay");
            // The fallback applies only when the deal object holds an ebay object; an absent range
            // is passed as an empty string.
            if (ebay != null) copy[1] = Deal.appendSold(before, ebay.optString("range", ""));
        }
        // An empty query reads "your search" in the expanded text.
        String search = string(n, "query");
        Notification note = new Notification.Builder(c, "listings")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(COLOR)
            .setContentTitle(copy[0])
            .setContentText(copy[1])
            .setStyle(new Notification.BigTextStyle().bigText(
                copy[1] + "\nMatched “" + (search.isEmpty() ? "your search" : search) + "”"))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setGroup("matches")
            .build();
        try {
            // The id is the listing id's hash, so a later alert for the same listing replaces the
            // earlier one. A hash of exactly 1 is moved to 2, keeping id 1 out of use for listing
            // alerts.
            c.getSystemService(NotificationManager.class).notify(id.hashCode() == 1 ? 2 : id.hashCode(), note);
        } catch (SecurityException ignored) { }
    }

    /** One stable summary when more than three rows arrive in a single drain. */
    private static void summary(Context c, int count, boolean newOnly) {
        // Fixed request code and notification id 3 make each large drain replace the previous
        // summary instead of adding another.
        PendingIntent tap = PendingIntent.getActivity(c, 3, new Intent(c, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // As the group summary of "matches", this lets the system fold the individual listing
        // alerts beneath it.
        Notification note = new Notification.Builder(c, "listings")
            .setSmallIcon(R.drawable.ic_notification).setColor(COLOR)
            .setContentTitle(Reasons.summary(count, newOnly))
            .setContentText(newOnly ? "Open FindFirst to see every match found while you were offline."
                : "Open FindFirst to see new matches, price drops and listings available again.")
            .setContentIntent(tap).setAutoCancel(true).setGroup("matches").setGroupSummary(true).build();
        try { c.getSystemService(NotificationManager.class).notify(3, note); } catch (SecurityException ignored) { }
    }

    /** Store the owner flag from a state response when it is new or has
     * changed; losing owner status also clears the owner cursor. */
    static void account(Context c, JSONObject state) {
        // A null state, or one without an account object, changes nothing.
        JSONObject account = state == null ? null : state.optJSONObject("account");
        if (account == null) return;
        boolean owner = account.optBoolean("owner", false);
        SharedPreferences sp = Api.prefs(c);
        // Writes only on first sight or on a change, so repeated state reads never disturb the
        // owner cursor.
        if (sp.contains("owner") && sp.getBoolean("owner", false) == owner) return;
        SharedPreferences.Editor editor = sp.edit().putBoolean("owner", owner);
        // Dropping ownerSeq on loss of owner status makes a later regain baseline at the present
        // instead of replaying missed events.
        if (!owner) editor.remove("ownerSeq");
        editor.apply();
    }

    /**
     * Only queues removal of every owner key on the caller's editor; nothing is written until the
     * caller applies or commits it.
     */
    static void forget(SharedPreferences.Editor editor) {
        editor.remove("owner").remove("ownerSeq").remove("ownerDownloads")
            .remove("ownerTrials").remove("ownerDownloadSoundedAt");
    }

    /** Drain owner events only while the server marks the account owner. A
     * missing cursor baselines at the present and never backfills old events. */
    static void owner(Context c) throws Exception {
        SharedPreferences sp = Api.prefs(c);
        // State is fetched only when no owner flag was ever stored, and its failure propagates to
        // the caller.
        if (!sp.contains("owner")) account(c, Api.request(c, "GET", "/api/state", null));
        if (!sp.getBoolean("owner", false)) return;
        synchronized (ownerLock) {
        long cursor = sp.getLong("ownerSeq", -1), latest = 0;
        // With no cursor, only one event is requested, because only latestSeq is needed to set the
        // baseline.
        JSONObject response = ownerPage(c, Math.max(0, cursor), cursor < 0 ? 1 : Owner.PAGE);
        if (response == null) return; // owner events unavailable (403/404)
        latest = response.optLong("latestSeq", 0);
        // Example: a stored cursor of 120 and a latestSeq of 80 store 80 and show nothing.
        if (cursor < 0 || latest < cursor) {
            // A first install baselines only the present. A server now behind
            // the stored cursor also sets a fresh baseline.
            sp.edit().putLong("ownerSeq", latest).apply();
            return;
        }
        // Drain bounded pages. Trial/subscription events are collected; only
        // the newest download is kept. The cursor advances past every event.
        JSONObject latestDownload = null;
        List<JSONObject> commercial = new ArrayList<>();
        int page = 0, count = 0;
        long highest = cursor;
        while (true) {
            JSONArray events = response.optJSONArray("events");
            count = events == null ? 0 : events.length();
            for (int i = 0; i < count; i++) {
                JSONObject e = events.optJSONObject(i);
                long seq = e == null ? 0 : e.optLong("seq", 0);
                // Events at or below the starting cursor, or without a seq, are skipped, so
                // overlapping pages do not repeat alerts.
                if (seq <= cursor) continue;
                highest = Math.max(highest, seq);
                String kind = e.optString("kind");
                if ("download".equals(kind)) {
                    // Only the highest-seq download is kept, so many downloads in one drain give a
                    // single alert.
                    if (latestDownload == null || seq > latestDownload.optLong("seq")) latestDownload = e;
                } else if ("trial".equals(kind) || "subscription".equals(kind)) commercial.add(e);
            }
            // Example: cursor 100 and latest 400 with full pages process 101–150, 151–200, 201–250
            // and 251–300. The next fetch makes page reach 4, so the loop stops without reading
            // it, highest stays 300, and the remainder waits for the next drain.
            if (count < Owner.PAGE || highest >= latest) break;
            response = ownerPage(c, highest, Owner.PAGE);
            if (response == null || ++page >= 4) break;
        }
        // A 403 on a later page dropped owner status and the cursor: show and store nothing.
        if (!sp.getBoolean("owner", false)) return;
        if (latestDownload == null && commercial.isEmpty()) {
            // With nothing to show, the cursor still moves past the skipped events.
            if (highest > cursor) sp.edit().putLong("ownerSeq", highest).apply();
            return;
        }
        // Index 0 enables download alerts; index 1 enables trial and subscription alerts.
        boolean[] enabled = ownerSwitches(c);
        channels(c); ownerChannel(c);
        // Owner.downloadSounds decides whether this download may alert audibly;
        // otherwise only an already showing download alert is updated.
        if (latestDownload != null && enabled[0]) {
            long now = System.currentTimeMillis();
            boolean sound = Owner.downloadSounds(now, sp.getLong("ownerDownloadSoundedAt", 0));
            // When sound is not allowed, ownerShow only refreshes a download alert already showing
            // under the same tag; otherwise nothing is posted.
            boolean shown = ownerShow(c, latestDownload, !sound);
            // The sounded time is recorded only when an audible alert was actually posted.
            if (shown && sound) sp.edit().putLong("ownerDownloadSoundedAt", now).apply();
        }
        if (enabled[1]) {
            // Show at most the ten newest trial and subscription events.
            int floor = Math.max(0, commercial.size() - 10);
            for (int i = floor; i < commercial.size(); i++) ownerShow(c, commercial.get(i), false);
        }
        // Advance the cursor only after showing.
        if (highest > cursor) sp.edit().putLong("ownerSeq", highest).apply();
        }
    }

    /** Fetch one page of owner events. A 403 drops owner status; 403 and 404
     * yield null, other failures are rethrown. */
    private static JSONObject ownerPage(Context c, long after, int limit) throws Exception {
        try {
            return Api.request(c, "GET", "/api/owner/events?after=" + after + "&limit=" + limit, null);
        } catch (Api.Failure e) {
            // The 403 path sets the flag to false in one write with the cursor removal, rather
            // than removing it. owner() therefore finds the key present and skips the state
            // refetch next time.
            if (e.status == 403) Api.prefs(c).edit().putBoolean("owner", false).remove("ownerSeq").apply();
            if (e.status == 403 || e.status == 404) return null;
            throw e; // other failure: the cursor has not advanced, so retry
        }
    }
    private static boolean[] ownerSwitches(Context c) {
        SharedPreferences sp = Api.prefs(c);
        // Refresh when possible, otherwise use the values from the previous
        // response.
        try {
            JSONObject v = Api.request(c, "GET", "/api/owner/alerts", null);
            sp.edit().putBoolean("ownerDownloads", v.optBoolean("downloads", true))
                .putBoolean("ownerTrials", v.optBoolean("trials", true)).apply();
        } catch (Exception ignored) { }
        // A switch that was never fetched, or was missing from the response, defaults to enabled.
        return new boolean[] { sp.getBoolean("ownerDownloads", true), sp.getBoolean("ownerTrials", true) };
    }

    static void ownerChannel(Context c) {
        NotificationChannel ch = new NotificationChannel(Owner.CHANNEL, Owner.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(Owner.CHANNEL_DESCRIPTION);
        c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /**
     * Returns true only when the event notification itself was posted; the summary's result does
     * not count.
     */
    private static boolean ownerShow(Context c, JSONObject event, boolean suppressEffects) {
        String kind = event.optString("kind");
        long seq = event.optLong("seq");
        String[] copy = Owner.alert(kind, event.optLong("today", 0), event.optLong("total", 0),
            string(event, "plan"), string(event, "country"), string(event, "interval"), string(event, "currency"));
        // A null from Owner.alert means there is no copy for this kind, so nothing is shown.
        if (copy == null) return false;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Alerts are told apart by the tag built from kind and seq, while the notification id is
        // always 0.
        String tag = Owner.tag(kind, seq);
        // In silent mode an alert is posted only over one already showing under this tag.
        if (suppressEffects && !showing(nm, tag)) return false;
        // Owner.words combines the server's title and body with the built copy to give the final
        // title and text.
        String[] owned = Owner.words(string(event, "title"), string(event, "body"), copy);
        PendingIntent intent = PendingIntent.getActivity(c, 4, new Intent(c, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(c, Owner.CHANNEL)
            .setSmallIcon(R.drawable.ic_notification).setColor(COLOR)
            .setContentTitle(owned[0]).setContentText(owned[1])
            .setContentIntent(intent).setAutoCancel(true).setGroup(Owner.GROUP)
            // Silent updates of an existing tag do not alert again.
            .setOnlyAlertOnce(suppressEffects);
        // A missing or malformed "at" value makes Instant.parse throw, which leaves the builder's
        // default time.
        try { builder.setWhen(Instant.parse(event.optString("at")).toEpochMilli()).setShowWhen(true); }
        catch (RuntimeException ignored) { }
        try { nm.notify(tag, 0, builder.build()); } catch (SecurityException e) { return false; }
        // With GROUP_ALERT_CHILDREN and only-alert-once, sound comes from the child alerts, not
        // from refreshing this summary.
        Notification summary = new Notification.Builder(c, Owner.CHANNEL)
            .setSmallIcon(R.drawable.ic_notification).setColor(COLOR)
            .setContentTitle(Owner.CHANNEL_NAME).setContentText(Owner.CHANNEL_DESCRIPTION)
            .setContentIntent(intent).setAutoCancel(true).setGroup(Owner.GROUP).setGroupSummary(true)
            .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN).setOnlyAlertOnce(true).build();
        try { nm.notify(Owner.SUMMARY_TAG, 0, summary); } catch (SecurityException ignored) { }
        return true;
    }

    private static boolean showing(NotificationManager nm, String tag) {
        try {
            // Lists this app's active notifications; any runtime failure is read as not showing.
            for (StatusBarNotification n : nm.getActiveNotifications())
                if (tag.equals(n.getTag())) return true;
        } catch (RuntimeException ignored) { }
        return false;
    }

    /** A push wake-up. Ordinary pushes reconcile with the server; test and
     * trial pushes, or a failed reconcile, show the pushed text directly. */
    static void pushed(Context c, Map<String, String> data) {
        // Pushes are ignored entirely on an unpaired device.
        if (!Api.paired(c)) return;
        // A null map or a missing tag is treated as an empty tag, which takes the reconcile path.
        String tag = data != null && data.get("tag") != null ? data.get("tag") : "";
        boolean accountAlert = "trial".equals(tag);
        // Test and trial pushes are rendered directly without touching the cursor.
        if (!"test".equals(tag) && !accountAlert) {
            // Reconcile first so shown notifications come from the server log.
            try { catchUp(c); return; } catch (Api.SignedOut s) { return; }
            catch (Exception ignored) { }
            // Other failure: fall through and show rather than silently
            // losing an alert the server explicitly pushed.
        }
        String title = data != null && data.get("title") != null ? data.get("title") : "";
        String body = data != null && data.get("body") != null ? data.get("body") : "";
        // Without a title nothing is shown, even after a failed reconcile.
        if (title.isEmpty()) return;
        channels(c);
        Intent intent = new Intent(c, MainActivity.class);
        // Only account alerts get a routing action; other taps simply open MainActivity.
        if (accountAlert) intent.setAction("app.findfirst.OPEN_ACCOUNT")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent tap = PendingIntent.getActivity(c, accountAlert ? 8 : 3, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(c, "listings")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(COLOR)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(tap)
            .setAutoCancel(true);
        // Match alerts aggregate; account prompts must not hide in a group.
        if (!accountAlert) builder.setGroup("matches");
        // Example: tag "trial" gets id 8, an empty tag or "test" gets 5, and other tags use their
        // hash with 1 moved to 2. A repeated tag therefore replaces its earlier alert.
        int id = accountAlert ? 8
            : tag.isEmpty() || "test".equals(tag) ? 5
            : tag.hashCode() == 1 ? 2 : tag.hashCode();
        try { c.getSystemService(NotificationManager.class).notify(id, builder.build()); }
        catch (SecurityException ignored) { }
    }

    /** Show a sample notification on this device through the same path as a
     * pushed test message. */
    static void test(Context c) {
        // Because this goes through pushed, nothing is shown on an unpaired device.
        Map<String, String> data = new HashMap<>();
        data.put("tag", "test");
        data.put("title", "FindFirst notifications are on");
        data.put("body", "New listings, price drops and listings available again for your searches will show up like this.");
        pushed(c, data);
    }

    /** Keep a coarse, inexact periodic catch-up job. */
    static void schedule(Context c) {
        // Runs on any network connection. setPersisted keeps the job across reboots, which the
        // platform allows only with the boot-completed permission.
        JobInfo job = new JobInfo.Builder(JOB, new ComponentName(c, CatchUpJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(catchUpMs())
            .setPersisted(true)
            .build();
        // Scheduling under an existing JOB id replaces that job and restarts its period.
        c.getSystemService(JobScheduler.class).schedule(job);
    }

    /** Idempotently restore the job without resetting one with the right interval. */
    static void ensure(Context c) {
        channels(c);
        JobScheduler scheduler = c.getSystemService(JobScheduler.class);
        JobInfo pending = scheduler == null ? null : scheduler.getPendingJob(JOB);
        // A pending job with the expected interval is left alone, so its period timer is not
        // restarted. A missing job, or one with another interval, is scheduled again.
        if (pending != null && pending.getIntervalMillis() == catchUpMs()) return;
        schedule(c);
    }

    static void cancel(Context c) {
        // Removes only the job; channels and both cursors stay as they are.
        c.getSystemService(JobScheduler.class).cancel(JOB);
    }

    // Fifteen minutes, the shortest periodic job interval.
    static long catchUpMs() { return 900_000L; }
}
