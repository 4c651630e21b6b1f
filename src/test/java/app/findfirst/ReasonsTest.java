/*
 * Checks Reasons, which cleans the server's reason text, shortens it for feeds and pills, and
 * builds alert titles, bodies and summary lines.
 */
package app.findfirst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ReasonsTest {
    @Test
    public void textCleansAndSpellsOutMinutes() {
        // Whitespace collapses and "min" is spelled out, singular for 1 and plural for 5. Null
        // becomes "", and head keeps the part before " · ".
        assertEquals("Price drop 1 minute ago · was $50", Reasons.text(" Price\ndrop 1 min ago · was $50 "));
        assertEquals("5 minutes ago", Reasons.text("5 min ago"));
        assertEquals("", Reasons.text(null));
        assertEquals("Price drop", Reasons.head("Price drop · 3 min ago"));
    }

    @Test
    public void feedKeepsFreshReasonsWhole() {
        // Below FRESH_MS the time stays. At FRESH_MS it is replaced by the given word, and blank
        // text gives null.
        assertEquals("New · 2 minutes ago", Reasons.feed("New · 2 min ago", 1000, "today"));
        assertEquals("New · today", Reasons.feed("New · 2 min ago", Reasons.FRESH_MS, "today"));
        assertNull(Reasons.feed("  ", 0, "today"));
        // A code maps to its label, and "new" gets no pill.
        assertEquals("Price drop", Reasons.pill("price_drop"));
        assertNull(Reasons.pill("new"));
    }

    @Test
    public void alertBuildsTitleAndBody() {
        // The title joins price and listing title, and the body joins reason and place. "Price
        // n/a" with a blank title gives the title "Listing". With no reason, the title is "New
        // matching listing" and the price moves into the body.
        assertArrayEquals(new String[] {"$40 · Desk", "Price drop · Toronto"},
            Reasons.alert("Price drop", "$40", "Desk", "Toronto", "", null));
        assertArrayEquals(new String[] {"Listing", "Price drop"}, Reasons.alert("Price drop", "Price n/a", " ", (String) null));
        assertArrayEquals(new String[] {"New matching listing", "$40 · 3 km"}, Reasons.alert("", "$40", "", "3 km"));
        // The flag chooses between "new matches" and "alerts".
        assertEquals("4 new matches", Reasons.summary(4, true));
        assertEquals("4 alerts", Reasons.summary(4, false));
    }
}
