/*
 * Drives ReferralActivity against the local backend process that WithStandIn runs for the class.
 * Each test stores a login token and any feature switches in shared preferences, then starts the
 * activity through Robolectric. It waits on the main looper until the referral code field fills,
 * which marks the details reply as handled. The assertions then read the screen's views, the
 * toasts Robolectric recorded, the stored preferences or the intent the share button started.
 */
package com.lanbetec.customer.Activities.refferal;

import static com.lanbetec.customer.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lanbetec.customer.Helper.SharedHelper;
import com.lanbetec.customer.R;
import com.lanbetec.customer.WithStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReferralActivityTest extends WithStandIn {

    /**
     * settings are key, value pairs written after the auth keys, so they are in place before
     * setup() runs onCreate and the details request goes out; an empty list stores nothing.
     */
    private static ReferralActivity open(String token, String... settings) throws Exception {
        store("token_type", "Bearer", "access_token", token);
        store(settings);
        ReferralActivity activity = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        // The reply arrives on a network thread and is posted to the main looper, so the code view
        // is still empty right after setup; await idles the looper until it is not.
        await(() -> ((TextView) activity.findViewById(R.id.tv_ref_code)).length() > 0);
        return activity;
    }

    private static String text(ReferralActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsMyCodeCountsAndPreferredGenreAndTemperature() throws Exception {
        // Both switches are on, so the test expects one toast for the music genre and one for the
        // cabin temperature, two in all, plus the genre id kept in preferences.
        ReferralActivity activity = open("token-rahul", "music_enable", "1", "temperature_preference_enable", "1");
        assertEquals("Referral", activity.getTitle().toString());
        assertEquals("RAHUL50", text(activity, R.id.tv_ref_code));
        assertEquals("3", text(activity, R.id.tv_pass_count));
        assertEquals("1", text(activity, R.id.tv_driver_count));
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size());
        assertTrue(ShadowToast.showedToast("Rock"));
        assertTrue(ShadowToast.showedToast("20 °C"));
        assertEquals("2", SharedHelper.getKey(activity, "pref_genre_id"));
    }

    @Test
    public void anUnknownPreferenceShowsNotAvailableAndSwitchesOffShowNothing() throws Exception {
        // With the temperature switch "0" only the genre preference is shown, and this user's
        // preference is expected to match nothing, so the single toast reads "N/A".
        open("token-asha", "music_enable", "1", "temperature_preference_enable", "0");
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size());
        assertEquals("N/A", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStaleTokenIsRefreshedAndTheDetailsAskedAgain() throws Exception {
        // For a token in the backend's stale set the details call finds no user and answers 401,
        // so the activity must call the refresh endpoint, store the new "token-" value and ask for
        // the details again before the code appears.
        ReferralActivity activity = open("token-rahul-old");
        assertEquals("RAHUL50", text(activity, R.id.tv_ref_code));
        assertNotEquals("token-rahul-old", SharedHelper.getKey(activity, "access_token"));
    }

    @Test
    public void sharesMyCodeThroughTheChooser() throws Exception {
        ReferralActivity activity = open("token-rahul");
        activity.findViewById(R.id.btn_share_ref_code).performClick();
        // The share button is expected to start a chooser that wraps an ACTION_SEND intent, with
        // the code inside its text extra.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("RAHUL50 is my referral code"));
    }
}
