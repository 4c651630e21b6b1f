/*
 * Builds the single status line for a search from its state, check times, failure reason and
 * counts. line is the entry point. It returns a waiting line until a check has been recorded, then
 * works out a retry phrase from nextRetryAt and plain wording for the reason through plain. It
 * returns a retrying, paused or error warning, or else a summary of when the last check ran, how
 * many listings were scanned and how many new matches were found. millis turns unreadable ISO-8601
 * text into null instead of throwing, and ago and plural supply the time and count wording.
 */
package app.findfirst;

import java.time.Instant;

/**
 * The single, presentation-only line that tells someone whether FindFirst is checking for new
 * listings, will retry, or be unable to check.
 */
public final class Checks {

    /** The plain words for a busy data provider, also used when no reason is known. */
    static final String SLOW = "Checks are running slowly";

    /** A built line, plus whether it is a warning (retrying, paused, or a failed check). */
    public static final class Line {
        public final String text;
        /**
         * True for the retrying, paused and error lines; the waiting and summary lines are not
         * warnings.
         */
        public final boolean warn;

        Line(String text, boolean warn) {
            this.text = text;
            this.warn = warn;
        }
    }

    private Checks() {
    }

    /** Turns a known notice into plain words, or empty for anything else. */
    static String plain(String notice) {
        // Matches the whole, already cleaned notice exactly, case included, so a reason with extra
        // words or other capitals falls to the default and the caller shows it raw; callers must
        // pass a non-null string, as a switch on null throws NullPointerException.
        switch (notice) {
            case "marketplace unavailable":
                return "checks aren't getting through right now";
            case "data provider unavailable":
                return "FindFirst can't check Marketplace right now";
            case "data provider busy":
                return SLOW;
            case "daily lookup limit reached":
                return "today's checks are used up";
            case "lookup allowance used up":
                return "checks are used up for now";
            default:
                return "";
        }
    }

    /**
     * Builds the line from a search's state. {@code checkedAt} and {@code nextRetryAt} are ISO-8601
     * instants and {@code now} is epoch millis; {@code reason} is the short phrase recorded when a
     * lookup fails.
     */
    public static Line line(String state, String checkedAt, String nextRetryAt, String reason,
            long listingCount, long newMatches, long now) {
        // A missing check time is tested before anything else, so the state and reason are not
        // looked at until a check has been recorded.
        if (checkedAt == null) {
            return new Line("Waiting for the first check", false);
        }

        Long retryAt = millis(nextRetryAt);
        // Rounds the time left up to whole minutes: a retry 90 seconds away gives ceil(1.5) = 2,
        // "in 2 minutes", and one 30 seconds away gives "in 1 minute"; a missing, malformed or
        // past retry time leaves wait at 0 and reads "shortly".
        long wait = retryAt == null ? 0 : (long) Math.ceil((retryAt - now) / 60000.0);
        String retryPhrase = wait >= 1 ? "in " + plural(wait, "minute", "minutes") : "shortly";

        // Collapses runs of whitespace and control characters to single spaces, so "data
        // provider\n busy" still matches its plain wording.
        String raw = reason == null ? "" : reason.replaceAll("[\\s\\p{Cntrl}]+", " ").trim();
        String plain = plain(raw);

        // With reason "timeout" this gives "Trying again in 2 minutes (timeout)"; with "data
        // provider busy" it gives "Checks are running slowly, trying again in 2 minutes".
        if ("retrying".equals(state)) {
            // An unrecognised reason is shown as given; no reason at all reads as slow checks.
            String text = plain.isEmpty() && !raw.isEmpty()
                    ? "Trying again " + retryPhrase + " (" + raw + ")"
                    : (plain.isEmpty() ? SLOW : plain) + ", trying again " + retryPhrase;
            return new Line(text, true);
        }
        if ("paused".equals(state)) {
            // A known notice wins, then the raw reason, and only an empty reason reads "checks are
            // on hold"; "daily lookup limit reached" gives "Paused: today's checks are used up".
            String cause = !plain.isEmpty() ? plain : raw.isEmpty() ? "checks are on hold" : raw;
            return new Line("Paused: " + cause, true);
        }
        if ("error".equals(state)) {
            // The recorded reason is not shown in the error line.
            return new Line("The last check didn't work, trying again " + retryPhrase, true);
        }

        // Any state other than the three above lands here, and an unreadable checkedAt still gets
        // a summary, shown as "just now".
        Long checkedMillis = millis(checkedAt);
        String discovered = newMatches > 0 ? plural(newMatches, "new match", "new matches") : "nothing new";
        // Checked 125 minutes ago with 40 listings and 3 matches reads "Checked 2 hours ago · 40
        // listings scanned · 3 new matches"; a negative listing count is shown as 0.
        return new Line("Checked " + (checkedMillis == null ? "just now" : ago(checkedMillis, now))
                + DOT + plural(Math.max(0, listingCount), "listing", "listings") + " scanned" + DOT + discovered, false);
    }

    /** "just now", "N minutes ago", "N hours ago", or "N days ago" relative to {@code now}, coarsened. */
    public static String ago(long millis, long now) {
        // A time in the future clamps to zero seconds and reads "just now"; each unit is
        // truncated, so 7,199 seconds is "1 hour ago".
        long seconds = Math.max(0, (now - millis) / 1000);
        if (seconds < 60) {
            return "just now";
        }
        if (seconds < 3600) {
            return plural(seconds / 60, "minute", "minutes") + " ago";
        }
        if (seconds < 86400) {
            return plural(seconds / 3600, "hour", "hours") + " ago";
        }
        return plural(seconds / 86400, "day", "days") + " ago";
    }

    /** "1 minute" / "5 minutes" etc., using {@code many} for anything but one. */
    static String plural(long count, String one, String many) {
        // Zero and negative counts take the plural form, as in "0 minutes".
        return count + " " + (count == 1 ? one : many);
    }

    /** Epoch millis for an ISO-8601 instant, or null when it is missing or malformed. */
    static Long millis(String iso) {
        if (iso == null || iso.isEmpty()) {
            return null;
        }
        try {
            // Any parse failure, such as a date with no time part, is caught and reported as null
            // rather than thrown.
            return Instant.parse(iso).toEpochMilli();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** A middot with a space either side, separating the facts in a line. */
    private static final String DOT = " \u00B7 ";
}
