/*
 * Turns subscription data from the server into the text the phone shows. This covers status lines
 * and notes for card-billed and Google Play plans, price and confirmation messages, and checks on
 * billing links by scheme, host and port. when reads a moment given as Unix seconds, milliseconds
 * or an ISO-8601 string, and Clock formats it in a chosen zone, locale and 12 or 24 hour style;
 * line, note, playLine and playNote all rely on both. Each status method tests its cases in a
 * fixed order, so a pending cancellation wins over the plain trialing or active wording. Every
 * member is static, and the only input besides the arguments is the current time, read by the
 * free_trial branch of line.
 */
package app.findfirst;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Subscription wording and the rules that choose it, shared by every build of
 * the phone app.
 */
public final class Billing {

    /** Host of Stripe's billing portal. */
    public static final String PORTAL_HOST = "billing.stripe.com";

    /** Host of Stripe's checkout page. */
    public static final String CHECKOUT_HOST = "checkout.stripe.com";

    /** Where the billing portal is opened from. */
    public static final String PORTAL_FROM = "android";

    /** The host Google Play links must point to. */
    public static final String PLAY_HOST = "play.google.com";

    /** What stands in place of a price the store has not answered yet. */
    public static final String PLAY_PRICE_WAIT = "Price shown in Google Play";

    /** The promise a Play-billed renewal gives. */
    public static final String PLAY_RENEWS =
            "Renews automatically every month until you cancel in Google Play.";

    public static final String PLAY_OPENING = "Opening Google Play…";

    /** Shown when the plan can't be bought in Google Play. */
    public static final String PLAY_NOT_SOLD = "Not available in Google Play yet";

    // Shown when a Google Play purchase exists but FindFirst hasn't
    // confirmed it yet.
    public static final String PLAY_FINISHING = "Finishing your purchase";
    /**
     * Body text that goes with PLAY_FINISHING.
     */
    public static final String PLAY_FINISHING_DETAIL =
            "Google Play has your purchase, but FindFirst hasn't confirmed it "
            + "yet. It's tried again by itself; your plan starts as soon as it goes through.";

    /**
     * Shown when a Google Play subscription was found for an account that was
     * deleted, and a new account was started with the plan.
     */
    public static final String PLAY_NEW_ACCOUNT =
            "Your Google Play subscription was found. The FindFirst account it was "
            + "bought for was deleted, so a new account was started with your plan. "
            + "Add a search to begin.";

    /** Shown when no Google Play subscription is found. */
    public static final String PLAY_NOTHING =
            "No FindFirst subscription was found for the Google account on this phone.";

    /** Warning in Delete account about a Google Play subscription. */
    public static final String PLAY_DELETE =
            "Your Google Play subscription stops renewing and isn't refunded. "
            + "Time you've already paid for can only be used on a new account, "
            + "with Restore purchase.";

    /** Footnote for a plan billed through Google Play. */
    public static final String PLAY_FOOTNOTE =
            "Your plan is billed through Google Play. If you cancel, it keeps "
            + "working until the end of the period you paid for.";

    /** Shown for a plan that wasn't bought in Google Play. */
    public static final String PLAY_ELSEWHERE =
            "This plan wasn't bought in Google Play, so it can't be changed in "
            + "this app. Change or cancel it where you subscribed.";

    /** Footnote for buying through Google Play. */
    public static final String PLAY_BUY_FOOTNOTE =
            "You pay through Google Play, which shows the price and any tax "
            + "before you pay. Monthly, cancel any time in Google Play. "
            + "Your searches carry over.";

    /** Separator between the parts of a line. */
    private static final String DOT = " · ";

    /** Detail under Manage billing. */
    public static final String MANAGE_DETAIL = "Cancel, change your card or switch plans";

    /** Footnote under Manage billing. */
    public static final String FOOTNOTE =
            "Update your card, see invoices or cancel on Stripe's secure "
            + "billing page. If you cancel, your plan keeps working until "
            + "the end of the period you paid for.";

    public static final String OPENING = "Opening Stripe…";

    public static final String TRIAL_LIMIT = "Only your first search runs during the free trial";

    /**
     * The class has only static members, and this private constructor keeps it from being
     * instantiated outside.
     */
    private Billing() { }

    /**
     * Both trialing and free_trial count as a trial; any other value, including null, does not.
     */
    public static boolean onTrial(String status) {
        return "trialing".equals(status) || "free_trial".equals(status);
    }

    /** One status line and whether it is shown as a warning. */
    public static final class Line {
        public final String text;
        public final boolean warn;
        Line(String text, boolean warn) { this.text = text; this.warn = warn; }
    }

    /** A note explaining the plan's status. */
    public static final class Note {
        /** Null when the note has no heading of its own. */
        public final String title;
        public final String text;
        public final boolean warn;
        /** True when the note should lead to the plans. */
        public final boolean plans;
        Note(String title, String text, boolean warn, boolean plans) {
            this.title = title; this.text = text; this.warn = warn; this.plans = plans;
        }
    }

