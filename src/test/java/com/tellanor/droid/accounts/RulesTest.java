/*
 * Checks the InputValidator rules and BaseActivity's subscription gate without any server.
 * Validation runs on a plain EditText and TextInputLayout created in a MainActivity, and each
 * failing call leaves its message as the layout's error. The gate is given a plan with a
 * far-future expiry, a plan with a long-past expiry and no plan at all. For each, the test checks
 * which screen opens or which alert shows.
 */
package com.tellanor.droid.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.main.MainActivity;
import com.tellanor.droid.controller.subscription.CurrentSubsPlanActivity;
import com.tellanor.droid.controller.subscription.SubscriptionPlanListActivity;
import com.tellanor.droid.controller.validation.InputValidator;
import com.tellanor.droid.model.pojo.SubscriptionPlan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the account screens rest on: input validation and the subscription gate. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void inputValidation() {
        // The activity serves only as the context for the views and for resolving the message
        // strings.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText edit = new EditText(a);
        // One layout is shared by every call, so each error assertion reads the message of the
        // call just before it.
        TextInputLayout error = new TextInputLayout(a);

        // Blanks count as empty: all five validators fail on two spaces.
        edit.setText("  ");
        assertFalse(InputValidator.validateEmailOrMobile(a, edit, error));
        assertEquals(a.getString(R.string.email_or_mobile_required), String.valueOf(error.getError()));
        assertFalse(InputValidator.validateEmail(a, edit, error));
        assertFalse(InputValidator.validatePassword(a, edit, error));
        assertEquals(a.getString(R.string.password_required), String.valueOf(error.getError()));
        assertFalse(InputValidator.validateName(a, edit, error));
        assertFalse(InputValidator.validateMobileNumber(a, edit, error));

        edit.setText("ann@example");
        assertFalse(InputValidator.validateEmail(a, edit, error));
        assertEquals(a.getString(R.string.valid_email_address_required), String.valueOf(error.getError()));
        edit.setText("ann@example.com");
        assertTrue(InputValidator.validateEmail(a, edit, error));
        assertNull(error.getError());

        // Five characters fail the length rule and six pass, so the minimum length is six.
        edit.setText("12345");
        assertFalse(InputValidator.validatePassword(a, edit, error));
        assertEquals(a.getString(R.string.password_length_required), String.valueOf(error.getError()));
        edit.setText("123456");
        assertTrue(InputValidator.validatePassword(a, edit, error));
        // With no field at all, validatePassword returns true, while isValidEmail returns false
        // for null.
        assertTrue(InputValidator.validatePassword(a, null, error));
        assertFalse(InputValidator.isValidEmail(null));
    }

    @Test
    public void subscriptionGate() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        SubscriptionPlan plan = new SubscriptionPlan();
        // A far-future and a long-past expiry keep the outcome independent of the day the test
        // runs.
        plan.expiryDate = "2999-12-31";
        BaseActivity.showSubscriptionAlertPopup(a, plan);
        // A plan that has not expired opens nothing and shows no alert.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(Fixture.alert());

        plan.expiryDate = "2000-01-01";
        BaseActivity.showSubscriptionAlertPopup(a, plan);
        // An expired plan opens the current-plan screen directly, and getNextStartedActivity
        // consumes that intent. The later check therefore sees only what the alert's OK starts.
        assertEquals(CurrentSubsPlanActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        BaseActivity.showSubscriptionAlertPopup(a, null);
        // With no plan, an alert asks the user to choose a plan, and its OK opens the plan list.
        assertEquals(a.getString(R.string.pls_select_subscription_plan_to_unlock_feature), Fixture.alert());
        Fixture.clickOk();
        assertEquals(SubscriptionPlanListActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
