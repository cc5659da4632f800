/*
 * Caps the width offered by the parent before LinearLayout measures its children. Any offer wider
 * than maxWidth is cut to maxWidth and keeps its mode. An UNSPECIFIED offer becomes AT_MOST so
 * that the cap still binds.
 */
package com.drasavio.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A LinearLayout whose measured width never passes {@link #setMaxWidth}. */
public final class MaxWidthLinearLayout extends LinearLayout {

    private int maxWidth = Integer.MAX_VALUE;

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxWidth(int px) {
        maxWidth = px;
        // Remeasures so that a new cap takes effect right away.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getSize(widthMeasureSpec) > maxWidth) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            // For example, an EXACTLY 1200 offer with a cap of 600 is measured as EXACTLY 600.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth,
                    mode == MeasureSpec.UNSPECIFIED ? MeasureSpec.AT_MOST : mode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
