/*
 * Tests BaseActivity behaviour through real screens: token refresh after a 401, return to
 * OtpActivity when refresh fails, and the amount, currency and error-message helpers. The network
 * tests store tokens first, build DocumentActivity and wait on the main looper for the outcome.
 * The formatting test changes preferences between calls, so each call must read the current
 * settings.
 */
package com.lanbetec.customer._base;

import static com.lanbetec.customer.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanbetec.customer.Activities.OtpActivity;
import com.lanbetec.customer.Activities.WebViewActivity;
import com.lanbetec.customer.Activities.document.view_doc.DocumentActivity;
import com.lanbetec.customer.Helper.SharedHelper;
import com.lanbetec.customer.WithStandIn;
import com.lanbetec.customer.UserApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest extends WithStandIn {

    @Test
    public void aRefreshedTokenIsStoredAndTheRequestRepeated() throws Exception {
        store("token_type", "Bearer", "access_token", "token-rahul-old");
        DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class).setup().get();
        // Two documents arrive only if the request with the stale token failed, the new token was
        // stored and the request was repeated with it.
        await(() -> activity.adapter.getItemCount() == 2);
        assertNotEquals("token-rahul-old", SharedHelper.getKey(activity, "access_token"));
        // getAuthToken joins token_type and access_token with a space, so it must carry the
        // refreshed token.
        assertEquals("Bearer " + SharedHelper.getKey(activity, "access_token"), activity.getAuthToken());
    }

    @Test
    public void aRefusedRefreshOpensTheStartScreen() throws Exception {
        // No token_type is stored; the backend's refresh call finds no owner for this token and
        // answers 401, which must end the activity.
        store("access_token", "token-unknown");
        DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class).setup().get();
        await(activity::isFinishing);
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtpActivity.class.getName(), start.getComponent().getClassName());
        // CLEAR_TASK is expected so the screens of the ended session are not left behind the start
        // screen.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void roundsAmountsPerSwitchAndLocale() {
        BaseActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        BaseApiHelper helper = activity.apiHelper;
        // A null context gives "0" whatever the amount.
        assertEquals("0", helper.roundOffValue(null, "12.3"));
        // With the switch unset, amounts go to the nearest half with two decimals: 12.3 gives
        // "12.50" and 12.2 gives "12.00".
        assertEquals("12.50", helper.roundOffValue(activity, "12.3"));
        assertEquals("12.00", helper.roundOffValue(activity, "12.2"));

        store("round_value_ceiling_floor", "1");
        // With the switch "1" they go to the nearest whole number, halves up: 12.5 gives "13",
        // 12.49 gives "12".
        assertEquals("13", helper.roundOffValue(activity, "12.5"));
        assertEquals("12", helper.roundOffValue(activity, "12.49"));

        store("round_value_ceiling_floor", "0", "language", "de");
        // The language setting picks the decimal separator: with "de" a comma replaces the point.
        assertEquals("12,50", helper.roundOffValue(activity, "12.3"));

        store("currency", "₹");
        assertEquals("₹", helper.getCurrency(activity));
    }

    @Test
    public void trimMessageGivesTheFirstValidationMessage() {
        // The first message of the first field under errors is returned; without an errors object
        // the result is an empty string, not the top-level message.
        assertEquals("The selected document is invalid.", UserApplication.trimMessage(
                "{\"message\":\"The given data was invalid.\",\"errors\":{\"did\":[\"The selected document is invalid.\",\"x\"]}}"));
        assertEquals("", UserApplication.trimMessage("{\"message\":\"Server error\"}"));
    }
}