    /**
     * A moment sent either as a Unix timestamp (seconds below 1e12,
     * milliseconds above) or as an ISO-8601 string. Null when it can't be read.
     */
    static Long when(Object raw) {
        // Zero, negative, NaN and infinite numbers give null; NaN fails the n > 0 test.
        if (raw instanceof Number) {
            double n = ((Number) raw).doubleValue();
            if (!(n > 0) || Double.isInfinite(n)) return null;
            // Values under 1e12 are taken as seconds, so 1700000000 becomes 1700000000000, while
            // 1700000000000 is already milliseconds and kept. The cast drops any fraction after
            // scaling, so 1.5 seconds becomes 1500.
            return (long) (n < 1_000_000_000_000L ? n * 1000 : n);
        }
        // Strings must be in a form Instant.parse accepts; any other text gives null instead of an
        // exception.
        if (raw instanceof String && !((String) raw).isEmpty()) {
            try { return Instant.parse((String) raw).toEpochMilli(); }
            catch (RuntimeException notParseable) { return null; }
        }
        // Null, booleans and any other type also give null.
        return null;
    }

    /**
     * How a moment reads: in the given zone and locale, with the given 12/24
     * hour choice.
     */
    public static final class Clock {
        final ZoneId zone;
        final Locale locale;
        final boolean hour24;
        public Clock(ZoneId zone, Locale locale, boolean hour24) {
            this.zone = zone;
            this.locale = locale;
            this.hour24 = hour24;
        }
        /**
         * Builds a new formatter on each call. The clock's zone decides the day, so the same
         * instant can show as a different day in different zones.
         */
        String day(long epochMs) {
            return DateTimeFormatter.ofPattern("MMM d, yyyy", locale)
                    .withZone(zone).format(Instant.ofEpochMilli(epochMs));
        }
        /**
         * hour24 picks HH:mm, as in 14:05, over h:mm a, as in 2:05 PM in an English locale.
         */
        String dayTime(long epochMs) {
            return DateTimeFormatter.ofPattern(
                            hour24 ? "MMM d, yyyy, HH:mm" : "MMM d, yyyy, h:mm a", locale)
                    .withZone(zone).format(Instant.ofEpochMilli(epochMs));
        }
    }

    /**
     * Prefers the period end and falls back to the trial end. When neither can be read it returns
     * an empty string, which callers test to choose their fallback wording.
     */
    private static String end(Object trialEnd, Object periodEnd, Clock clock) {
        Long when = when(periodEnd);
        if (when == null) when = when(trialEnd);
        return when == null ? "" : clock.day(when);
    }

    /** The status line for a card-billed plan. */
    public static Line line(String status, boolean cancelPending,
                            Object trialEnd, Object periodEnd, Clock clock) {
        // A null status becomes empty and, matching nothing, falls through to Cancelled.
        status = status == null ? "" : status;
        // A pending cancellation overrides both trialing and active, giving the end day plus won't
        // renew, shown as a warning.
        if (cancelPending && (status.equals("trialing") || status.equals("active"))) {
            String end = end(trialEnd, periodEnd, clock);
            return new Line((end.isEmpty()
                    ? "Ends at the end of this period"
                    : "Ends " + end)
                    + DOT + "won't renew", true);
        }
        // trialing shows the date and time of the trial end and never warns, even after that
        // moment has passed.
        if (status.equals("trialing")) {
            Long ends = when(trialEnd);
            return new Line(ends != null
                    ? "Free trial" + DOT + "ends " + clock.dayTime(ends)
                    : "Free trial", false);
        }
        // Only free_trial compares with the current time. An end at or before now reads Free trial
        // ended and warns, and an unreadable end reads just Free trial.
        if (status.equals("free_trial")) {
            Long ends = when(trialEnd);
            boolean ended = ends != null && ends <= System.currentTimeMillis();
            String text = "Free trial";
            if (ended) {
                text = "Free trial ended";
            } else if (ends != null) {
                text = "Free trial" + DOT + "ends " + clock.dayTime(ends);
            }
            return new Line(text, ended);
        }
        // active uses periodEnd alone; trialEnd is ignored here.
        if (status.equals("active")) {
            Long renews = when(periodEnd);
            return new Line(renews == null
                    ? "Active"
                    : "Renews " + clock.day(renews), false);
        }
        if (status.equals("past_due")) return new Line("Payment problem", true);
        if (status.equals("unpaid")) return new Line("Payment problem" + DOT + "paused", true);
        if (status.equals("incomplete")) return new Line("Waiting for payment", true);
        if (status.equals("paused")) return new Line("Paused", true);
        // Every other status, including canceled, empty and unknown values, reads Cancelled as a
        // warning.
        return new Line("Cancelled", true);
    }

