/*
 * Checks GalleryPaging's integer math for a horizontally paged gallery. page maps a scroll offset
 * to a page index, settle picks the page a drag ends on, and sideways decides whether a touch move
 * counts as a horizontal swipe.
 */
package app.findfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GalleryPagingTest {
    @Test
    public void pagesRoundAndClamp() {
        // With a page width of 100, offset 140 rounds to page 1 and 900 clamps to the last page,
        // 2. A negative offset or a zero width gives 0.
        assertEquals(1, GalleryPaging.page(140, 100, 3));
        assertEquals(2, GalleryPaging.page(900, 100, 3));
        assertEquals(0, GalleryPaging.page(-50, 100, 3));
        assertEquals(0, GalleryPaging.page(150, 0, 3));
    }

    @Test
    public void dragsTurnPastTheShareAndStayInRange() {
        // From page 1 on a 100-wide page, a 12-pixel drag turns the page but 11 does not. The
        // result stays within 0 to count − 1, and a count of 0 gives 0.
        assertEquals(2, GalleryPaging.settle(1, 12, 100, 3));
        assertEquals(1, GalleryPaging.settle(1, 11, 100, 3));
        assertEquals(0, GalleryPaging.settle(1, -12, 100, 3));
        assertEquals(2, GalleryPaging.settle(2, 50, 100, 3));
        assertEquals(0, GalleryPaging.settle(2, 50, 100, 0));
    }

    @Test
    public void sidewaysNeedsSlopAndMoreXThanY() {
        // A move of (-20, 5) with slop 10 is sideways. Exactly 10 does not pass the slop, and (20,
        // 25) has more Y than X.
        assertTrue(GalleryPaging.sideways(-20, 5, 10));
        assertFalse(GalleryPaging.sideways(10, 0, 10));
        assertFalse(GalleryPaging.sideways(20, 25, 10));
    }
}
