package app.findfirst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnitsTest {
    @Test
    public void regionPicksMilesAndMoney() {
        assertTrue(Units.miles("US"));
        assertFalse(Units.miles("CA"));
        assertEquals("AUD", Units.home("AU"));
        assertEquals("", Units.home("FR"));
    }

    @Test
    public void distancesAndRadii() {
        assertEquals("3.2 km", Units.distance(3.24, false));
        assertEquals("12 km", Units.distance(12.4, false));
        assertEquals("6.2 mi", Units.distance(10, true));
        assertEquals("6 mi", Units.whole(10, true));
        assertEquals("1 mi", Units.radius(1, true));
        assertEquals("25 km", Units.radius(25, false));
        assertArrayEquals(new int[] {5, 8, 24, 48, 97, 241}, Units.radii(true));
        int[] radii = Units.radii(false);
        radii[0] = 99;
        assertEquals(5, Units.radii(false)[0]);
    }

    @Test
    public void ownRadiusJoinsTheSortedSteps() {
        assertArrayEquals(new int[] {5, 10, 15, 25}, Units.withOwn(new int[] {5, 10, 25}, 15));
        assertArrayEquals(new int[] {5, 10, 25}, Units.withOwn(new int[] {5, 10, 25}, 10));
    }
}
