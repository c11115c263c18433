/*
 * Makes a RecyclerView grid pick its column count from the measured width at every layout pass,
 * rather than fixing it when the manager is built.
 */
package pl.belrolor.rgbcross;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Grid whose span count is as many columns of columnWidth px as fit the width, at least one. A
 * column width of 0 or less falls back to 48dp.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {
    private int columnWidth;

    public GridAutofitLayoutManager(Context context, int columnWidth) {
        // Starts with one span, because the real count can only be known once the view has a
        // width.
        super(context, 1);
        if (columnWidth <= 0)
            columnWidth = (int) (48 * context.getResources().getDisplayMetrics().density);
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Before the first measure the width is 0 and the span count is left as it was; for
        // example, 1000 px of content over 144 px columns gives 6 spans, and 100 px gives max(1,
        // 0) = 1.
        if (width > 0)
            setSpanCount(Math.max(1, width / columnWidth));
        super.onLayoutChildren(recycler, state);
    }
}
