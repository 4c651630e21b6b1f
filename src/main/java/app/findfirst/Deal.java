/*
 * Checks and formats a price verdict for one listing against similar nearby listings, plus the
 * eBay sold-price and ended-listing lines shown beside it. A Deal is only built through the static
 * of methods, which refuse a verdict unless its percent, median, range, count and currency agree
 * and, in the overload taking now, its scan is under 72 hours old; they also cut the comparison
 * rows to at most MAX_COMPS in one currency. withNotes attaches notes on a new instance. Instance
 * methods then format badge, range, counts and spoken text, while append, appendSold and shorten
 * fit results into a BODY_MAX code-point notice body.
 */
package app.findfirst;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * How one listing's asking price compares with what similar listings nearby typically ask, as the
 * notices and the card show it.
 */
public final class Deal {

    /** The most comparisons ever kept. */
    public static final int MAX_COMPS = 20;

    /** Fewer similar listings than this and no verdict is given. */
    public static final int MIN_SEEN = 3;

    /** The furthest under typical, in whole percent, a verdict may claim. */
    public static final int MAX_UNDER = 60;

    /** How long after its scan a score may be shown: 72 hours. */
    public static final long SHOW_MS = 72L * 60 * 60 * 1000;

    /** The most a notice body may hold, in code points. */
    public static final int BODY_MAX = 140;

    /** The most a cleaned title or note may hold, in code points. */
    private static final int TITLE_MAX = 200;

    /** The widest a rounding difference between percent and prices can be before the numbers disagree. */
    private static final double PCT_SLACK = 1.5;

    /** Joins the two ends of a range. */
    private static final String DASH = "\u2013";

    /** A middot with a space either side, separating the facts in a line. */
    private static final String DOT = " \u00b7 ";

    /** Every verdict allowed on the wire, best first. */
    private static final String[] ORDER = {"unicorn", "great", "good", "fair", "above"};

    /** The words the notices carry. */
    public static final String HEADING = "Deal check";
    public static final String NOTE =
        "Based on asking prices of similar listings FindFirst has seen near this search in the last 45 days, not sold prices. A guide, not a valuation.";
    public static final String THIN = "Not enough similar listings yet";

    /**
     * The heading over recent eBay sales, or empty unless the site is eBay Canada, US or Australia
     * and the span is 1 to 365 days.
     */
    public static String soldHeading(String site, int span) {
        // The whole site must match one of three hosts, so "ebay.co.uk" or "EBAY.CA" gives empty;
        // ("ebay.ca", 30) gives "Recent eBay sales (ebay.ca, last 30 days)".
        boolean ebay = site != null && site.matches("ebay\\.(ca|com|com\\.au)");
        if (!ebay || span <= 0 || span > 365) {
            return "";
        }
        return "Recent eBay sales (" + site + ", last " + span + " days)";
    }

    /** Admits only an eBay Canada, US, or Australia sold-listing search URL. */
    public static boolean soldSearch(String url) {
        // matches needs the whole URL to fit, so it must start with _nkw and end with
        // LH_Sold=1&LH_Complete=1; the keyword part takes any run of characters without '#' or
        // whitespace.
        return url != null && url.matches(
            "https://www\\.ebay\\.(ca|com|com\\.au)/sch/i\\.html\\?_nkw=[^#\\s]+&LH_Sold=1&LH_Complete=1");
    }

    /** Admits only an eBay Canada, US, or Australia item URL. */
    public static boolean ebayItem(String url) {
        // Item ids of 6 to 20 digits only; a trailing slash or query string fails the match.
        return url != null && url.matches("https://www\\.ebay\\.(ca|com|com\\.au)/itm/[0-9]{6,20}");
    }

    /** The heading over similar listings that sold nearby; 180 days when the window is out of range. */
    public static String endedHeading(int windowDays) {
        // Zero, negative and anything over 365 all fall back to 180.
        int days = windowDays > 0 && windowDays <= 365 ? windowDays : 180;
        return "Similar listings that sold nearby (last " + days + " days)";
    }

