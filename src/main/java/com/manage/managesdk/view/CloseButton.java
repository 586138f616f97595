/*
 * Builds a fixed-size close button that sizes and places itself through its own FrameLayout
 * params, then paints a dark disc, a white rim and a white cross in onDraw from the view's actual
 * size.
 */
package com.manage.managesdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/**
 * Round "X" button drawn in code (no image resource), placed at the top right corner of a
 * FrameLayout.
 */
public class CloseButton extends ImageButton {

    private static final int SIZE_DP = 40;
    private static final int MARGIN_DP = 8;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CloseButton(Context context) {
        super(context);

        // toPixels truncates: at density 1.5 the button is 60 px with 12 px margins, and at 1.75
        // the 2 dp stroke becomes 3 px rather than 3.5.
        int size = toPixels(SIZE_DP);
        int margin = toPixels(MARGIN_DP);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = margin;
        params.rightMargin = margin;
        setLayoutParams(params);

        setBackgroundColor(Color.TRANSPARENT);
        setContentDescription("Close");

        fillPaint.setStyle(Paint.Style.FILL);
        // Partly transparent black fill for the disc.
        fillPaint.setColor(Color.argb(0xB3, 0, 0, 0));

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(toPixels(2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        float centerX = width / 2f;
        float centerY = height / 2f;
        // Subtracting the whole stroke width keeps the rim, which straddles the radius by half a
        // stroke, inside the view; at 80 x 80 px with a 4 px stroke the radius is 36 px.
        float radius = Math.min(width, height) / 2f - strokePaint.getStrokeWidth();

        canvas.drawCircle(centerX, centerY, radius, fillPaint);
        canvas.drawCircle(centerX, centerY, radius, strokePaint);

        // The cross fills the middle 40% of the circle.
        float arm = radius * 0.4f;
        // With that 36 px radius, arm is 14.4 px, so each diagonal runs 14.4 px each way from the
        // centre.
        canvas.drawLine(centerX - arm, centerY - arm, centerX + arm, centerY + arm, strokePaint);
        canvas.drawLine(centerX - arm, centerY + arm, centerX + arm, centerY - arm, strokePaint);
    }

    private int toPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
