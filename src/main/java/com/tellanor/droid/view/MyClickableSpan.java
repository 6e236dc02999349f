/*
 * Abstract clickable span that underlines its text but, unlike the default, leaves its color
 * unchanged.
 */
package com.tellanor.droid.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class MyClickableSpan extends ClickableSpan {

    public MyClickableSpan(){
        super();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(true);

    }

}
