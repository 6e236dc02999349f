package com.tellanor.droid.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The chip of one token in QualAutocompleteTextView and EmailRecipientTextView: the root view of
 * the layouts qualification_token and email_token. Its owner sets the text, colours, background
 * and clear icon.
 */
public class TokenTextView extends AppCompatTextView {

    public TokenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
