package com.tellanor.droid.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

/**
 * A TextView that shrinks its text, from the maximum text size down to a floor, until the text
 * fits its width within its maximum number of lines (or within its height when it has no line
 * limit and a fixed height). The maximum is the text size set in XML or by setTextSize, or the one
 * given to setMaxTextSize.
 */
public class AutoResizeTextView extends AppCompatTextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    private float mMaxTextSize;
    private float mMinTextSize;
    private boolean mNeedsResize = false;
    private boolean mResizing = false;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
    }

    /**
     * @param maxTextSize the largest text size in pixels.
     */
    public void setMaxTextSize(float maxTextSize) {
        mMaxTextSize = maxTextSize;
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!mResizing) {
            mMaxTextSize = getTextSize();
            mNeedsResize = true;
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || mNeedsResize) {
            int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit);
        }
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        if (text == null || text.length() == 0 || width <= 0 || mMaxTextSize <= 0) {
            mNeedsResize = false;
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float targetSize = mMaxTextSize;
        while (targetSize > mMinTextSize && !fits(text, paint, targetSize, width, height)) {
            targetSize = Math.max(mMinTextSize, targetSize - 1);
        }
        if (targetSize != getTextSize()) {
            mResizing = true;
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize);
            mResizing = false;
        }
        mNeedsResize = false;
    }

    private boolean fits(CharSequence text, TextPaint paint, float textSize, int width, int height) {
        paint.setTextSize(textSize);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        int maxLines = getMaxLines();
        if (maxLines > 0 && maxLines < Integer.MAX_VALUE) {
            if (layout.getLineCount() > maxLines) {
                return false;
            }
            // A word wider than the view is broken over lines; it must not be cut either.
            for (int i = 0; i < layout.getLineCount(); i++) {
                if (layout.getLineWidth(i) > width) {
                    return false;
                }
            }
            return true;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        boolean fixedHeight = params != null && params.height != ViewGroup.LayoutParams.WRAP_CONTENT;
        return !fixedHeight || height <= 0 || layout.getHeight() <= height;
    }
}
