/*
 * Token text field whose tokens are plain strings, each shown as an inflated token view labeled
 * with the string. A tokenColor attribute picks the style: 1 gives black text on the
 * black-background drawable with a black clear icon, and any other value gives the white variant.
 */
package com.tellanor.droid.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tokenautocomplete.TokenCompleteTextView;
import com.tellanor.droid.R;

public class EmailRecipientTextView extends TokenCompleteTextView<String> {
    private int tokenColor;

    /**
     * Constructors that skip the attribute read leave tokenColor at 0, so their tokens use the
     * white style.
     */
    public EmailRecipientTextView(Context context) {
        super(context);
    }

    public EmailRecipientTextView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.TokenView, 0, 0);
        try{
            tokenColor = attributes.getInt(R.styleable.TokenView_tokenColor, 0);
        }finally{ attributes.recycle(); }
    }

    public EmailRecipientTextView(Context context, AttributeSet attributeSet, int deafStyle){
        super(context, attributeSet, deafStyle);
    }

    @Override
    protected View getViewForObject(String email) {

        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only to resolve layout parameters; attachToRoot is false, so the
        // view is not added to it here.
        TokenTextView view = (TokenTextView) l.inflate(R.layout.email_token, (ViewGroup) getParent(), false);
        view.setText(email);

        if(tokenColor == 1){
            view.setTextColor(Color.BLACK);
            view.setBackgroundResource(R.drawable.token_black_background);
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear_black_10dp, 0);
        }else{
            view.setTextColor(Color.WHITE);
            view.setBackgroundResource(R.drawable.token_white_background);
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear_white_10dp, 0);
        }

        return view;
    }

    @Override
    protected String defaultObject(String s) {
        // Returns null whether or not the text contains '@'.
        int i = s.indexOf('@');
        if (i == -1) {
            return null;
        } else {
            return null;
        }
    }

    /**
     * Reports to the framework that this view is not a text editor.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return false;
    }


}