    /**
     * The note that explains the status the line already shows. Null when
     * there is nothing worth saying.
     */
    public static Note note(String status, boolean cancelPending, boolean lapsed,
                            Object trialEnd, Object periodEnd, Clock clock) {
        status = status == null ? "" : status;
        // Uses the same cancel-pending test as line, so the note matches the line shown above it.
        if (cancelPending && (status.equals("trialing") || status.equals("active"))) {
            String end = end(trialEnd, periodEnd, clock);
            return new Note(null,
                    "Your plan won't renew. It keeps working until "
                    + (end.isEmpty() ? "the end of this period" : end)
                    + ", and your searches are kept. To keep it, turn "
                    + "renewal back on in Manage billing.",
                    false, false);
        }
        // An unreadable trial end drops the on clause and leaves the rest of the sentence whole.
        if (status.equals("trialing")) {
            Long ends = when(trialEnd);
            return new Note(null,
                    "Your card is charged when the free trial ends"
                    + (ends != null ? " on " + clock.dayTime(ends) : "")
                    + ", unless you cancel before then.",
                    false, false);
        }
        if (status.equals("past_due")) {
            return new Note("Your last payment didn't go through",
                    "Stripe tries again over the next few days. Update your "
                    + "card in Manage billing to keep FindFirst running.",
                    true, false);
        }
        if (status.equals("unpaid")) {
            return new Note("Your plan is paused",
                    "Payments failed, so searches are paused. Update your "
                    + "card in Manage billing to start them again.",
                    true, false);
        }
        if (status.equals("incomplete")) {
            return new Note(null,
                    "Your first payment isn't complete yet. Finish it in "
                    + "Manage billing.",
                    true, false);
        }
        // lapsed is checked only after the payment-problem statuses, so past_due, unpaid and
        // incomplete keep their own notes even when lapsed. Unlike the ended note below, this one
        // doesn't lead to the plans.
        if (lapsed) {
            return new Note(null,
                    "Your subscription has ended. Renew it here and this "
                    + "account starts again, with your searches as you left "
                    + "them.",
                    false, false);
        }
        // Only these statuses set plans to true. When lapsed is false, active, free_trial and
        // unknown statuses fall through to null.
        if (status.equals("canceled") || status.equals("incomplete_expired") || status.equals("paused")) {
            return new Note(null,
                    "Your subscription has ended. Your searches are kept for "
                    + "when you come back.",
                    false, true);
        }
        return null;
    }

    /** The price and renewal sentence for a Play-billed row. */
    public static String playRow(String price) {
        // A null or blank price shows the placeholder. Otherwise the trimmed price gets a month
        // appended, so " $4.99 " gives "$4.99 a month." followed by PLAY_RENEWS.
        String amount = price == null || price.trim().isEmpty()
                ? PLAY_PRICE_WAIT
                : price.trim() + " a month";
        return amount + ". " + PLAY_RENEWS;
    }

    /** Whether a plan is billed through Google Play. */
    public static boolean play(String plan) {
        // Only the exact lower-case value play counts; null gives false.
        return "play".equals(plan);
    }

    /** The status line for a Play-billed plan. */
    public static Line playLine(String status, boolean cancelAtEnd,
                                Object periodEnd, Clock clock) {
        status = status == null ? "" : status;
        Long end = when(periodEnd);
        // play_grace and play_ended are tested before cancelAtEnd, so they keep their own wording
        // even when cancelAtEnd is true.
        if (status.equals("play_grace")) return new Line("Payment problem", true);
        if (status.equals("play_ended")) return new Line("Ended", true);
        // play_canceled, or cancelAtEnd with any other status, gives the end day plus won't renew.
        if (status.equals("play_canceled") || cancelAtEnd) {
            return new Line((end == null
                    ? "Ends at the end of this period"
                    : "Ends " + clock.day(end))
                    + DOT + "won't renew", true);
        }
        // Any other status, including empty or unknown values, reads as active without a warning.
        return new Line(end == null
                ? "Active"
                : "Renews " + clock.day(end), false);
    }

    /**
     * The note for a Play-billed plan. Null for an active plan, whose date is
     * already in its line.
     */
    public static Note playNote(String status, boolean cancelAtEnd,
                                Object periodEnd, Clock clock) {
        status = status == null ? "" : status;
        Long end = when(periodEnd);
        // The checks run in the same order as playLine, so the note always matches the line.
        if (status.equals("play_grace")) {
            return new Note("Your last payment didn't go through",
                    "Google Play tries again over the next few days. Fix how "
                    + "you pay in Manage subscription to keep FindFirst "
                    + "running.",
                    true, false);
        }
        if (status.equals("play_ended")) {
            return new Note(null,
                    "Your subscription has ended. Choose a plan to start "
                    + "this account again, with your searches as you left "
                    + "them.",
                    false, false);
        }
        // An unreadable period end falls back to the end of this period.
        if (status.equals("play_canceled") || cancelAtEnd) {
            return new Note(null,
                    "Your plan won't renew. It keeps working until "
                    + (end == null ? "the end of this period" : clock.day(end))
                    + ", and your searches are kept. To keep it, resubscribe in "
                    + "Manage subscription.",
                    false, false);
        }
        return null;
    }

