/*
 * Draws the ring first and the text on top of it. The paint is recoloured on every draw, so the
 * ring follows the current text colour state. The ring is centred on the whole view and ignores
 * padding.
 */
package com.tellanor.droid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A TextView that draws a ring in its text colour around its text.
 */
public class TextViewWithCircularIndicator extends AppCompatTextView {

    /**
     * In dp, converted to pixels once in the constructor.
     */
    private static final float STROKE_WIDTH_DP = 1.5f;

    private final Paint mCirclePaint = new Paint();

    public TextViewWithCircularIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_WIDTH_DP,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Subtracting the whole stroke width keeps the stroke inside the view. For example, a
        // 48x40 px view with a 3 px stroke gets radius 17, and a very small view gets no ring at
        // all.
        float radius = Math.min(width, height) / 2f - mCirclePaint.getStrokeWidth();
        if (radius > 0) {
            mCirclePaint.setColor(getCurrentTextColor());
            canvas.drawCircle(width / 2f, height / 2f, radius, mCirclePaint);
        }
        super.onDraw(canvas);
    }
}
