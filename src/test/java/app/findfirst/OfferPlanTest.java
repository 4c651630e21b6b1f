/*
 * Checks OfferPlan.of, which builds an offer plan from raw fields by trimming, collapsing and
 * capping them or returns null. It also checks button, which picks the action label from the
 * status, the ai flag and whether a run is busy.
 */
package app.findfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class OfferPlanTest {
    /**
     * The fixture has messy input in every part: a padded headline, eight lines including a blank
     * one, incomplete and null price rows, and an opener with CRLFs, extra blank lines, runs of
     * spaces and a zero-width space.
     */
    private static OfferPlan plan(String status, boolean ai) {
        return OfferPlan.of(status, " Offer $60\n", Arrays.asList("a", " ", "b", "c", "d", "e", "f", "g"),
            Arrays.asList(new String[] {"Open", "$60"}, new String[] {"Walk away", ""}, new String[] {"x"}, null),
            ai, "Hi,\r\n\r\n\r\n\r\nIs it   available?\u200B", null, " ", null,
            Collections.singletonList("Any scratches?"), null, null, null, null);
    }

    @Test
    public void ofCleansAndCapsEveryPart() {
        // A pending status gives no plan, and neither does a blank headline.
        assertNull(OfferPlan.of("pending", "Offer", null, null, false, null, null, null, null, null, null, null, null, null));
        assertNull(OfferPlan.of("done", " ", null, null, false, null, null, null, null, null, null, null, null, null));
        OfferPlan plan = plan("done", true);
        // The blank line is dropped and six lines are kept. Only the first price row survives,
        // because the others have an empty price, a single cell or are null.
        assertEquals("Offer $60", plan.headline);
        assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f"), plan.lines);
        assertEquals(1, plan.prices.size());
        assertEquals("Open", plan.prices.get(0).label);
        // CRLFs become LF, the extra blank lines collapse to one, the spaces collapse and the
        // zero-width space is removed. The blank follow-up leaves the default label and empty
        // text.
        assertEquals("Hi,\n\nIs it available?", plan.opener);
        assertEquals(OfferPlan.FOLLOW_UP, plan.followUpLabel);
        assertEquals("", plan.followUp);
        // A 300-character headline is cut to HEADLINE_MAX.
        assertEquals("x".repeat(OfferPlan.HEADLINE_MAX), OfferPlan.of("none", "x".repeat(300), null, null, false,
            null, null, null, null, null, null, null, null, null).headline);
    }

    @Test
    public void buttonFollowsTheState() {
        // "done" with ai shows no button and "done" without it offers AGAIN. A busy run shows
        // BUSY, and "none" with ai offers START.
        assertNull(plan("done", true).button(false));
        assertEquals(OfferPlan.AGAIN, plan("done", false).button(false));
        assertEquals(OfferPlan.BUSY, plan("none", false).button(true));
        assertEquals(OfferPlan.START, plan("none", true).button(false));
    }
}
