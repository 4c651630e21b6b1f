/*
 * Feeds hand-built listing rows to the two readers and checks the text they produce. The deal
 * fixture carries the keys the reader checks and one comparison listing.
 */
package app.findfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity.price and MainActivity.deal read a listing row as the notifications show it. */
@RunWith(RobolectricTestRunner.class)
public class RowTest {
    /**
     * A deal scored at the given time: 30% below a median of 100, a range of 60–140 over 5
     * listings, a price of 70 and one comp.
     */
    private static JSONObject deal(String scoredAt) throws Exception {
        return new JSONObject().put("verdict", "great").put("pct", -30).put("median", 100)
            .put("low", 60).put("high", 140).put("n", 5).put("currency", "CAD").put("price", 70)
            .put("scoredAt", scoredAt)
            .put("comps", new JSONArray().put(new JSONObject().put("title", "Desk").put("price", 90)));
    }

    @Test
    public void priceReadsAmountOrSaysNotAvailable() throws Exception {
        // 1234 gets a grouping comma and 0 reads "Free". A missing, JSON-null or negative price
        // reads "Price n/a".
        assertEquals("$1,234", MainActivity.price(new JSONObject().put("price", 1234).put("currency", "CAD")));
        assertEquals("Free", MainActivity.price(new JSONObject().put("price", 0)));
        assertEquals("Price n/a", MainActivity.price(new JSONObject()));
        assertEquals("Price n/a", MainActivity.price(new JSONObject().put("price", JSONObject.NULL)));
        assertEquals("Price n/a", MainActivity.price(new JSONObject().put("price", -5)));
    }

    @Test
    public void dealReadsEveryKeyAndRefusesStaleOrMissing() throws Exception {
        String now = Instant.now().toString();
        Deal read = MainActivity.deal(new JSONObject().put("deal", deal(now)
            .put("condition", "Condition: Like new").put("flip", "Likely resale: $90")));
        assertEquals("Great deal", read.badge());
        assertEquals("30% under similar listings", read.compare());
        assertEquals("Typical asking price: $100", read.typical());
        // The one comp sent is counted against n = 5. Condition and flip text pass through as
        // given.
        assertEquals("1 of the 5 similar listings compared", read.shown());
        assertEquals("Condition: Like new", read.condition);
        assertEquals("Likely resale: $90", read.flip);

        // A score 80 hours old is refused as stale. A row without a deal and a deal whose pct is
        // +10 are refused too.
        String old = Instant.now().minusSeconds(80 * 3600).toString();
        assertNull(MainActivity.deal(new JSONObject().put("deal", deal(old))));
        assertNull(MainActivity.deal(new JSONObject().put("price", 70)));
        assertNull(MainActivity.deal(new JSONObject().put("deal", deal(now).put("pct", 10))));
    }
}
