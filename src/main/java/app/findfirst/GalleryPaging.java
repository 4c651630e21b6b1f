/*
 * Converts gallery scroll offsets and drags into photo page indexes and tells whether a gesture is
 * sideways. Every page result is clamped to 0..count-1, and is 0 when width or count is not
 * positive.
 */
package app.findfirst;

/** Photo-page math for gallery gestures. */
public final class GalleryPaging {
    /** Fraction of a photo page enough to turn a drag. */
    public static final float NEXT_SHARE = 0.12f;

    private GalleryPaging() {}

    public static int page(int offset, int width, int count) {
        if (width <= 0 || count <= 0) return 0;
        return clamp(Math.round(offset / (float) width), count);
    }

    public static int settle(int current, float dragged, int width, int count) {
        if (width <= 0 || count <= 0) return 0;
        // With width 1000 the threshold is 120: a drag of 150 moves to the next page, -150 to the
        // previous page, and 50 stays.
        int direction = dragged >= width * NEXT_SHARE ? 1
                : dragged <= -width * NEXT_SHARE ? -1 : 0;
        return clamp(current + direction, count);
    }

    public static boolean sideways(float changeX, float changeY, int touchSlop) {
        return Math.abs(changeX) > touchSlop && Math.abs(changeX) > Math.abs(changeY);
    }

    private static int clamp(int page, int count) {
        return Math.max(0, Math.min(count - 1, page));
    }
}