    /**
     * The count of those listings, with their typical last asking price and middle half when the
     * prices hold together.
     */
    public static String endedLine(double count, double median, double low, double high, String currency) {
        // The count arrives as a double and must be a whole number from 1 to 1,000,000; 0, 2.5 and
        // NaN give empty, NaN failing because NaN != Math.rint(NaN).
        if (count < 1 || count != Math.rint(count) || count > 1_000_000) {
            return "";
        }
        int listings = (int) count;
        // Prices are shown only when all three are finite, positive and ordered low ≤ median ≤
        // high; otherwise the line is just the count, as in "4 listings".
        boolean priced = finite(median) && finite(low) && finite(high) && median > 0 && low > 0 && low <= median && median <= high;
        if (!priced) {
            return listings + (listings == 1 ? " listing" : " listings");
        }
        String money = currency == null ? "" : currency.trim();
        // With 3, 250, 200, 300 and "CAD" this reads "3 listings, typical last asking price $250
        // (middle half $200 to $300)".
        return listings + (listings == 1 ? " listing" : " listings")
            + ", typical last asking price " + amount(median, money)
            + " (middle half " + amount(low, money) + " to " + amount(high, money) + ")";
    }

    /** The note under that list, kept only when it is a last-asking-prices note of at most 200 characters. */
    public static String endedNote(String text) {
        String clean = text == null ? "" : text.replaceAll("[\\s\\p{Cntrl}]+", " ").trim();
        // length() counts UTF-16 chars, so a note with characters outside the Basic Multilingual
        // Plane reaches the 200 limit sooner than its visible length suggests.
        return clean.startsWith("Last asking prices") && clean.length() <= 200 ? clean : "";
    }

    /** "Gone" with the date the listing went, as in "Gone Mar 4", or just "Gone" when it cannot be read. */
    public static String gone(String asOf) {
        try {
            // Expects ISO yyyy-MM-dd text; Locale.US keeps the month abbreviation in English
            // whatever the device language.
            LocalDate date = LocalDate.parse(asOf == null ? "" : asOf.trim());
            return "Gone " + date.format(DateTimeFormatter.ofPattern("MMM d", Locale.US));
        } catch (RuntimeException ignored) {
            return "Gone";
        }
    }

    /** Admits only a Facebook Marketplace item address. */
    public static boolean marketplaceItem(String url) {
        // Requires 1 to 25 digits and the trailing slash; Comp's constructor repeats the same
        // pattern inline.
        return url != null && url.matches("https://www\\.facebook\\.com/marketplace/item/[0-9]{1,25}/");
    }

    /** The eBay link's text once a sold figure is known. */
    public static final String EBAY_SEE = "See sold listings on eBay";

    /** The eBay link's text while no sold figure is known. */
    public static final String EBAY_CHECK = "Check eBay sold prices";

    /** The sold-on-eBay text, kept only when it starts "Sold on eBay: " and is at most 160 characters. */
    public static String ebayText(String text) {
        String clean = text == null ? "" : text.replaceAll("[\\s\\p{Cntrl}]+", " ").trim();
        // Cleaned as in endedNote; the 160 limit counts chars.
        return clean.startsWith("Sold on eBay: ") && clean.length() <= 160 ? clean : "";
    }

    /**
     * The link text follows whether ebayText keeps the text, so anything failing its prefix or
     * length check reads "Check eBay sold prices".
     */
    public static String ebayLinkText(String text) {
        return ebayText(text).isEmpty() ? EBAY_CHECK : EBAY_SEE;
    }

