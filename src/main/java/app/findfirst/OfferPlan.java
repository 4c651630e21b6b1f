/*
 * Holds one offer plan, built only through the factory method of. That method rejects any status
 * other than "done" or "none" and a headline that is blank after cleaning. It then passes every
 * text through line, message or list, so each field is trimmed, stripped of invisible and control
 * characters, and cut to its own code-point limit. Lists and prices come out unmodifiable and
 * capped in count, and empty entries are dropped before the cap applies. The UI strings and button
 * decide what the plan's card shows, and button hides the start control once a finished AI plan
 * exists.
 */
package app.findfirst;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An offer plan for a listing: what to say to the seller, what to ask, what to
 * check and what to watch out for. This class only trims and bounds every line
 * before it reaches a card or the clipboard.
 */
public final class OfferPlan {

    /**
     * These limits are applied by cut, which counts code points rather than chars, so an emoji
     * made of a surrogate pair uses one unit of the limit.
     */
    public static final int HEADLINE_MAX = 160;
    public static final int LINE_MAX = 240;
    public static final int LINES_MAX = 6;
    public static final int ITEM_MAX = 240;
    public static final int TIP_MAX = 240;
    public static final int NOTE_MAX = 300;
    public static final int NOTICE_MAX = 240;
    public static final int LABEL_MAX = 40;
    public static final int MESSAGE_MAX = 400;
    public static final int PRICE_LABEL_MAX = 40;
    public static final int PRICE_TEXT_MAX = 24;
    /**
     * These caps count only entries that are kept, so skipped blank items never use up a slot.
     */
    public static final int PRICES_MAX = 4;
    public static final int QUESTIONS_MAX = 4;
    public static final int CHECKS_MAX = 6;
    public static final int WATCH_OUTS_MAX = 4;

    public static final String START = "Plan my offer";
    public static final String BUSY = "Writing your plan\u2026";
    public static final String AGAIN = "Try again";
    public static final String HEADING = "Offer plan";
    public static final String HELP = "Messages to send the seller, questions to ask first and what to check at pickup. Takes a few seconds.";
    public static final String WATCH_OUT = "Watch out";
    public static final String COPY = "Copy message";
    public static final String COPIED = "Copied. Paste it into your message to the seller.";
    public static final String NOT_COPIED = "Unable to copy. Press and hold the message to copy it.";
    public static final String REPORT = "Report a problem with this plan";
    public static final String REPORTED = "Thanks. That plan was removed.";

    public static final String MESSAGE = "Message the seller";
    public static final String ASK = "Ask before you go";
    public static final String CHECK = "Check at pickup";
    public static final String FOLLOW_UP = "If they say no";
    public static final String RESELL = "When you resell";

    /**
     * True only for status "done"; a "none" status still yields a plan, but with done false.
     */
    public final boolean done;
    /**
     * Passed through unchanged; button reads it together with done.
     */
    public final boolean ai;
    public final String headline;
    public final List<String> lines;
    public final List<Price> prices;
    public final String opener;
    public final String followUp;
    /**
     * When the given label cleans to empty, it holds FOLLOW_UP rather than an empty string.
     */
    public final String followUpLabel;
    public final List<String> questions;
    public final List<String> checks;
    public final List<String> watchOuts;
    public final String resellTip;
    public final String note;
    public final String notice;

    /**
     * Stores the lists exactly as given, so of is the place that makes them unmodifiable.
     */
    private OfferPlan(boolean done, boolean ai, String headline,
            List<String> lines, List<Price> prices, String opener,
            String followUp, String followUpLabel, List<String> questions,
            List<String> checks, List<String> watchOuts, String resellTip,
            String note, String notice) {
        this.done = done;
        this.ai = ai;
        this.headline = headline;
        this.lines = lines;
        this.prices = prices;
        this.opener = opener;
        this.followUp = followUp;
        this.followUpLabel = followUpLabel;
        this.questions = questions;
        this.checks = checks;
        this.watchOuts = watchOuts;
        this.resellTip = resellTip;
        this.note = note;
        this.notice = notice;
    }

    /**
     * A label and price text pair; of only builds one when both parts are non-empty after
     * cleaning.
     */
    public static final class Price {
        public final String label;
        public final String text;

        Price(String label, String text) {
            this.label = label;
            this.text = text;
        }
    }

