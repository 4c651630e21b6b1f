/*
 * Decides when to ask the server for a newer build and phrases the update bar and notification.
 * name gates which version strings may appear in text, bar and notification build wording around
 * it, and due and newer are the timing and comparison checks.
 */
package app.findfirst;

/**
 * Pure rules for the in-app updater: when to look, what to show, and which copy says it.
 */
public final class Updates {
    private Updates() {}

    /** How often the app asks whether a newer build exists. */
    public static final long CHECK_MS = 6L * 60 * 60 * 1000;

    /** Title of the update notification. */
    public static final String NOTIFICATION_TITLE = "FindFirst update ready";

    /**
     * The version as shown to people: the given version if it is plain dotted numbers,
     * otherwise empty.
     */
    public static String name(String version) {
        // Needs two to four dot-separated groups of one to four digits: "1.2.3" passes, "1" and
        // "1.2-beta" give "".
        if (version == null || !version.matches("[0-9]{1,4}(\\.[0-9]{1,4}){1,3}")) return "";
        return version;
    }

    /**
     * The in-app bar. Names the version when it is known, and never invents one when it is
     * not (an empty name reads "FindFirst has an update", not "FindFirst  is ready").
     */
    public static String bar(String version) {
        String n = name(version);
        // "1.4" gives "FindFirst 1.4 is ready. Update to get the latest fixes."
        return "FindFirst " + (n.isEmpty() ? "has an update" : n + " is ready")
                + ". Update to get the latest fixes.";
    }

    /** The notification text: names the version when it is known. */
    public static String notification(String version) {
        String n = name(version);
        return "Tap to download " + (n.isEmpty() ? "the new version" : "version " + n)
                + ", then open the file to install it. Your searches and sign-in stay.";
    }

    /**
     * Whether the server should be asked again: never checked, a last check in the future
     * (the clock stepped back), or at least CHECK_MS since the last check.
     */
    public static boolean due(long lastCheckMs, long now) {
        // With CHECK_MS of six hours, a check at 1,000 is next due at 21,601,000; a lastCheckMs of
        // zero or less means never checked.
        return lastCheckMs <= 0 || now < lastCheckMs || now - lastCheckMs >= CHECK_MS;
    }

    /** Whether what the server offers is actually ahead of this build. */
    public static boolean newer(long current, long remote) {
        // A current of zero or less, meaning an unknown build, never counts anything as newer.
        return current > 0 && remote > current;
    }
}