    /**
     * Appends the eBay sold figure to a notice body, shortening the body so the whole fits. An
     * absent or malformed figure changes nothing.
     */
    public static String appendSold(String body, String figure) {
        String main = body == null ? "" : body;
        String clean = figure == null ? "" : figure.replaceAll("[\\s\\p{Cntrl}]+", " ").trim();
        // After cleaning, the figure must be 1 to 40 characters drawn only from letters, digits,
        // $, £, €, dot, comma, whitespace or hyphen; anything else leaves the body untouched.
        if (clean.isEmpty() || clean.length() > 40 || !clean.matches("[\\p{L}\\p{N}$£€.,\\s-]+")) {
            return main;
        }
        String sold = DOT + "Sold on eBay: " + clean;
        if (main.isEmpty()) {
            // With no body the leading separator is dropped, giving just "Sold on eBay: $120".
            return sold.substring(DOT.length());
        }
        // The body gets whatever room the suffix leaves: " · Sold on eBay: $120" is 21 code
        // points, so the body is cut to 119 with an ellipsis by shorten.
        return shorten(main, BODY_MAX - sold.codePointCount(0, sold.length())) + sold;
    }

    /** This device's own currency code; USD prices in it need no "US" prefix. */
    public static volatile String home = "";

    /**
     * The eBay sales line: how many sold, the typical price and the middle half, or empty when the
     * figures do not hold together.
     */
    public static String soldLine(double priced, double median, double low, double high, String currency) {
        // Same checks as endedLine, except that failing prices here empty the whole line instead
        // of leaving the count.
        if (priced < 1 || priced != Math.rint(priced) || priced > 1_000_000
            || !finite(median) || !finite(low) || !finite(high)
            || median <= 0 || low <= 0 || low > median || median > high) {
            return "";
        }
        String money = currency == null ? "" : currency.trim();
        if (priced == 1) {
            // A single sale has no spread, so only its price is shown: "1 sale: $80".
            return "1 sale: " + amount(median, money);
        }
        // 5 sales at 100, 80, 130 in "AUD" gives "5 sales, typical price $100 (middle half
        // $80–$130)".
        return (int) priced + " sales, typical price " + amount(median, money)
            + " (middle half " + amount(low, money) + DASH + amount(high, money) + ")";
    }

    /** An amount with its currency sign, without decimals when it is whole. */
    public static String amount(double v, String currency) {
        if (!finite(v)) {
            return "";
        }
        // A null currency is treated as empty and so gets "$"; an unlisted code such as "JPY"
        // prints as "JPY 500".
        String code = currency == null ? "" : currency;
        // Dollar currencies get "$", USD gets "US$" unless it is this device's own, and anything
        // without its own sign is shown by its code.
        String sign = code.isEmpty() || "CAD".equals(code) || "AUD".equals(code) ? "$"
            : "USD".equals(code) ? ("USD".equals(home) ? "$" : "US$")
            : "GBP".equals(code) ? "£"
            : "EUR".equals(code) ? "€" : code + " ";
        // Whole values print with comma grouping and no decimals, others with two: 1234 gives
        // "$1,234", 12.5 gives "$12.50"; Locale.US fixes the comma and dot.
        boolean whole = v == Math.rint(v);
        return sign + (whole ? String.format(Locale.US, "%,.0f", v)
            : String.format(Locale.US, "%,.2f", v));
    }

    /**
     * Always one of the five words badge knows, since of returns null for any other.
     */
    public final String verdict;
    public final int pct;         // whole percent vs typical; negative when cheaper
    public final double median;   // the number the percent was taken against
    public final double low;      // low end of the similar listings' asking range
    public final double high;     // high end of the similar listings' asking range
    /**
     * Count of similar listings seen; every instance from of has at least MIN_SEEN.
     */
    public final int n;
    /**
     * Empty when neither the data nor the hint names a currency; amount then shows "$".
     */
    public final String currency;
    /** The scan's time, as an ISO-8601 instant. */
    public final String scoredAt;
    /**
     * Unmodifiable, at most MAX_COMPS rows, each carrying this deal's currency code exactly.
     */
    public final List<Comp> comps; // the rows the verdict came from

