package com.talvevia.kia.ao2014.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll change to one listener, e.g. to load the next page when
 * the bottom is reached.
 */
public class LeaderboardScrollView extends ScrollView {

    public static interface ScrollViewListener {
        void onScrollChanged(LeaderboardScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener scrollViewListener;

    public LeaderboardScrollView(Context context) {
        super(context);
    }

    public LeaderboardScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LeaderboardScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Null stops the reports.
     */
    public void setScrollViewListener(ScrollViewListener listener) {
        scrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Read once: the listener may remove itself while it runs.
        ScrollViewListener listener = scrollViewListener;
        if (listener != null) {
            listener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
