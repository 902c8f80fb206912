/*
 * A LeanbackRecyclerView always built with VERTICAL orientation, whose setVerticalSpacing only
 * passes the spacing on to the inherited setSpacing.
 */
package com.quateren.www.quateren.presentation.view.custom;

import android.content.Context;
import android.util.AttributeSet;

public class VerticalLeanbackRecyclerView extends LeanbackRecyclerView {

    public VerticalLeanbackRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs, VERTICAL);
    }

    public void setVerticalSpacing(int spacing) {
        setSpacing(spacing);
    }
}
