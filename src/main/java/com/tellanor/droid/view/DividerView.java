/*
 * Draws a dashed line through the middle of the view, across it when horizontal or down it when
 * vertical, with an optional filled circle at the top or bottom end of a vertical line. Dash
 * length, gap, thickness, colors, circle radius, circle position and orientation come from XML
 * attributes and become two paints once, in the constructor.
 */
package com.tellanor.droid.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tellanor.droid.R;

public class DividerView extends View {

    /**
     * Compared against the integer attributes read in the constructor; any orientation other than
     * ORIENTATION_HORIZONTAL is drawn as vertical.
     */
    public static int ORIENTATION_HORIZONTAL = 0, ORIENTATION_VERTICAL = 1;
    public static int CIRCLE_AT_TOP = 0, CIRCLE_AT_BOTTOM = 1, NO_CIRCLE = 2;

    private Paint mPaint, mCirclePaint;
    private float circleRadius;
    private int orientation, circlePosition;

    public DividerView(Context context) {
        this(context, null);
    }

    public DividerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.DividerView, 0, 0);
        int dashGap = 5, dashLength = 5, dashThickness = 3;
        int mLineColor = Color.BLACK, mCircleFillColor = Color.BLACK;
        try{
            // Sizes default to 5, 5 and 3 px, and the radius to 5 px.
            dashGap = a.getDimensionPixelSize(R.styleable.DividerView_dashGap, 5);
            dashLength = a.getDimensionPixelSize(R.styleable.DividerView_dashLength, 5);
            dashThickness = a.getDimensionPixelSize(R.styleable.DividerView_dashThickness, 3);
            circleRadius = a.getDimensionPixelSize(R.styleable.DividerView_circleRadius, 5);

            mLineColor = a.getColor(R.styleable.DividerView_lineColor, Color.BLACK);
            mCircleFillColor = a.getColor(R.styleable.DividerView_circleFillColor, Color.BLACK);
            circlePosition = a.getInt(R.styleable.DividerView_circlePosition, NO_CIRCLE);
            orientation = a.getInt(R.styleable.DividerView_dividerOrientation, ORIENTATION_HORIZONTAL);
        }finally{
            a.recycle();
        }

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(mLineColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dashThickness);
        // The interval array alternates drawn and skipped lengths: with the defaults the line runs
        // 5 px on, 5 px off, starting at phase 0.
        mPaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashGap}, 0));

        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(mCircleFillColor);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Circle position is ignored for horizontal dividers.
        if(orientation == ORIENTATION_HORIZONTAL){
            float halfY = 0.5f * getHeight();
            canvas.drawLine(0.00f, halfY, getWidth(), halfY, mPaint);
        }else{
            float halfX = 0.5f * getWidth();
            canvas.drawLine(halfX, 0.00f, halfX, getHeight(), mPaint);

            // The circle is inset by its radius so it touches the end of the line: in a 200 px
            // tall view with radius 5, the bottom circle is centered at y 195.
            if(circlePosition == CIRCLE_AT_TOP){
                canvas.drawCircle(0.5f*getWidth(), circleRadius, circleRadius, mCirclePaint);
            }else if(circlePosition == CIRCLE_AT_BOTTOM){
                canvas.drawCircle(0.5f*getWidth(), getHeight()-circleRadius, circleRadius, mCirclePaint);
            }
        }
    }


}
