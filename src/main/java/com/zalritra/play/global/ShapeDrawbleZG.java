/*
 * Builds a rectangular GradientDrawable with an optional corner radius, a fill colour and a
 * stroke. The stroke's width and colour are kept in fields because setStroke takes both at once.
 * Each stroke setter therefore reapplies the pair, and until the other one is set, that value
 * stays 0.
 */
package com.zalritra.play.global;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * A rounded, bordered button background; the setters chain.
 */
public class ShapeDrawbleZG extends GradientDrawable {

    private int edgWidth = 0;
    private int edgColor = 0;

    /**
     * With rounded false the corners stay square.
     */
    public ShapeDrawbleZG(View view, int radius, boolean rounded) {
        setShape(GradientDrawable.RECTANGLE);
        setCornerRadius(rounded ? radius : 0);
    }

    public ShapeDrawbleZG setEdgWidth(int width) {
        this.edgWidth = width;
        setStroke(edgWidth, edgColor);
        return this;
    }

    public ShapeDrawbleZG setInnerColor(int color) {
        setColor(color);
        return this;
    }

    public ShapeDrawbleZG setEdgColor(int color) {
        this.edgColor = color;
        setStroke(edgWidth, edgColor);
        return this;
    }
}
