/*
 * Turns an owner feed row into notification wording and routing. alert builds the title and body
 * from the row's kind, words lets a supplied title and body replace them, and tag and setting pick
 * the notification tag and preference key. downloadSounds limits how often a download alert may
 * make a sound. Helpers format counts with US digit grouping and map plan and country codes to
 * names. Coalescer stands apart: one atomic flag keeps at most one pending run of its task on the
 * executor.
 */
package app.findfirst;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owner alerts: how a feed row about a download, a new free trial or a new
 * subscription is worded and tagged as a notification on this device.
 */
public final class Owner {

    public static final int PAGE = 50;
    /**
     * Two minutes; used by downloadSounds.
     */
    public static final long DOWNLOAD_GAP_MS = 2 * 60 * 1000L;
    private static final char DOT = '\u00B7';

    public static final String GROUP = "owner";
    public static final String CHANNEL = "owner";
    public static final String CHANNEL_NAME = "Owner alerts";
    public static final String CHANNEL_DESCRIPTION = "App downloads, new free trials and new subscriptions";
    public static final String SUMMARY_TAG = "owner-summary";

    private Owner() {}

    /** The alert lines for one feed row, or null when there is nothing to raise. */
    public static String[] alert(String kind, long today, long total,
            String plan, String country, String interval, String actor) {
        // Kinds are compared exactly; any kind other than the three handled here, including null,
        // returns null.
        if ("download".equals(kind)) {
            return new String[] {
                    "Someone downloaded the FindFirst app",
                    ordinal(today) + " today " + DOT + " " + count(total) + " in total" };
        }
        if ("trial".equals(kind) || "subscription".equals(kind)) {
            // Country comes first, then the cycle and the provider, each only when present. For
            // "AU", "month" and an empty actor, the line is "Australia · monthly".
            StringBuilder line = new StringBuilder(countryName(country));
            String cycle = intervalWord(interval);
            String provider = clean(actor, 60);
            if (cycle != null) {
                line.append(' ').append(DOT).append(' ').append(cycle);
            }
            if (!provider.isEmpty()) {
                line.append(' ').append(DOT).append(' ').append(provider);
            }
            // The title has the form "New free trial: Hunter", using planName for the plan.
            return new String[] {
                    ("subscription".equals(kind)
                            ? "New subscription" : "New free trial")
                            + ": " + planName(plan),
                    line.toString() };
        }
        return null;
    }

    /** A given title and body, or the fallback when either is empty. */
    public static String[] words(String title, String body, String[] fallback) {
        // Both texts are cleaned and capped at 120 chars. If either is blank, the whole fallback
        // is returned, so a given title is never paired with a fallback body.
        String head = clean(title, 120);
        String text = clean(body, 120);
        return head.isEmpty() || text.isEmpty() ? fallback : new String[] { head, text };
    }

    /** Downloads share one tag; each trial and subscription gets its own. */
    public static String tag(String kind, long id) {
        // Any kind other than "download" or "subscription", including null, gets the trial form of
        // the tag.
        return "download".equals(kind)
                ? "owner-downloads" : ("subscription".equals(kind)
                        ? "owner-sub-" + id : "owner-trial-" + id);
    }

    public static String setting(String kind) {
        // Every kind other than "download", including null, maps to "trials".
        return "download".equals(kind) ? "downloads" : "trials";
    }

    public static String ordinal(long n) {
        // The tens digit is checked first so 11 to 13 take "th": 11 gives "11th", 112 gives
        // "112th" and 21 gives "21st". abs lets -2 give "-2nd".
        long tens = Math.abs(n) % 100, ones = Math.abs(n) % 10;
        String suffix = tens >= 11 && tens <= 13 ? "th"
                : ones == 1 ? "st" : ones == 2 ? "nd" : ones == 3 ? "rd" : "th";
        return count(n) + suffix;
    }

    static String count(long n) {
        // Locale.US fixes comma grouping whatever the device locale: 1234567 gives "1,234,567".
        return String.format(Locale.US, "%,d", n);
    }

    static String planName(String plan) {
        String p = clean(plan, 60);
        // Matching is exact and lowercase; any other non-empty value, such as "Scout", is shown as
        // cleaned.
        switch (p) {
            case "scout": return "Scout";
            case "hunter": return "Hunter";
            case "owner": return "Owner";
            case "pro": return "Pro";
            default: return p.isEmpty() ? "Unknown plan" : p;
        }
    }

    static String countryName(String code) {
        String c = clean(code, 60);
        switch (c) {
            case "US": return "United States";
            case "AU": return "Australia";
            case "CA": return "Canada";
            default:
                // Any other value is shown only when it looks like a two-letter code.
                return c.matches("[A-Z]{2}") ? c : "Country not given";
        }
    }

    static String intervalWord(String interval) {
        // Any other value, including null, gives null, and alert then leaves the cycle out.
        return "month".equals(interval) ? "monthly"
                : "year".equals(interval) ? "yearly" : null;
    }

    private static String clean(String v, int max) {
        if (v == null) return "";
        String c = v.replaceAll("[\\s\\p{Cntrl}]+", " ").trim();
        // The cut counts chars, and the second trim removes a space the cut leaves at the end.
        return c.length() > max ? c.substring(0, max).trim() : c;
    }

    /**
     * Whether a download alert may make a sound: only when none has rung yet,
     * the clock went backwards, or the gap since the last one has passed.
     */
    public static boolean downloadSounds(long now, long lastRang) {
        // With lastRang 0 it returns true. At lastRang plus 119,999 ms it returns false, and at
        // plus 120,000 ms it returns true.
        return lastRang <= 0 || now < lastRang || now - lastRang >= DOWNLOAD_GAP_MS;
    }

    /** Collapses wakes that arrive while a run is already queued into that one run. */
    public static final class Coalescer {

        /**
         * Set by the wake that posts the run and cleared when that run starts.
         */
        private final AtomicBoolean queued = new AtomicBoolean();
        private final Executor executor;
        private final Runnable task;

        public Coalescer(Executor executor, Runnable task) {
            this.executor = executor;
            this.task = task;
        }

        /** Posts the work unless one is already waiting to run. Safe to call
         * from any thread, including while the executor is shutting down. */
        public void wake() {
            // Only the caller that flips the flag from false to true posts a run; every other
            // caller returns at once.
            if (!queued.compareAndSet(false, true)) return;
            try {
                executor.execute(() -> {
                    // Cleared before the task runs, so a wake arriving mid-run posts a fresh run
                    // rather than being absorbed by the current one.
                    queued.set(false);
                    task.run();
                });
            } catch (RuntimeException closing) {
                // The executor refused the task; let a later wake try again.
                queued.set(false);
            }
        }
    }
}
