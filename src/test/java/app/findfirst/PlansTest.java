/*
 * Checks Plans wording. schedule and trial turn minutes and hours into text with generic fallbacks
 * outside their range, and searchLine chooses a search's status line.
 */
package app.findfirst;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlansTest {
    @Test
    public void wordingFallsBackOutOfRange() {
        // 15 minutes gets the overnight note. 24 × 60 + 1 minutes is more than a day and gets the
        // generic text.
        assertEquals("every 15 minutes (every 60 minutes from midnight to 6 am, your search's local time)", Plans.schedule(15));
        assertEquals("on your plan's schedule", Plans.schedule(24 * 60 + 1));
        // 168 hours reads as 7 days and 24 as 24 hours. A negative value gives plain "Free trial".
        assertEquals("Try free for 7 days", Plans.trial(168));
        assertEquals("Try free for 24 hours", Plans.trial(24));
        assertEquals("Free trial", Plans.trial(-1));
    }

    @Test
    public void searchLinePrefersTheResult() {
        // A non-empty result wins, and an empty one shows "Paused". With no result, the two flags
        // choose between the waiting line and the schedule line.
        assertEquals("Found 3", Plans.searchLine(false, true, "Found 3", 15));
        assertEquals("Paused", Plans.searchLine(false, true, "", 15));
        assertEquals("Starts when your plan starts", Plans.searchLine(true, true, null, 15));
        assertEquals("Checked on your plan's schedule", Plans.searchLine(true, false, null, 0));
    }
}
