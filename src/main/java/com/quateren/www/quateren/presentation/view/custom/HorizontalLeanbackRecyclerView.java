/*
 * Fixes the D-pad list to horizontal, so Left and Right move the selection and the spacing goes on
 * each item's right edge.
 */
package com.quateren.www.quateren.presentation.view.custom;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalLeanbackRecyclerView extends LeanbackRecyclerView {

    public HorizontalLeanbackRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs, HORIZONTAL);
    }

    public void setHorizontalSpacing(int spacing) {
        setSpacing(spacing);
    }
}
