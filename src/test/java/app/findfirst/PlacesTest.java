/*
 * Checks Places, which validates place-search text, builds the lookup path, prints coordinates,
 * and turns a result into a Place with a label, a city and a region line, or null.
 */
package app.findfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PlacesTest {
    @Test
    public void queriesAndPaths() {
        // Queries are trimmed. One character is too short and 81 too long.
        assertEquals("St John's", Places.query("  St John's "));
        assertNull(Places.query("a"));
        assertNull(Places.query("x".repeat(81)));
        // The apostrophe, space and ampersand are percent-encoded, and limit=8 is added.
        assertEquals("/api/places?q=St%20John%27s%20%26%20co&limit=8", Places.path("St John's & co"));
        // Trailing zeros are dropped, so 43.70 prints "43.7" and 1e2 prints "100".
        assertEquals("43.7", Places.coordinate(43.70));
        assertEquals("100", Places.coordinate(1e2));
    }

    @Test
    public void placeNeedsANameACityAndCoordinatesInRange() {
        // A blank city falls back to the trimmed name. where joins the non-blank region and
        // country with ", ".
        Places.Place place = Places.place(" Leslieville\n", "", "Ontario", "Canada", 43.66, -79.33);
        assertEquals("Leslieville", place.label);
        assertEquals("Leslieville", place.city);
        assertEquals("Ontario, Canada", place.where);
        assertEquals("Canada", Places.place("Paris", "Paris", " ", "Canada", 1, 1).where);
        // A null city with no region or country, a latitude of 91, or a blank name each give null.
        assertNull(Places.place("Paris", null, "", "", 1, 1));
        assertNull(Places.place("Paris", "Paris", "", "", 91, 1));
        assertNull(Places.place(" ", "Paris", "", "", 1, 1));
    }
}
