/*
 * Arranges its visible children in rows that wrap when the next child would overflow the width
 * inside the padding, left to right or right to left depending on layout direction. onMeasure and
 * onLayout each apply the same wrapping rule independently, so a change to row breaking must be
 * made in both. gaps sets the horizontal and vertical spacing, requests a new layout and returns
 * this for chaining. Each child is centred vertically within its row.
 */
package app.findfirst;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class Flow extends ViewGroup {
    /**
     * across is the horizontal gap added after each child in a row; down is the vertical gap
     * between rows.
     */
    private int across;
    private int down;

    Flow(Context context) {
        super(context);
    }

    Flow gaps(int horizontal, int vertical) {
        across = horizontal;
        down = vertical;
        requestLayout();
        return this;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int mode = MeasureSpec.getMode(widthSpec);
        int requested = MeasureSpec.getSize(widthSpec);
        boolean unconstrained = mode == MeasureSpec.UNSPECIFIED;
        // With no width limit every child fits on one row; otherwise children are measured AT_MOST
        // the inner width, so none reports a width larger than it.
        int available = unconstrained ? Integer.MAX_VALUE
                : Math.max(0, requested - getPaddingLeft() - getPaddingRight());
        int childWidthSpec = unconstrained
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
        int rowWidth = 0;
        int rowHeight = 0;
        int maxRowWidth = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.measure(childWidthSpec,
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childWidth = child.getMeasuredWidth();
            // rowWidth already includes the gap after the previous child, so the test counts that
            // gap. With available 100, across 8 and children 40, 40, 30, the row holds 96 after
            // two children, and 96 + 30 > 100 wraps the third. The rowWidth > 0 test gives an
            // over-wide first child its own row instead of an empty one.
            if (rowWidth > 0 && rowWidth + childWidth > available) {
                height += rowHeight + down;
                rowWidth = 0;
                rowHeight = 0;
            }
            // The widest row is recorded without its trailing gap.
            maxRowWidth = Math.max(maxRowWidth, rowWidth + childWidth);
            rowWidth += childWidth + across;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // EXACTLY keeps the requested width; otherwise the widest row plus padding is used, capped
        // at the requested width under AT_MOST.
        int measuredWidth = mode == MeasureSpec.EXACTLY
                ? requested
                : maxRowWidth + getPaddingLeft() + getPaddingRight();
        if (mode == MeasureSpec.AT_MOST) measuredWidth = Math.min(measuredWidth, requested);
        // height holds every finished row with its gap; the last row's height is added here, and
        // resolveSize applies heightSpec.
        setMeasuredDimension(measuredWidth,
                resolveSize(height + rowHeight + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        // The inner width is taken from the final bounds, so rows break as in onMeasure only when
        // the width is the same.
        int available = width - getPaddingLeft() - getPaddingRight();
        int y = getPaddingTop();
        int i = 0;
        int count = getChildCount();
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // Each pass scans forward to find end, exclusive, for one row and that row's height, then
        // places the row. GONE children fall inside the index range but take no space.
        while (i < count) {
            int end = i;
            int rowWidth = 0;
            int rowHeight = 0;
            while (end < count) {
                View child = getChildAt(end);
                if (child.getVisibility() != GONE) {
                    int childWidth = child.getMeasuredWidth();
                    if (rowWidth > 0 && rowWidth + childWidth > available) break;
                    rowWidth += childWidth + across;
                    rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                }
                end++;
            }
            int x = 0;
            for (int j = i; j < end; j++) {
                View child = getChildAt(j);
                if (child.getVisibility() == GONE) continue;
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // Integer division centres a shorter child; a 20 px child in a 30 px row sits 5 px
                // down.
                int childY = y + (rowHeight - childHeight) / 2;
                // In RTL, x is measured from the right padding edge, so the first child sits on
                // the right.
                int childX = rtl ? width - getPaddingRight() - x - childWidth
                        : getPaddingLeft() + x;
                child.layout(childX, childY, childX + childWidth, childY + childHeight);
                x += childWidth + across;
            }
            y += rowHeight + down;
            i = end;
        }
    }
}
