/*
 * Formats a stored match reason for display. text normalises it and is the first step of feed and
 * alert. feed shortens a reason older than FRESH_MS to its first " · " segment, using head, and
 * adds the since text. pill maps a reason kind to a badge, and alert builds a notification title
 * and body.
 */
package app.findfirst;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What one match has to say for itself, however old it is: the stored reason
 * turned into words for the feed, the pill and the notification.
 */
public final class Reasons {

    /** How long after the last check a reason still reads as current. */
    public static final long FRESH_MS = 5 * 60_000L;

    private static final char DOT = '\u00B7';
    /**
     * Word boundaries make "10 min ago" match while "10 min agony" does not.
     */
    private static final Pattern MIN_AGO = Pattern.compile("\\b(\\d+) min ago\\b");

    private Reasons() {}

    /**
     * The reason for display, or "" when there is none: whitespace and control
     * characters collapsed, and every "N min ago" spelled out as minutes.
     */
    public static String text(String reason) {
        if (reason == null) return "";
        String clean = reason.replaceAll("[\\s\\p{Cntrl}]+", " ").trim();
        Matcher m = MIN_AGO.matcher(clean);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // The group holds only digits, so the replacement has no "$" or backslash to escape.
            // "1 min ago" becomes "1 minute ago", and "01 min ago" becomes "01 minutes ago".
            m.appendReplacement(out, m.group(1) + (m.group(1).equals("1") ? " minute ago" : " minutes ago"));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * The first part of a reason, up to the first " · " separator.
     */
    public static String head(String reason) {
        // Needs a space on both sides of the dot; reason must not be null.
        int i = reason.indexOf(" " + DOT + " ");
        return i < 0 ? reason : reason.substring(0, i);
    }

    /**
     * What to carry in the feed's meta line, or null when there is no reason.
     * Once the reason is no longer fresh and a "since" text is given, only its
     * first part is kept and the "since" text is added.
     */
    public static String feed(String reason, long age, String since) {
        String r = text(reason);
        if (r.isEmpty()) return null;
        // At age 6 minutes, "Price drop · $40" with since "seen 2h" gives "Price drop · seen 2h";
        // under 300,000 ms the whole reason is kept.
        return age < FRESH_MS || since == null || since.isEmpty()
                ? r : head(r) + " " + DOT + " " + since;
    }

    /** The badge for a reason kind, or null when it has none. */
    public static String pill(String kind) {
        if ("price_drop".equals(kind)) return "Price drop";
        if ("available_again".equals(kind)) return "Available again";
        return null;
    }

    /**
     * The system notification for one new match, as {title, body}. The body
     * leads with the reason when there is one, followed by the given facts.
     */
    public static String[] alert(String reason, String price, String title, String... facts) {
        String why = text(reason);
        String about = title == null ? "" : title.trim();
        price = price == null ? "" : price;
        // The body starts with the reason, or with the price when there is none.
        StringBuilder body = new StringBuilder(why.isEmpty() ? price : why);
        for (String fact : facts) {
            // Blank or null facts are skipped, so no empty " · " segment appears.
            if (fact == null || fact.trim().isEmpty()) continue;
            body.append(' ').append(DOT).append(' ').append(fact.trim());
        }
        if (why.isEmpty()) {
            // No reason to quote: the title alone, with the price leading the body
            return new String[] { about.isEmpty() ? "New matching listing" : about, body.toString() };
        }
        String lead = about.isEmpty() ? "Listing" : about;
        // A price of "Price n/a" is left out of the title. Price "$40" with no title gives
        // "$40 · Listing".
        title = price == null || price.isEmpty() || "Price n/a".equals(price)
                ? lead : price + " " + DOT + " " + lead;
        return new String[] { title, body.toString() };
    }

    /** The digest's single line. */
    public static String summary(int n, boolean newOnly) {
        // There is no singular form: 1 with newOnly true gives "1 new matches".
        return n + (newOnly ? " new matches" : " alerts");
    }
}
