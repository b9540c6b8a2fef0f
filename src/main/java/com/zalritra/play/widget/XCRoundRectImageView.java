/*
 * Centre-crops its image and, on every draw, clips the canvas to a rounded rectangle covering the
 * whole view before the normal image drawing runs.
 */
package com.zalritra.play.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose picture is clipped to a rounded rectangle: the avatar.
 */
public class XCRoundRectImageView extends ImageView {

    private final Path clipPath = new Path();

    public XCRoundRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The corner radius is a fifth of the shorter side; for example, 100 x 80 px gives 16 px.
        float radius = Math.min(getWidth(), getHeight()) / 5f;
        clipPath.reset();
        clipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
