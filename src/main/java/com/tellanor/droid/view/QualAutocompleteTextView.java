/*
 * Token text field for Qualification objects, each shown as an inflated token view labeled with
 * the qualification's name. The tokenColor attribute selects black styling when it is 1 and white
 * styling otherwise.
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
import com.tellanor.droid.model.pojo.Qualification;

public class QualAutocompleteTextView extends TokenCompleteTextView<Qualification> {
    private int tokenColor;

    /**
     * This constructor and the three-argument one skip the attribute read, so tokenColor stays 0
     * and tokens are white.
     */
    public QualAutocompleteTextView(Context context) {
        super(context);
    }

    public QualAutocompleteTextView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.TokenView, 0, 0);
        try{
            // Read with getInt, so the attribute's integer value is compared directly with 1
            // below; a missing attribute gives 0.
            tokenColor = attributes.getInt(R.styleable.TokenView_tokenColor, 0);
        }finally{ attributes.recycle(); }
    }

    public QualAutocompleteTextView(Context context, AttributeSet attributeSet, int deafStyle){
        super(context, attributeSet, deafStyle);
    }

    @Override
    protected View getViewForObject(Qualification qualification) {
        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the parent for its layout parameters without being attached.
        TokenTextView view = (TokenTextView) l.inflate(R.layout.qualification_token, (ViewGroup) getParent(), false);
        // The name field is read directly, so each token needs a non-null Qualification.
        view.setText(qualification.name);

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
    protected Qualification defaultObject(String s) {
        // Returns null for any input, with or without an '@'.
        int i = s.indexOf('@');
        if (i == -1) {
            return null;
        } else {

            return null;
        }
    }
}
