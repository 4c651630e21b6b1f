/*
 * Checks that a saved currency wins only when Billing-style choices allow it, otherwise the region
 * picks, with CAD for a blank region.
 */
package app.findfirst;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CurrenciesTest {
    @Test
    public void savedChoiceWinsThenRegionGuesses() {
        assertEquals("AUD", Currencies.pick("AUD", "US"));
        // A saved EUR is not kept; the US region gives USD instead.
        assertEquals("USD", Currencies.pick("EUR", "US"));
        assertEquals("AUD", Currencies.pick(null, "AU"));
        assertEquals("CAD", Currencies.pick(null, ""));
        assertEquals("CAD", Currencies.pick(null, "CA"));
        assertEquals("USD", Currencies.pick(null, "FR"));
        assertEquals("$", Currencies.symbol("AUD"));
    }
}
