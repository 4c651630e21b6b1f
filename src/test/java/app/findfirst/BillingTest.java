/*
 * Checks Billing's account wording: the status line and its note, the Play-store variants, billing
 * link admission, the rules for starting a plan now and small labels. Every date goes through a
 * fixed UTC, US-locale, 12-hour clock, so the expected strings do not depend on the machine
 * running the tests.
 */
package app.findfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.ZoneId;
import java.util.Locale;

import org.junit.Test;

public class BillingTest {
    private static final Billing.Clock UTC = new Billing.Clock(ZoneId.of("UTC"), Locale.US, false);
    /**
     * The same instant is fed as seconds, as milliseconds (× 1000) and as an ISO string, and each
     * must render as Jan 2, 2024.
     */
    private static final long JAN_2 = 1_704_200_400L; // 2024-01-02T13:00:00Z in seconds

    @Test
    public void lineOrdersCancelTrialActiveAndProblems() {
        // A pending cancellation outranks the active status and sets warn.
        Billing.Line cancel = Billing.line("active", true, null, JAN_2, UTC);
        assertEquals("Ends Jan 2, 2024 · won't renew", cancel.text);
        assertTrue(cancel.warn);
        // With no known end, the wording falls back to "the end of this period".
        assertEquals("Ends at the end of this period · won't renew", Billing.line("trialing", true, null, null, UTC).text);
        // A trial with a readable end shows both date and time, here "1:00 PM" from the 12-hour
        // UTC clock.
        assertEquals("Free trial · ends Jan 2, 2024, 1:00 PM", Billing.line("trialing", false, "2024-01-02T13:00:00Z", null, UTC).text);
        Billing.Line ended = Billing.line("free_trial", false, 1_000L * JAN_2, null, UTC);
        assertEquals("Free trial ended", ended.text);
        assertTrue(ended.warn);
        // The unreadable trial end "junk" is ignored, and the period end in milliseconds still
        // gives the renewal date.
        assertEquals("Renews Jan 2, 2024", Billing.line("active", false, "junk", JAN_2 * 1000, UTC).text);
        // A zero period end counts as no date, leaving just "Active".
        assertEquals("Active", Billing.line("active", false, null, 0, UTC).text);
        assertEquals("Payment problem · paused", Billing.line("unpaid", false, null, null, UTC).text);
        // A null status reads as "Cancelled".
        assertEquals("Cancelled", Billing.line(null, false, null, null, UTC).text);
    }

    @Test
    public void noteExplainsTheLineOrSaysNothing() {
        assertTrue(Billing.note("trialing", true, false, null, JAN_2, UTC).text.contains("keeps working until Jan 2, 2024"));
        // An unreadable trial end still gives the generic charge note rather than no note.
        assertEquals("Your card is charged when the free trial ends, unless you cancel before then.",
            Billing.note("trialing", false, false, "not a time", null, UTC).text);
        Billing.Note pastDue = Billing.note("past_due", false, true, null, null, UTC);
        assertEquals("Your last payment didn't go through", pastDue.title);
        assertFalse(Billing.note("active", false, true, null, null, UTC).plans);
        assertTrue(Billing.note("canceled", false, false, null, null, UTC).plans);
        assertNull(Billing.note("active", false, false, null, null, UTC));
    }

    @Test
    public void playLinesAndNotes() {
        assertEquals("Payment problem", Billing.playLine("play_grace", true, JAN_2, UTC).text);
        assertEquals("Ends Jan 2, 2024 · won't renew", Billing.playLine("play_active", true, JAN_2, UTC).text);
        assertEquals("Renews Jan 2, 2024", Billing.playLine("play_active", false, JAN_2, UTC).text);
        assertTrue(Billing.playNote("play_canceled", false, null, UTC).text.contains("the end of this period"));
        assertNull(Billing.playNote("play_active", false, JAN_2, UTC));
        // A blank price falls back to the wait and renew texts joined with ". ".
        assertEquals(Billing.PLAY_PRICE_WAIT + ". " + Billing.PLAY_RENEWS, Billing.playRow(" "));
        assertTrue(Billing.playRow("$4.99").startsWith("$4.99 a month. "));
    }

    @Test
    public void linksMustBeHttpsOnTheExactHostWithoutPortOrUser() {
        // Surrounding spaces are trimmed, but only https on exactly the given host, with no user
        // part and no port, is admitted. A lookalike host that merely starts with the real one is
        // refused.
        assertEquals("https://billing.stripe.com/p/x", Billing.stripeUrl(" https://billing.stripe.com/p/x ", Billing.PORTAL_HOST));
        assertNull(Billing.stripeUrl("http://billing.stripe.com/p", Billing.PORTAL_HOST));
        assertNull(Billing.stripeUrl("https://me@billing.stripe.com/p", Billing.PORTAL_HOST));
        assertNull(Billing.stripeUrl("https://billing.stripe.com:444/p", Billing.PORTAL_HOST));
        assertNull(Billing.stripeUrl("https://billing.stripe.com.evil.example/p", Billing.PORTAL_HOST));
        assertNull(Billing.playUrl("https://billing.stripe.com/p"));
    }

    @Test
    public void startingThePlanNowNeedsUsableAmounts() {
        assertTrue(Billing.canStartNow("trialing", false, true, false));
        assertFalse(Billing.canStartNow("trialing", true, true, false));
        assertFalse(Billing.canStartNow("active", false, true, false));
        // 1234.5 prints with grouping and two decimals, as "CAD 1,234.50".
        String message = Billing.startMessage(1234.5, 1395, "CAD", "year");
        assertTrue(message.startsWith("Today's plan payment is CAD 1,234.50 before tax"));
        assertTrue(message.contains("charged CAD 1,395.00 today") && message.contains("renews yearly"));
        // A string amount, EUR, a negative amount or a "week" period each yield null.
        assertNull(Billing.startMessage("12", 13, "CAD", "month"));
        assertNull(Billing.startMessage(12, 13, "EUR", "month"));
        assertNull(Billing.startMessage(12, -1, "USD", "month"));
        assertNull(Billing.startMessage(12, 13, "USD", "week"));
    }

    @Test
    public void smallWordings() {
        assertEquals("Yearly", Billing.period("year"));
        assertEquals("Monthly", Billing.period(null));
        assertTrue(Billing.onTrial("free_trial") && !Billing.onTrial("active"));
        // The plan name is trimmed before it goes into the title; null drops the name.
        assertEquals("Renew your Hunter plan?", Billing.renewTitle(" Hunter "));
        assertEquals("Renew your plan?", Billing.renewTitle(null));
        // The currency is trimmed and upper-cased, so " cad" reads as "CAD".
        assertTrue(Billing.renewMessage(" cad").startsWith("You pay monthly in CAD from today"));
    }
}