    /**
     * A plan only when the status is "done" or "none" and there is a headline;
     * anything else is returned as null.
     */
    public static OfferPlan of(String status, String headline,
            List<String> lines, List<String[]> prices, boolean ai,
            String opener, String followUp, String followUpLabel,
            List<String> questions, List<String> checks,
            List<String> watchOuts, String resellTip, String note,
            String notice) {
        // The status match is exact and case-sensitive, so "Done" yields null.
        boolean done = "done".equals(status);
        String head = line(headline, HEADLINE_MAX);
        // The headline is tested after cleaning, so a headline made only of spaces or zero-width
        // characters yields null.
        if ((!done && !"none".equals(status)) || head.isEmpty()) return null;

        List<Price> priceList = new ArrayList<>();
        if (prices != null) {
            for (String[] row : prices) {
                // The cap is checked against kept rows: with six rows whose second has a blank
                // label, rows one, three, four and five are kept.
                if (priceList.size() >= PRICES_MAX) break;
                // A null row or one with fewer than two cells becomes empty and is skipped; cells
                // past the second are ignored.
                String label = row == null || row.length < 2
                        ? "" : line(row[0], PRICE_LABEL_MAX);
                String text = row == null || row.length < 2
                        ? "" : line(row[1], PRICE_TEXT_MAX);
                if (label.isEmpty() || text.isEmpty()) continue;
                priceList.add(new Price(label, text));
            }
        }
        String label = line(followUpLabel, LABEL_MAX);
        // Only opener and followUp go through message, so only they keep their line breaks; every
        // other text is flattened to one line.
        return new OfferPlan(done, ai, head, list(lines, LINE_MAX, LINES_MAX),
                Collections.unmodifiableList(priceList), message(opener),
                message(followUp), label.isEmpty() ? FOLLOW_UP : label,
                list(questions, ITEM_MAX, QUESTIONS_MAX),
                list(checks, ITEM_MAX, CHECKS_MAX),
                list(watchOuts, ITEM_MAX, WATCH_OUTS_MAX),
                line(resellTip, TIP_MAX), line(note, NOTE_MAX),
                line(notice, NOTICE_MAX));
    }

    /** The button label for the current state. Null once a plan is in place. */
    public String button(boolean busy) {
        // A done AI plan shows no button even while busy; otherwise busy wins, then a done plan
        // offers AGAIN and a "none" plan offers START.
        if (done && ai) return null;
        if (busy) return BUSY;
        return done ? AGAIN : START;
    }

    /**
     * One display line: invisible and direction-control characters removed,
     * whitespace and control characters collapsed to single spaces, then cut.
     */
    static String line(String text, int max) {
        if (text == null) return "";
        // Removes the zero-width space, the bidi embedding, override and isolate controls, and the
        // byte-order mark, before whitespace is collapsed.
        String clean = text.replaceAll("[\\u200B\\u202A-\\u202E\\u2066-\\u2069\\uFEFF]", "");
        // Whitespace and C0 or C1 controls collapse together, so "a\t\n b" becomes "a b".
        clean = clean.replaceAll("[\\s\\x00-\\x1f\\x7f-\\x9f]+", " ").trim();
        return cut(clean, max);
    }

    /**
     * A message to the seller. Line breaks survive; every other control
     * character becomes a space, and runs of blank lines collapse.
     */
    static String message(String text) {
        if (text == null) return "";
        String clean = text.replaceAll("[\\u200B\\u202A-\\u202E\\u2066-\\u2069\\uFEFF]", "");
        // CRLF is replaced before a lone CR, so "a\r\nb" becomes one break instead of two.
        clean = clean.replace("\r\n", "\n").replace('\r', '\n');
        // This range skips 0x0a, so newlines survive while tabs and other controls become spaces.
        clean = clean.replaceAll("[\\x00-\\x09\\x0b-\\x1f\\x7f-\\x9f]+", " ");
        // Drops spaces and non-breaking spaces on either side of each break, so lines carry no
        // edge padding.
        clean = clean.replaceAll("[ \\u00a0]*\\n[ \\u00a0]*", "\n");
        // Keeps at most one blank line: "a\n\n\n\nb" becomes "a\n\nb".
        clean = clean.replaceAll("\\n{3,}", "\n\n");
        // Only runs of two or more collapse, so a single non-breaking space stays as it is.
        clean = clean.replaceAll("[ \\u00a0]{2,}", " ").trim();
        return cut(clean, MESSAGE_MAX);
    }

    /**
     * A null list gives an empty unmodifiable list; each item is cleaned with line and capped at
     * max code points.
     */
    private static List<String> list(List<String> raw, int max, int count) {
        List<String> out = new ArrayList<>();
        if (raw != null) {
            for (String item : raw) {
                if (out.size() >= count) break;
                String line = line(item, max);
                if (!line.isEmpty()) out.add(line);
            }
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * The cut lands on a code-point boundary, so a surrogate pair is never split. The trim after
     * it can make the result shorter than max: "ab cd" with max 3 becomes "ab".
     */
    private static String cut(String text, int max) {
        if (text.codePointCount(0, text.length()) <= max) return text;
        int end = text.offsetByCodePoints(0, max);
        return text.substring(0, end).trim();
    }
}
