/*
 * Draws a fixed white ring at a fixed spot, converting its dp constants to pixels on every draw so
 * the ring follows the screen density.
 */
package com.manage.managesdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

/**
 * Transparent overlay that draws the ring around the "seconds remaining" number of the video
 * screen. VideoAdActivity puts that number at 11 dp from the left and 5 dp from the top, 18 dp
 * wide, so the ring is centred at (20 dp, 15 dp).
 */
public class CircleView extends View {

    private static final float CENTER_X_DP = 20f;
    private static final float CENTER_Y_DP = 15f;
    private static final float RADIUS_DP = 12f;
    private static final float STROKE_DP = 2f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context) {
        super(context);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(toPixels(STROKE_DP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At density 2 this is centre (40, 30) px, radius 24 px and stroke 4 px, so the ring spans
        // x 14 to 66 px around a number drawn from 22 to 58 px.
        canvas.drawCircle(toPixels(CENTER_X_DP), toPixels(CENTER_Y_DP), toPixels(RADIUS_DP), paint);
    }

    private float toPixels(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
