/*
 * Lays out the list modes' items vertically and in normal order, since the reverse-layout flag is
 * false.
 */
package pl.belrolor.rgbcross;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical list manager of RecyclerCardListView's list modes.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }
}
