/*
 * A GridView with the three standard constructors, each chained to the three-argument one; it adds
 * no measuring of its own.
 */
package com.zalbenor.violintuner.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The settings screen's grid inside its ScrollView; its adapter sets its height to fit all rows.
 */
public class GridViewForScrollView extends GridView {

    public GridViewForScrollView(Context context) {
        this(context, null);
    }

    public GridViewForScrollView(Context context, AttributeSet attrs) {
        // Passing gridViewStyle keeps the theme's default GridView styling.
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public GridViewForScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
