/*
 * Checks Deal, which turns the server's deal data into listing wording. Deal.of must refuse parts
 * that contradict each other or a scan that is too old. The tests also cover how comps are
 * filtered and capped, how verdict, amount, sold and ended lines read, how a suffix is fitted into
 * a notification body, and which links are admitted by their shape.
 */
package app.findfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class DealTest {
    private static final String AT = "2024-05-01T12:00:00Z";
    private static final long NOW = Instant.parse(AT).toEpochMilli();

    /**
     * Deal.home is static, so it is reset after each test to keep amountsAndPrices' "USD" from
     * leaking into other tests.
     */
    @After public void home() { Deal.home = ""; }

    private static Deal great(List<Deal.Comp> comps) {
        // The baseline verdict: price 70 against median 100 is 30% under, inside the range 60–140,
        // with 5 listings seen in CAD.
        return Deal.of("great", -30, 100, 60, 140, 5, "CAD", AT, comps, 70, null);
    }

    @Test
    public void ofRefusesPartsThatDisagree() {
        assertNotNull(great(null));
        assertNull(Deal.of("superb", -30, 100, 60, 140, 5, "CAD", AT, null, 70, null));
        // Too few listings (2) or a fractional count (3.5) is refused.
        assertNull(Deal.of("great", -30, 100, 60, 140, 2, "CAD", AT, null, 70, null));
        assertNull(Deal.of("great", -30, 100, 60, 140, 3.5, "CAD", AT, null, 70, null));
        // A low above the median is refused, and so is a pct of -20 that price 70 against median
        // 100 contradicts.
        assertNull(Deal.of("great", -30, 100, 110, 140, 5, "CAD", AT, null, 70, null));
        assertNull(Deal.of("great", -20, 100, 60, 140, 5, "CAD", AT, null, 70, null));
        assertNull(Deal.of("great", -30, 100, 60, 140, 5, "CAD", AT, null, 70, "USD"));
        assertNull(Deal.of("above", -30, 100, 60, 140, 5, "CAD", AT, null, 70, null));
        assertNull(Deal.of("fair", -70, 100, 20, 140, 5, "CAD", AT, null, 30, null));
        assertEquals("cad", Deal.of("good", -30, 100, 60, 140, 5, "CAD", AT, null, 70, "cad").currency);
    }

    @Test
    public void scanMustBeUnder72HoursOld() {
        // The window is exclusive: exactly SHOW_MS after the scan is already too old.
        assertTrue(Deal.current(AT, NOW + Deal.SHOW_MS - 1));
        assertFalse(Deal.current(AT, NOW + Deal.SHOW_MS));
        assertFalse(Deal.current("yesterday", NOW));
        assertNull(Deal.of("great", -30, 100, 60, 140, 5, "CAD", AT, null, 70, null, NOW + Deal.SHOW_MS));
    }

    @Test
    public void compsAreCappedCleanedAndKeptInOneCurrency() {
        // The blank title, negative price and USD comps are dropped. "cad" is upper-cased and the
        // Desk's foreign URL is blanked. The 30 lamps with no currency fill the list up to
        // MAX_COMPS.
        List<Deal.Comp> comps = new ArrayList<>(Arrays.asList(
            new Deal.Comp("  ", 10, "CAD", AT), new Deal.Comp("Chair", -1, "CAD", AT),
            new Deal.Comp("Stool", 10, "USD", AT), new Deal.Comp("Desk", 40, "cad", AT, "https://evil.example/")));
        for (int i = 0; i < 30; i++) comps.add(new Deal.Comp("Lamp " + i, 5, "", AT));
        Deal deal = great(comps);
        assertEquals(Deal.MAX_COMPS, deal.comps.size());
        assertEquals("Desk", deal.comps.get(0).title);
        assertEquals("CAD", deal.comps.get(0).currency);
        assertEquals("", deal.comps.get(0).url);
        assertEquals("5 similar listings compared", deal.shown());
        assertEquals("Desk, $40, seen 2 hours ago", deal.comps.get(0).spoken(NOW + 2 * 3_600_000L));
    }

    @Test
    public void wordingOfAVerdict() {
        Deal deal = great(null).withNotes("Condition:  Like new", "resale maybe");
        assertEquals("Great deal", deal.badge());
        // A non-breaking space keeps "5" and "seen" together.
        assertEquals("Similar listings nearby ask $60–$140 (5\u00a0seen)", deal.line());
        assertEquals("Typical asking price: $100", deal.typical());
        assertEquals("Condition: Like new", deal.condition);
        assertEquals("", deal.flip);
        assertEquals("Great deal, 30% under similar listings. Condition: Like new Similar listings nearby ask $60 to $140, 5 seen.", deal.spoken());
        assertEquals("In line with similar listings", Deal.of("fair", 0, 100, 60, 140, 5, "", AT, null, 100, null).compare());
        assertEquals("great", Deal.kind(null, "Great deal"));
        assertNull(Deal.kind("x", "y"));
        assertEquals(5, Deal.rank(null));
        // Only counts from 0 to 2 are thin; a negative count is not.
        assertTrue(Deal.thin(2) && !Deal.thin(3) && !Deal.thin(-1));
    }

    @Test
    public void appendFitsTheSuffixInTheBody() {
        Deal deal = great(null);
        assertEquals("Desk · Great deal: 30% under similar", Deal.append("Desk", deal));
        assertEquals("Great deal: 30% under similar", Deal.append(null, deal));
        // A 200-character body is shortened so that body plus suffix is exactly BODY_MAX code
        // points.
        String body = "x".repeat(200);
        String appended = Deal.append(body, deal);
        assertEquals(Deal.BODY_MAX, appended.codePointCount(0, appended.length()));
        // A fair deal adds no suffix, and a sold range holding markup is not appended.
        assertEquals("Desk", Deal.append("Desk", Deal.of("fair", -10, 100, 60, 140, 5, "", AT, null, 90, null)));
        assertEquals("Desk · Sold on eBay: $40-$60", Deal.appendSold("Desk", "$40-$60"));
        assertEquals("Desk", Deal.appendSold("Desk", "<b>"));
        // Shortening stops at the word break and adds an ellipsis, staying within 4 characters.
        assertEquals("ab…", Deal.shorten("ab cd", 4));
    }

    @Test
    public void amountsAndPrices() {
        assertEquals("Free", Deal.price(0, "USD"));
        // With no home set, dollars carry their country prefix; once home is USD, they print as
        // plain "$" with cents where there are any.
        assertEquals("US$1,234", Deal.amount(1234, "USD"));
        Deal.home = "USD";
        assertEquals("$12.50", Deal.amount(12.5, "USD"));
        assertEquals("£3", Deal.amount(3, "GBP"));
        assertEquals("JPY 500", Deal.amount(500, "JPY"));
        assertEquals("", Deal.amount(Double.NaN, "CAD"));
    }

    @Test
    public void soldAndEndedLines() {
        assertEquals("1 sale: $80", Deal.soldLine(1, 80, 80, 80, "CAD"));
        assertEquals("5 sales, typical price $100 (middle half $80–$130)", Deal.soldLine(5, 100, 80, 130, "AUD"));
        // A zero low makes the sold line empty; a fractional count empties the ended line.
        assertEquals("", Deal.soldLine(2, 100, 0, 130, "CAD"));
        assertEquals("1 listing", Deal.endedLine(1, 0, 0, 0, "CAD"));
        assertEquals("3 listings, typical last asking price $50 (middle half $40 to $60)", Deal.endedLine(3, 50, 40, 60, "CAD"));
        assertEquals("", Deal.endedLine(0.5, 50, 40, 60, "CAD"));
        assertEquals("Similar listings that sold nearby (last 180 days)", Deal.endedHeading(0));
        assertEquals("Recent eBay sales (ebay.ca, last 30 days)", Deal.soldHeading("ebay.ca", 30));
        assertEquals("", Deal.soldHeading("ebay.de", 30));
        assertEquals("Gone Mar 4", Deal.gone("2024-03-04"));
        assertEquals("Gone", Deal.gone("soon"));
        assertEquals(Deal.EBAY_SEE, Deal.ebayLinkText("Sold on eBay: 3 at $40"));
        assertEquals(Deal.EBAY_CHECK, Deal.ebayLinkText("3 at $40"));
        assertEquals("", Deal.endedNote("Other note"));
    }

    @Test
    public void linksAreAdmittedByShape() {
        // Only sold searches on admitted eBay sites, item ids long enough and https Marketplace
        // items pass.
        assertTrue(Deal.soldSearch("https://www.ebay.ca/sch/i.html?_nkw=desk&LH_Sold=1&LH_Complete=1"));
        assertFalse(Deal.soldSearch("https://www.ebay.de/sch/i.html?_nkw=desk&LH_Sold=1&LH_Complete=1"));
        assertTrue(Deal.ebayItem("https://www.ebay.com/itm/1234567"));
        assertFalse(Deal.ebayItem("https://www.ebay.com/itm/12"));
        assertTrue(Deal.marketplaceItem("https://www.facebook.com/marketplace/item/42/"));
        assertFalse(Deal.marketplaceItem("http://www.facebook.com/marketplace/item/42/"));
    }
}
