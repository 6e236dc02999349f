/*
 * Draws a circle centered in the view, either as an outline in the stroke color or filled with the
 * selection color, as a selected flag decides. XML attributes set the stroke width, both colors
 * and the initial flag. setSelection changes the flag, and the change shows the next time the view
 * draws.
 */
package com.tellanor.droid.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

import com.tellanor.droid.R;
import com.tellanor.droid.utils.AppLogger;

public class CircularView extends View {
    private final String TAG = CircularView.class.getSimpleName();
    private Paint mPaint, mSelectedPaint;
    private int strokeWidth;
    private boolean isSelected;


    public CircularView(Context context) {
        this(context, null);
    }

    public CircularView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.CircularView, 0, 0);
        int strokeColor = Color.BLACK;
        int selectionStrokeColor = Color.BLACK;
        try{
            // The default stroke width is 5 px.
            strokeWidth = a.getDimensionPixelSize(R.styleable.CircularView_circleStrokeWidth, 5);
            strokeColor = a.getColor(R.styleable.CircularView_circleStrokeColor, Color.BLACK);
            selectionStrokeColor = a.getColor(R.styleable.CircularView_circleSelectionColor, Color.BLACK);
            isSelected = a.getBoolean(R.styleable.CircularView_circleSelected, false);

        }finally{
            a.recycle();
        }

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(strokeColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);

        // No style is set, so this paint keeps the default fill style and the selected circle is
        // filled rather than outlined.
        mSelectedPaint = new Paint();
        mSelectedPaint.setAntiAlias(true);
        mSelectedPaint.setColor(selectionStrokeColor);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        AppLogger.debug(TAG, false, "Inside onDraw() method");
        // The radius comes from half the width alone: for a 100 px wide view with a 5 px stroke it
        // is 45, and the stroke centered on it reaches 47.5 px, inside the edge.
        float cx = 0.5f * getWidth();
        float cy = 0.5f * getHeight();

        // Clearing first wipes any earlier circle from the canvas.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if(isSelected) {
            //fill selected view
            canvas.drawCircle(cx, cy, cx - strokeWidth, mSelectedPaint);
        }else {
            //stroke unselected view
            canvas.drawCircle(cx, cy, cx - strokeWidth, mPaint);
        }

        AppLogger.debug(TAG, false, "Outside onDraw() method");

    }

    public void setSelection(boolean selected){
        AppLogger.debug(TAG, false, "Inside setSelection() method");

        isSelected = selected;

        AppLogger.debug(TAG, false, "Outside setSelection() method");
    }
}
