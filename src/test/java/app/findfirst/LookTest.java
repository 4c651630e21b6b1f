/*
 * Checks Look, which holds what a photo shows: an optional name, a capped list of items and a
 * total. It derives a heading, a line and sold-search links from them.
 */
package app.findfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class LookTest {
    @Test
    public void ofKeepsAListOfTwoOrOneWithATotal() {
        // Names are trimmed and blank ones dropped, so three items leave two. With a blank name, a
        // single item gives null.
        Look.Item desk = new Look.Item("Desk", "oak", 2), lamp = new Look.Item(" Lamp ", "", 0);
        assertEquals(2, Look.of("", Arrays.asList(desk, lamp, new Look.Item(" ", "", 1)), 0).items.size());
        assertNull(Look.of(" ", Collections.singletonList(desk), 0));
        // A total of 4 with one item listed makes the heading read "1 listed, 3 more".
        Look one = Look.of("Office lot", Collections.singletonList(desk), 4);
        assertEquals("In this lot (1 listed, 3 more)", one.heading());
        // With a name and a total of 0, the single item is not kept, and the name moves into the
        // line.
        Look named = Look.of("Office lot", Collections.singletonList(desk), 0);
        assertEquals(0, named.items.size());
        assertEquals("In this lot", named.heading());
        assertEquals("From the photo: Office lot", named.line());
        List<Look.Item> many = new ArrayList<>();
        for (int i = 0; i < 20; i++) many.add(new Look.Item("Item " + i, "", 1));
        // Twenty items are cut to MAX_ITEMS.
        assertEquals(Look.MAX_ITEMS, Look.of("", many, 0).items.size());
    }

    @Test
    public void itemsAndSoldLinks() {
        // A quantity of 2 is prefixed "2 × ", while a quantity of 10000 is left off the label.
        assertEquals("2 × Desk", new Look.Item("Desk", "", 2).label());
        assertEquals("Lamp", new Look.Item("Lamp", "", 10000).label());
        // The item's search words are used when given, otherwise its name. Words are joined with
        // "+", and the currency picks the regional site. The " · " in a name becomes a single "+",
        // and a blank query gives "".
        assertEquals("https://www.ebay.ca/sch/i.html?_nkw=oak+desk&LH_Sold=1&LH_Complete=1", new Look.Item("Desk", "", 1, "oak desk").sold("CAD"));
        assertEquals("https://www.ebay.com.au/sch/i.html?_nkw=Desk&LH_Sold=1&LH_Complete=1", new Look.Item("Desk", "", 1).sold("AUD"));
        assertEquals("https://www.ebay.com/sch/i.html?_nkw=Office+lot&LH_Sold=1&LH_Complete=1", Look.of("Office · lot", Collections.emptyList(), 0).identifiedSold("USD"));
        assertEquals("", Look.soldUrl(" ", "CAD"));
    }
}