    /** A Google Play link, or null when it doesn't point to Google Play. */
    public static String playUrl(String url) {
        // Reuses the host check with the Play host, so the https, user-info and port rules apply
        // here as well.
        return stripeUrl(url, PLAY_HOST);
    }

    /**
     * The URL, only when it is https on exactly the given host with no user
     * info and no explicit port; null otherwise. Parsed because a prefix check
     * would let https://user@host/ and any port through.
     */
    public static String stripeUrl(String url, String host) {
        if (url == null || host == null) return null;
        try {
            // Surrounding whitespace is trimmed before parsing, and the trimmed form is what gets
            // returned.
            URI target = new URI(url.trim());
            if (!"https".equals(target.getScheme())
                    || target.getRawUserInfo() != null
                    || target.getPort() != -1) {
                return null;
            }
            String actual = target.getHost();
            // Host comparison ignores case but needs an exact match, so a subdomain of the host is
            // refused.
            if (actual == null || !actual.equalsIgnoreCase(host)) return null;
            return target.toString();
        } catch (Exception unparseable) {
            return null;
        }
    }

    public static String period(String interval) {
        // Only year gives Yearly; any other value, including null, gives Monthly.
        return "year".equals(interval) ? "Yearly" : "Monthly";
    }

    /** Whether a running trial can be ended now to start the paid plan. */
    public static boolean canStartNow(String status, boolean trialPreauthorized,
                                      boolean priorSubscription, boolean managedExists) {
        // Only the trialing status qualifies, not free_trial. All four conditions must hold at
        // once.
        return "trialing".equals(status)
                && !trialPreauthorized
                && priorSubscription
                && !managedExists;
    }

    /**
     * The confirmation for starting the plan now, quoting the amounts the
     * server gave, or null when they are missing or not usable.
     */
    public static String startMessage(Object amountBeforeTax, Object amountCharged,
                                      String currency, String interval) {
        // Both amounts must be Numbers. The currency must be exactly CAD, USD or AUD, because
        // matches tests the whole string, so usd or CAD2 fail. The interval must be month or year.
        if ((!(amountBeforeTax instanceof Number) || !(amountCharged instanceof Number))
                || currency == null || !currency.matches("CAD|USD|AUD")
                || !("month".equals(interval) || "year".equals(interval))) {
            return null;
        }
        double beforeTax = ((Number) amountBeforeTax).doubleValue();
        double charged = ((Number) amountCharged).doubleValue();
        // Amounts that aren't finite, are negative or are implausibly large
        // are not quoted.
        if (!Double.isFinite(beforeTax) || beforeTax < 0 || beforeTax > 1_000_000
                || !Double.isFinite(charged) || charged < 0 || charged > 1_000_000) {
            return null;
        }
        // Locale.US formatting with grouping and two decimals turns 1234.5 into 1,234.50, whatever
        // the phone's locale.
        return "Today's plan payment is "
                + currency + " " + String.format(Locale.US, "%,.2f", beforeTax)
                + " before tax, after any discount. Your card is charged "
                + currency + " " + String.format(Locale.US, "%,.2f", charged)
                + " today, after tax and any account credit. Your free trial ends "
                + "now and your plan renews "
                + ("year".equals(interval) ? "yearly" : "monthly")
                + " until you cancel. All searches included in your plan start "
                + "running.";
    }

    // ── Returning subscriber ─────

    /** Title of the renew confirm dialog, with an optional plan name. */
    public static String renewTitle(String planName) {
        // A null or blank name gives Renew your plan?, and Basic gives Renew your Basic plan?
        String vetted = planName == null ? "" : planName.trim();
        return "Renew your " + (vetted.isEmpty() ? "" : vetted + " ") + "plan?";
    }

    /** The renew confirm text, naming the currency when one is given. */
    public static String renewMessage(String currency) {
        // The currency is trimmed and upper-cased in the root locale, so " cad " becomes CAD. Null
        // or blank drops the in clause.
        String vetted = currency == null ? "" : currency.trim().toUpperCase(Locale.ROOT);
        return "You pay monthly" + (vetted.isEmpty() ? "" : " in " + vetted)
                + " from today, on Stripe's secure payment page, which shows the price "
                + "before you pay. There's no free trial this time. Your searches start "
                + "again as soon as the payment goes through.";
    }

}
