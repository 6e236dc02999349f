/*
 * Static checks for form fields that read an EditText's trimmed text and return true when it is
 * acceptable. As a side effect, each one shows or clears a message on the paired TextInputLayout.
 * A null EditText is treated as valid and its error is cleared, but the TextInputLayout is still
 * touched and must be non-null. The email, email-or-mobile and password checks toggle
 * setErrorEnabled. The name and mobile checks instead force the layout visible on failure and only
 * clear the error text on success.
 */
package com.tellanor.droid.controller.validation;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.tellanor.droid.R;

public class InputValidator {
    
    /**
     * Only checks that something was typed; the text is not tested as either an email address or a
     * phone number.
     */
    public static boolean validateEmailOrMobile(Context context, EditText editEmailOrMobile,
                                                TextInputLayout txtErrorView) {
        if (editEmailOrMobile != null && editEmailOrMobile.getText().toString().trim().isEmpty()) {
            txtErrorView.setErrorEnabled(true);
            txtErrorView.setError(context.getResources().getString(R.string.email_or_mobile_required));
            return false;
        } else {
            txtErrorView.setErrorEnabled(false);
            txtErrorView.setError(null);
        }

        return true;
    }

    public static boolean validateEmail(Context context, EditText editEmail, TextInputLayout txtErrorView) {
        if (editEmail != null && editEmail.getText().toString().trim().isEmpty()) {
            txtErrorView.setErrorEnabled(true);
            txtErrorView.setError(context.getResources().getString(R.string.email_address_required));
            return false;
        } else if (editEmail != null && !isValidEmail(editEmail.getText().toString().trim())) {
            txtErrorView.setErrorEnabled(true);
            txtErrorView.setError(context.getResources().getString(R.string.valid_email_address_required));
            return false;
        } else {
            txtErrorView.setErrorEnabled(false);
            txtErrorView.setError(null);
        }

        return true;
    }

    /**
     * On success only the error text is cleared; the visibility set on a failure is left as it is.
     */
    public static boolean validateName(Context context, EditText editName, TextInputLayout txtErrorView) {
        if (editName != null && editName.getText().toString().trim().isEmpty()) {
            txtErrorView.setVisibility(View.VISIBLE);
            txtErrorView.setError(context.getString(R.string.name_is_required));
            return false;
        } else {
            txtErrorView.setError(null);
        }

        return true;
    }

    public static boolean validateFirstName(Context context, EditText editFirstName, TextInputLayout txtErrorView) {
        if (editFirstName != null && editFirstName.getText().toString().trim().isEmpty()) {
            txtErrorView.setVisibility(View.VISIBLE);
            txtErrorView.setError(context.getResources().getString(R.string.first_name_required));
            return false;
        } else {
            txtErrorView.setError(null);
        }

        return true;
    }

    public static boolean validateLastName(Context context, EditText editLastName, TextInputLayout txtErrorView) {
        if (editLastName != null && editLastName.getText().toString().trim().isEmpty()) {
            txtErrorView.setVisibility(View.VISIBLE);
            txtErrorView.setError(context.getResources().getString(R.string.last_name_required));
            return false;
        } else {
            txtErrorView.setError(null);
        }

        return true;
    }

    public static boolean validatePassword(Context context, EditText editPassword, TextInputLayout txtErrorView) {
        if (editPassword != null && editPassword.getText().toString().trim().isEmpty()) {
            txtErrorView.setErrorEnabled(true);
            txtErrorView.setError(context.getResources().getString(R.string.password_required));
            return false;
        } else if (editPassword != null && editPassword.getText().toString().trim().length() < 6) {
            txtErrorView.setErrorEnabled(true);
            txtErrorView.setError(context.getResources().getString(R.string.password_length_required));
            return false;
        } else {
            txtErrorView.setErrorEnabled(false);
            txtErrorView.setError(null);
        }

        return true;
    }

    public static boolean validateMobileNumber(Context context, EditText editMobile, TextInputLayout txtErrorView) {
        // Same empty test as the other checks, written as length() == 0; any non-blank text
        // passes, with no format check.
        if (editMobile != null && editMobile.getText().toString().trim().length() == 0) {
            txtErrorView.setVisibility(View.VISIBLE);
            txtErrorView.setError(context.getResources().getString(R.string.mobile_required));
            return false;
        } else {
            txtErrorView.setError(null);
        }

        return true;
    }

    /**
     * TextUtils.isEmpty is true for null, so null and "" are rejected before the pattern runs. The
     * input is not trimmed here, so callers trim first, as validateEmail does.
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

}