    /** A similar listing as FindFirst saw it. */
    public static final class Comp {
        public final String title;
        public final double price;
        public final String currency;
        public final String seenAt; // ISO-8601, as found
        /** The listing's Marketplace item address, or empty when there is none. */
        public final String url;

        public Comp(String title, double price, String currency, String seenAt) {
            this(title, price, currency, seenAt, "");
        }

        public Comp(String title, double price, String currency, String seenAt, String url) {
            // Titles go through clean, so they hold at most TITLE_MAX code points and no invisible
            // formatting characters.
            this.title = clean(title);
            this.price = price;
            this.currency = currency == null ? "" : currency.trim();
            this.seenAt = seenAt == null ? "" : seenAt.trim();
            // Only a Marketplace item address is kept.
            this.url = url != null && url.matches("https://www\\.facebook\\.com/marketplace/item/[0-9]{1,25}/") ? url : "";
        }

        /**
         * A price of exactly zero shows as "Free".
         */
        public String price() { return Deal.price(price, currency); }
        public String seen(long now) { return Deal.seen(seenAt, now); }

        /** "Title, price, seen ..." spoken as one line. */
        public String spoken(long now) {
            // Gives, for example, "Desk, $40, seen 2 hours ago"; the age is lower-cased to read
            // mid-sentence and dropped when seenAt cannot be parsed.
            String age = seen(now);
            return title + ", " + price() + (age.isEmpty() ? "" : ", " + age.toLowerCase(Locale.ROOT));
        }
    }

    /** The verdict, or null when it is not a known one or its scan is too old to show. */
    public static Deal of(String verdict, double pct, double median, double low, double high,
                          double n, String currency, String scoredAt, List<Comp> comps,
                          double price, String hinted, long now) {
        // Only the scan's age is checked here; every other check is in the overload without now.
        if (current(scoredAt, now)) {
            return of(verdict, pct, median, low, high, n, currency, scoredAt, comps, price, hinted);
        }
        return null;
    }

