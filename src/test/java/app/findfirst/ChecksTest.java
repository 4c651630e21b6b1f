/*
 * Checks the wording of the check-status line and the relative-time helper against a fixed "now"
 * of 2024-05-01 12:00 UTC.
 */
package app.findfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.junit.Test;

public class ChecksTest {
    private static final long NOW = Instant.parse("2024-05-01T12:00:00Z").toEpochMilli();

    @Test
    public void lineForEachState() {
        Checks.Line waiting = Checks.line("active", null, null, null, 0, 0, NOW);
        assertEquals("Waiting for the first check", waiting.text);
        assertFalse(waiting.warn);
        Checks.Line retry = Checks.line("retrying", "2024-05-01T11:00:00Z", "2024-05-01T12:04:30Z", "data provider busy", 0, 0, NOW);
        assertEquals("Checks are running slowly, trying again in 5 minutes", retry.text);
        assertTrue(retry.warn);
        // The reason is trimmed and its tab shown as a space; a retry time already past reads
        // "shortly".
        assertEquals("Trying again shortly (proxy\ttimeout)".replace("\t", " "),
            Checks.line("retrying", "x", "2024-05-01T11:59:00Z", " proxy\ttimeout ", 0, 0, NOW).text);
        assertEquals("Paused: today's checks are used up", Checks.line("paused", "x", null, "daily lookup limit reached", 0, 0, NOW).text);
        assertEquals("Paused: checks are on hold", Checks.line("paused", "x", null, null, 0, 0, NOW).text);
        assertEquals("The last check didn't work, trying again in 1 minute",
            Checks.line("error", "x", "2024-05-01T12:00:30Z", null, 0, 0, NOW).text);
        assertEquals("Checked 2 hours ago · 1 listing scanned · 3 new matches",
            Checks.line("active", "2024-05-01T10:00:00Z", null, null, 1, 3, NOW).text);
        // An unreadable time reads "just now", and a negative scanned count shows as 0.
        assertEquals("Checked just now · 0 listings scanned · nothing new",
            Checks.line("active", "garbage", null, null, -4, 0, NOW).text);
    }

    @Test
    public void agoCoarsensAndNeverGoesNegative() {
        // A time in the future still reads "just now", while 119 seconds ago drops to "1 minute
        // ago".
        assertEquals("just now", Checks.ago(NOW + 60_000, NOW));
        assertEquals("1 minute ago", Checks.ago(NOW - 119_000, NOW));
        assertEquals("3 days ago", Checks.ago(NOW - 3 * 86_400_000L - 5, NOW));
    }
}
