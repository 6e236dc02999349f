/*
 * Paints an overlay of one color over the whole view and clears a circle in its center, leaving a
 * round see-through area. Both colors come from XML attributes, and the circle paint uses the
 * CLEAR transfer mode, which erases the overlay pixels it covers.
 */
package com.tellanor.droid.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.tellanor.droid.R;
import com.tellanor.droid.utils.AppLogger;

public class TransparentCircleView extends View {
    private final String TAG = CircularView.class.getSimpleName();
    private Paint mPaint, mCirclePaint;


    public TransparentCircleView(Context context) {
        this(context, null);
    }

    public TransparentCircleView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.TransparentCircleView, 0, 0);
        int fillColor = Color.WHITE;
        int centralCircleFillColor = Color.BLACK;
        try{
            fillColor = a.getColor(R.styleable.TransparentCircleView_overlayFillColor, Color.WHITE);
            centralCircleFillColor = a.getColor(R.styleable.TransparentCircleView_centralCircleFillColor, Color.BLACK);
        }finally{
            a.recycle();
        }

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(fillColor);

        mCirclePaint = new Paint();
        mCirclePaint.setColor(centralCircleFillColor);
        mCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

    }


    @Override
    protected void onDraw(Canvas canvas) {
        AppLogger.debug(TAG, false, "Inside onDraw() method");
        float cx = 0.5f * getWidth();
        float cy = 0.5f * getHeight();

        // The rectangle must be drawn first, because the circle drawn after it erases part of it.
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        // The radius is half the height using integer division: a 300 by 201 px view gets a circle
        // of radius 100 centered at (150, 100.5).
        canvas.drawCircle(cx, cy, getHeight() / 2, mCirclePaint);


        AppLogger.debug(TAG, false, "Outside onDraw() method");

    }

}
