package com.tellanor.droid.controller.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.signin.SignInActivity;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.ViewBinder;

/**
 * Landing screen shown when nobody is signed in: the user says whether they are a vet or a pet
 * owner, and sign-in opens for that user type. It takes no extras and closes itself, since the
 * sign-in screen starts it again on back.
 */
public class MainActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

    private final String TAG = MainActivity.class.getSimpleName();

    private Button btnVet, btnPetOwner;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = this;

        getViewReferences();
        setListenerOnViews();
    }

    @Override
    public void getViewReferences() {
        btnVet = (Button) findViewById(R.id.btnVet);
        btnPetOwner = (Button) findViewById(R.id.btnPetOwner);
    }

    @Override
    public void setListenerOnViews() {
        btnVet.setOnClickListener(this);
        btnPetOwner.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnVet:
                goToSignInScreen(UserType.vet);
                break;

            case R.id.btnPetOwner:
                goToSignInScreen(UserType.petOwner);
                break;
        }
    }

    /**
     * Sign-in needs the user type: without it, it falls back to the stored type, which is null
     * after sign-in's back.
     */
    private void goToSignInScreen(UserType userType) {
        Intent intent = new Intent(mContext, SignInActivity.class);
        intent.putExtra("user_type", userType);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }
}
