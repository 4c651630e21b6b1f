package app.findfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatesTest {
    @Test
    public void namesAreVersionShapedOrEmpty() {
        assertEquals("1.2.3", Updates.name("1.2.3"));
        assertEquals("", Updates.name("1"));
        assertEquals("", Updates.name("1.2.3.4.5"));
        assertEquals("", Updates.name("1.2<b>"));
        assertEquals("FindFirst 0.8 is ready. Update to get the latest fixes.", Updates.bar("0.8"));
        assertEquals("FindFirst has an update. Update to get the latest fixes.", Updates.bar(null));
        assertTrue(Updates.notification("x").startsWith("Tap to download the new version,"));
        assertTrue(Updates.notification("2.0").startsWith("Tap to download version 2.0,"));
    }

    @Test
    public void dueAndNewer() {
        assertTrue(Updates.due(0, 5));
        assertTrue(Updates.due(10, 5));
        assertFalse(Updates.due(1000, 1000 + Updates.CHECK_MS - 1));
        assertTrue(Updates.due(1000, 1000 + Updates.CHECK_MS));
        assertTrue(Updates.newer(42, 43));
        assertFalse(Updates.newer(42, 42));
        assertFalse(Updates.newer(0, 43));
    }
}