    /** Whether a scan is recent enough to show: under 72 hours old. An unreadable time is not. */
    public static boolean current(String scoredAt, long now) {
        try {
            String iso = scoredAt == null ? "" : scoredAt.trim();
            // Strictly under SHOW_MS: a scan 71 hours old passes and one exactly 72 hours old does
            // not; a future scan time gives a negative age and passes.
            return now - Instant.parse(iso).toEpochMilli() < SHOW_MS;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** The verdict word for a verdict or its badge text, or null when neither is known. */
    public static String kind(String verdict, String label) {
        // A verdict word in either argument wins first, then badge text maps back: kind(null,
        // "Great deal") gives "great".
        if (badge(verdict) != null) {
            return verdict;
        }
        if (badge(label) != null) {
            return label;
        }
        for (String each : ORDER) {
            if (badge(each).equals(label)) {
                return each;
            }
        }
        return null;
    }

    /**
     * Reconstructs the verdict, or returns null when there is not enough to be honest about.
     * Refuses, rather than guesses, when the parts disagree.
     */
    public static Deal of(
        String verdict,
        double pct,
        double median,
        double low,
        double high,
        double n,
        String currency,
        String scoredAt,
        List<Comp> comps,
        double price,
        String hinted
    ) {
        // Unknown verdicts are refused before any number is checked.
        if (badge(verdict) == null) return null;
        // n must be whole, at least MIN_SEEN and at most 1,000,000; 2 or 3.5 returns null, and NaN
        // fails the rint test.
        if (n < MIN_SEEN || n != Math.rint(n) || n > 1_000_000) return null;
        // low and price may be zero, a free listing being allowed, but median must be positive, as
        // it is the divisor below.
        if (!finite(pct) || !finite(median)
            || !finite(low) || !finite(high) || !finite(price)
            || median <= 0 || low < 0 || price < 0 || low > median || median > high) return null;
        // One money, or prices in different currencies would be compared.
        String money = currency == null ? "" : currency.trim();
        String otherMoney = hinted == null ? "" : hinted.trim();
        // Codes are compared ignoring case, so "cad" and "CAD" agree; when both are given, the
        // hint's spelling is the one kept.
        if (!money.isEmpty() && !otherMoney.isEmpty() && !money.equalsIgnoreCase(otherMoney)) return null;
        if (!otherMoney.isEmpty()) money = otherMoney;

        // Rounded for display and the direction tests; the slack test below uses the unrounded
        // pct.
        int whole = (int) Math.round(pct);
        // The percent must agree with the one the prices give, within PCT_SLACK.
        double ratio = (price - median) / median * 100;
        if (Math.abs(ratio - pct) > PCT_SLACK) return null;
        // Good verdicts must be under typical, "above" over it, and none further under than MAX_UNDER.
        boolean goodVerdict = verdict.equals("unicorn") || verdict.equals("great") || verdict.equals("good");
        // A "good" verdict at -0.4 rounds to 0 and is refused, "great" at -61 is too far under,
        // and "fair" is bounded only by the -60 limit.
        if ((goodVerdict && whole >= 0) || (verdict.equals("above") && whole <= 0) || whole < -MAX_UNDER) return null;

        List<Comp> shown = new ArrayList<>();
        if (comps != null) {
            for (Comp c : comps) {
                // The cap counts kept rows, so skipped rows do not use up any of the MAX_COMPS
                // places.
                if (shown.size() >= MAX_COMPS) break;
                // A row with no title left after cleaning, or a non-finite or negative price, is
                // skipped rather than sinking the whole deal.
                if (c == null || c.title.isEmpty() || !finite(c.price) || c.price < 0) continue;
                // Each row names this deal's currency or none; a row in another currency is left out.
                if (!c.currency.isEmpty() && !c.currency.equalsIgnoreCase(money)) continue;
                // A row with no currency, or with this one in other letter case, is rebuilt with
                // this deal's code, so every kept row prints the same sign.
                shown.add(c.currency.equals(money) ? c : new Comp(c.title, c.price, money, c.seenAt, c.url));
            }
        }
        // Notes start empty and withNotes adds them on a copy; a null scoredAt is stored as empty.
        return new Deal(verdict, whole, median, low, high, (int) n, money, scoredAt == null ? "" : scoredAt,
            Collections.unmodifiableList(shown), "", "");
    }

    /** The badge shown on the card and spoken in a notice. Null for anything but the five verdicts. */
    public static String badge(String verdict) {
        if (verdict == null) return null;
        switch (verdict) {
            case "unicorn": return "Unicorn deal";
            case "great": return "Great deal";
            case "good": return "Good deal";
            case "fair": return "Fair price";
            case "above": return "Above typical";
            default: return null;
        }
    }

    public String badge() { return badge(verdict); }

    /**
     * A verdict's place in the ordering, lower being better. An unknown value ranks last rather
     * than first.
     */
    public static int rank(String verdict) {
        // "unicorn" ranks 0 and "above" 4, while null or any unknown word gets 5.
        for (int i = 0; i < ORDER.length; i++) {
            if (ORDER[i].equals(verdict)) return i;
        }
        return ORDER.length;
    }

    /**
     * True only for the three verdicts of requires to be under typical; "fair" and "above" are not
     * good.
     */
    public boolean good() {
        return verdict.equals("unicorn") || verdict.equals("great") || verdict.equals("good");
    }

    /** How the price compares: "30% under similar listings", "30% over similar listings", or in line. */
    public String compare() {
        // pct is already whole, so -30 gives "30% under similar listings" and 0 gives "In line
        // with similar listings".
        int mag = Math.abs(pct);
        return pct < 0 ? mag + "% under similar listings"
            : pct > 0 ? mag + "% over similar listings"
            : "In line with similar listings";
    }

    /** The asking range of the similar listings, or one amount when both ends match. */
    public String range() {
        return range(DASH);
    }

    private String range(String separator) {
        String low = amount(this.low, currency), high = amount(this.high, currency);
        // The formatted strings are compared, so low and high both 50 in CAD give "$50", while 40
        // and 60 give "$40–$60".
        return low.equals(high) ? low : low + separator + high;
    }

    /** The guide as the card shows it, always with the number of listings seen. */
    public String line() {
        // The no-break space keeps the count and "seen" together: "Similar listings nearby ask
        // $40–$60 (5 seen)".
        return "Similar listings nearby ask " + range() + " (" + n + "\u00a0seen)";
    }

    /** How many similar listings were compared, and how many of them are shown. */
    public String shown() {
        // comps holds only the rows of kept, so it can be shorter than n: with 25 seen and 20
        // kept, "20 of the 25 similar listings compared".
        if (comps.size() < n) {
            return comps.size() + " of the " + n + " similar listings compared";
        }
        return n + (n == 1 ? " similar listing compared" : " similar listings compared");
    }

    /** The typical asking price by itself. */
    public String typical() {
        return "Typical asking price: " + amount(median, currency);
    }

    /**
     * " · Good deal: 30% under similar" for a good deal, empty otherwise.
     */
    public String suffix() {
        // A good verdict always has a negative pct, so its absolute value reads as "under": " ·
        // Good deal: 30% under similar".
        return good() ? DOT + badge() + ": " + Math.abs(pct) + "% under similar" : "";
    }

    /** Appends a good deal's suffix to a notice body; anything else leaves the body as it is. */
    public static String append(String main, Deal deal) {
        String body = main == null ? "" : main;
        if (deal == null || !deal.good()) {
            return body;
        }
        if (body.isEmpty()) {
            // With an empty body the leading separator is dropped, leaving "Good deal: 30% under
            // similar".
            return deal.suffix().substring(DOT.length());
        }
        // Shorten the body so body and suffix together stay within BODY_MAX code points.
        String suffix = deal.suffix();
        // " · Great deal: 25% under similar" is 32 code points, leaving 108 for the body.
        int limit = BODY_MAX - suffix.codePointCount(0, suffix.length());
        return shorten(body, limit) + suffix;
    }

    /** Cuts a string to at most the given number of code points, ending it with an ellipsis. */
    static String shorten(String s, int maxCodePoints) {
        if (s.codePointCount(0, s.length()) <= maxCodePoints) {
            return s;
        }
        // Keeps maxCodePoints - 1 code points so the ellipsis makes exactly the limit;
        // offsetByCodePoints never splits a surrogate pair, and a limit of zero or less gives just
        // "…".
        String cut = s.substring(0, s.offsetByCodePoints(0, Math.max(0, maxCodePoints - 1)));
        int length = cut.length();
        // Trailing whitespace before the ellipsis is dropped, so the result may fall short of the
        // limit.
        while (length > 0 && Character.isWhitespace(cut.charAt(length - 1))) {
            length--;
        }
        return cut.substring(0, length) + "…";
    }

    /** The price field: "Free" for zero, otherwise the amount with its sign. */
    public static String price(double price, String currency) {
        // Only exactly zero reads "Free"; other amounts go through amount.
        return price == 0 ? "Free" : amount(price, currency);
    }

    /** The whole deal as one spoken sentence. */
    public String spoken() {
        // Reads like "Great deal, 25% under similar listings. Condition: Like new Similar listings
        // nearby ask $40 to $60, 12 seen."; the comparison is left out at 0%, and " to " replaces
        // the dash for speech.
        return badge() + (pct == 0 ? "" : ", " + compare()) + ". "
            + (condition.isEmpty() ? "" : condition + " ")
            + "Similar listings nearby ask " + range(" to ") + ", " + n + " seen.";
    }

    /** "Seen just now" or "Seen N minutes/hours/days ago", or empty when the time cannot be read. */
    public static String seen(String seenAt, long now) {
        long at;
        try {
            // A null, empty or malformed time all land in the catch and give an empty string.
            at = Instant.parse(seenAt).toEpochMilli();
        } catch (RuntimeException ignored) {
            return "";
        }
        // Same truncated units as Checks.ago; a future time reads "Seen just now".
        long seconds = Math.max(0, (now - at) / 1000);
        if (seconds < 60) {
            return "Seen just now";
        }
        if (seconds < 3600) {
            return "Seen " + count(seconds / 60, "minute");
        }
        if (seconds < 86400) {
            return "Seen " + count(seconds / 3600, "hour");
        }
        return "Seen " + count(seconds / 86400, "day");
    }

    private static String count(long count, String unit) {
        // Any count but one takes the "s", so 1 gives "1 hour ago" and 3 gives "3 hours ago".
        return count + " " + unit + (count == 1 ? "" : "s") + " ago";
    }

    /**
     * Strips invisible formatting characters, collapses whitespace and control characters, and caps
     * the result at TITLE_MAX code points.
     */
    static String clean(String s) {
        if (s == null) {
            return "";
        }
        // First removes zero-width space, bidirectional embedding, override and isolate characters
        // and the byte order mark, then collapses whitespace and C0 and C1 control characters to
        // single spaces.
        String cleaned = s.replaceAll("[\\u200B\\u202A-\\u202E\\u2066-\\u2069\\uFEFF]", "")
            .replaceAll("[\\s\\x00-\\x1f\\x7f-\\x9f]+", " ").trim();
        if (cleaned.codePointCount(0, cleaned.length()) <= TITLE_MAX) {
            return cleaned;
        }
        // Over the limit, TITLE_MAX - 1 code points are kept, trimmed and given an ellipsis, so a
        // 250-code-point title comes back as at most 200.
        return cleaned.substring(0, cleaned.offsetByCodePoints(0, TITLE_MAX - 1)).trim() + "…";
    }

    private static boolean finite(double d) {
        // Rejects NaN and both infinities; the numeric checks in this class call it before
        // comparing values.
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    /** Whether a count of similar listings is too few for a verdict. */
    public static boolean thin(double count) {
        // 0, 1 and 2 are thin, 3 meets MIN_SEEN, and a negative count is not thin.
        return count >= 0 && count < MIN_SEEN;
    }

    /** The item's condition note, starting "Condition: ", or empty when none is known. */
    public final String condition;

    /** The resale estimate, starting "Likely resale: ", or empty when none is known. */
    public final String flip;

    /** Carries the condition and resale notes, each kept only when it starts with its own label. */
    public Deal withNotes(String condition, String flip) {
        // Each note is cleaned, then kept only with its exact label prefix; a note without it
        // becomes empty rather than refusing the deal.
        String kept = clean(flip);
        String fact = condition == null ? "" : clean(condition);
        return new Deal(verdict, pct, median, low, high, n, currency, scoredAt, comps,
            fact.startsWith("Condition: ") ? fact : "",
            kept.startsWith("Likely resale: ") ? kept : "");
    }

    /** Replaces the condition note, keeping the resale estimate. */
    public Deal withCondition(String condition) {
        // The stored flip goes back through withNotes and is cleaned and checked again.
        return withNotes(condition, flip);
    }

    /**
     * Private, so every instance comes from of or withNotes and has passed their checks.
     */
    private Deal(String verdict, int pct, double median, double low, double high, int n,
                 String currency, String scoredAt, List<Comp> comps, String condition, String flip) {
        this.verdict = verdict;
        this.pct = pct;
        this.median = median;
        this.low = low;
        this.high = high;
        this.n = n;
        this.currency = currency;
        this.scoredAt = scoredAt;
        this.comps = comps;
        this.condition = condition;
        this.flip = flip;
    }
}
