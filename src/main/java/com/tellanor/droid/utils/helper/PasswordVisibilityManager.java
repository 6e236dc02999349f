/*
 * Toggles an EditText between masked and plain password input when an icon is tapped, keeping the
 * current state in the EditText's tag. The constructor starts in the hidden state and installs the
 * click handler; resetVisibility returns the field and the icon to hidden.
 */
package com.tellanor.droid.utils.helper;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.tellanor.droid.R;

public class PasswordVisibilityManager {
    private final String TAG = PasswordVisibilityManager.class.getSimpleName();
    private EditText editText;
    private ImageView imgAction;
    private Context mContext;

    private enum PasswordState {
        SHOW, HIDE
    }

    public PasswordVisibilityManager(Context context, EditText editPassword, ImageView imgAction) {
        editText = editPassword;
        editText.setTag(PasswordState.HIDE);
        this.imgAction = imgAction;
        this.mContext = context;
        setVisibilityAction(editText);
    }

    private void setVisibilityAction(final EditText editText) {

        imgAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // If the tag holds neither state, neither branch runs and only the font and cursor
                // steps below apply.
                PasswordState state = (PasswordState) editText.getTag();

                if (state == PasswordState.HIDE) {
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    editText.setTag(PasswordState.SHOW);
                    imgAction.setImageResource(R.drawable.ic_visibility_off_black_24dp);

                } else if (state == PasswordState.SHOW) {
                    editText.setTag(PasswordState.HIDE);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    imgAction.setImageResource(R.drawable.ic_visibility_black_24dp);
                }
                // Changing the input type can replace the typeface, so the font is applied again
                // after each toggle.
                editText.setTypeface(null);
                editText.setTypeface(Typefaces.get(mContext, "fonts/Montserrat-Light.otf"));
                //place cursor at the end of text
                int pos = editText.getText().toString().trim().length();
                // The cursor goes after the trimmed text: for "abc  " pos is 3, so trailing spaces
                // stay after the cursor, and an empty or all-space field is skipped.
                if(pos != 0){
                    editText.setSelection(pos);
                }
                editText.requestFocus();
            }
        });


    }

    public void resetVisibility(){

        editText.setTag(PasswordState.HIDE);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        imgAction.setImageResource(R.drawable.ic_visibility_black_24dp);
    }
}
