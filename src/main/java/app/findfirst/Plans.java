/*
 * Builds user-facing plan wording from numbers, falling back to generic text when a value is out
 * of range.
 */
package app.findfirst;

/** How plan details are phrased. */
public final class Plans {

    private Plans() {}

    /** The interval is in minutes; phrase it the way it recurs, or generically
     * when it is out of range. */
    public static String schedule(int minutes) {
        if (minutes <= 0 || minutes > 24 * 60) return "on your plan's schedule";
        // The night interval is four times the day one: 15 gives "every 15 minutes (every 60
        // minutes …)".
        return "every " + minutes + " minutes (every "
                + minutes * 4 + " minutes from midnight to 6 am, your search's local time)";
    }

    /** "Try free for N hours", with a cut to days so a 168-hour trial doesn't read
     * as "168 hours". Implausible windows fall back to a bare CTA. */
    public static String trial(int hours) {
        if (hours <= 0 || hours > 24 * 31) return "Free trial";
        // 48 gives "2 days" and 36 gives "36 hours". 24 stays "24 hours" because this branch needs
        // more than 24.
        if (hours > 24 && hours % 24 == 0) return "Try free for " + (hours / 24) + " days";
        return "Try free for " + hours + " hours";
    }

    /**
     * The readable line under a search's title. A given result is taken
     * verbatim; otherwise the line is phrased from the search's state.
     */
    public static String searchLine(boolean active, boolean starting,
            String result, int runMinutes) {
        // A non-empty result wins over both the paused and the starting state.
        if (result != null && !result.isEmpty()) return result;
        if (!active) return "Paused";
        if (starting) return "Starts when your plan starts";
        return "Checked " + schedule(runMinutes);
    }
}
