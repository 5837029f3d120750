/*
 * Drives OtpActivity under Robolectric against StandIn. The tests cover both screen types, the
 * verification routes chosen by stored settings, the resend countdown, the phone and email chips,
 * and input rejections. Each test opens the screen with an intent and settings, types into the
 * views and clicks buttons. It then uses await to wait for asynchronous replies before asserting
 * on visible views and the latest toast.
 */
package com.lanbetec.customer.Activities;

import static com.lanbetec.customer.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.InputFilter;
import android.text.SpannedString;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanbetec.customer.R;
import com.lanbetec.customer.StandIn;
import com.lanbetec.customer.WithStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OtpActivityTest extends WithStandIn {

    /**
     * settings are key, value pairs passed to store before the activity starts; a null screenType
     * leaves the extra out, so the screen falls back to REGISTER.
     */
    private static OtpActivity open(String screenType, String... settings) {
        store(settings);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtpActivity.class);
        if (screenType != null) {
            intent.putExtra("screen_type", screenType);
        }
        return Robolectric.buildActivity(OtpActivity.class, intent).setup().get();
    }

    private static void getOtp(OtpActivity activity, String number) {
        ((EditText) activity.findViewById(R.id.et_user_phone)).setText(number);
        activity.findViewById(R.id.get_otp).performClick();
    }

    private static void verify(OtpActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.otppin)).setText(code);
        activity.findViewById(R.id.verify_btn).performClick();
    }

    private static boolean shown(OtpActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Gives a six-digit code certain to differ from the real one: 111111 maps to 222222, and
     * anything else maps to 111111.
     */
    private static String otherThan(String code) {
        return code.equals("111111") ? "222222" : "111111";
    }

    @Test
    public void registerSendsAndVerifiesTheBackendCodeAndFillsThePreferences() throws Exception {
        // twilio_verification makes the screen send a code the test can read back through StandIn.
        // The two enable flags make the music and cabin spinners fill from the phone check.
        OtpActivity activity = open(null, "twilio_verification", "1", "music_enable", "1", "temperature_preference_enable", "1");
        getOtp(activity, "9000000001");
        await(() -> shown(activity, R.id.view_beforeverify));
        // The typed number is sent with +91 in front, and that full form is the key for lastOtp
        // below.
        assertEquals("Code sent to +919000000001", ((TextView) activity.findViewById(R.id.sendto)).getText().toString());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spinner_music_genre)).getAdapter().getCount());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner_cabin_temp)).getAdapter().getCount());

        String code = StandIn.lastOtp("+919000000001");
        verify(activity, otherThan(code));
        await(() -> "The OTP is invalid".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shown(activity, R.id.view_afterverify));

        verify(activity, code);
        await(() -> shown(activity, R.id.view_afterverify));
        assertEquals("OTP verified", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerThroughFirebaseSignsInWithTheSmsCode() throws Exception {
        // With verification set instead, the code is read from the first FirebaseAuth log message,
        // taking the text after its last space.
        OtpActivity activity = open("REGISTER", "verification", "1");
        getOtp(activity, "9000000002");
        await(() -> shown(activity, R.id.view_beforeverify));
        String log = ShadowLog.getLogsForTag("FirebaseAuth").get(0).msg;
        String code = log.substring(log.lastIndexOf(' ') + 1);

        verify(activity, otherThan(code));
        await(() -> "The verification code is invalid.".equals(ShadowToast.getTextOfLatestToast()));
        verify(activity, code);
        await(() -> shown(activity, R.id.view_afterverify));
    }

    @Test
    public void withoutVerificationGetOtpGoesStraightToTheAfterVerifyView() throws Exception {
        OtpActivity activity = open("REGISTER");
        getOtp(activity, "9000000003");
        await(() -> shown(activity, R.id.view_afterverify));
        assertFalse(shown(activity, R.id.phoneverificationlayout));
    }

    @Test
    public void forgetKeepsTheRegisteredUserAndVerifiesTheCode() throws Exception {
        OtpActivity activity = open("FORGET", "twilio_verification", "1");
        getOtp(activity, "9876543210");
        await(() -> shown(activity, R.id.view_beforeverify));
        // In FORGET mode the registered number's user id from the phone check is kept on the
        // activity.
        assertEquals("1", activity.id);
        verify(activity, StandIn.lastOtp("+919876543210"));
        await(() -> shown(activity, R.id.view_afterverify));
    }

    @Test
    public void resendIsOfferedAfterTheCountdownAndSendsANewCode() throws Exception {
        OtpActivity activity = open("REGISTER", "twilio_verification", "1");
        getOtp(activity, "9000000004");
        await(() -> shown(activity, R.id.view_beforeverify));
        TextView resend = activity.findViewById(R.id.sendotpagain);
        // Thirty seconds in, the button is still disabled and shows a countdown; after 61 seconds
        // in total it is enabled, so the countdown ends between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(resend.isEnabled());
        assertTrue(resend.getText().toString().startsWith("Send OTP again ("));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(resend.isEnabled());

        resend.performClick();
        // The click disables the button at once, before any reply. The wait ends only when the
        // loader is gone and a second code was sent, and exactly two codes means one click sent
        // one code.
        assertFalse(resend.isEnabled());
        await(() -> !activity.progressLoader.isShowing() && StandIn.sentCodes("+919000000004").size() > 1);
        assertEquals(2, StandIn.sentCodes("+919000000004").size());
        verify(activity, StandIn.lastOtp("+919000000004"));
        await(() -> shown(activity, R.id.view_afterverify));
    }

    /** What the field's key listener lets through of the typed text; null for all of it. */
    private static CharSequence typed(EditText field, String text) {
        // The field's key listener doubles as an InputFilter, and filter returns null to keep
        // everything or else the characters it keeps.
        return ((InputFilter) field.getKeyListener()).filter(text, 0, text.length(), new SpannedString(""), 0, 0);
    }

    @Test
    public void chipsSwitchTheFieldBetweenPhoneAndEmail() {
        OtpActivity activity = open(null);
        EditText field = activity.findViewById(R.id.et_user_phone);
        activity.findViewById(R.id.chip_email).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.mcpp).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lay_sep).getVisibility());
        assertEquals("Email", field.getHint().toString());
        // In email mode nothing is filtered, so a.b@c passes whole. In phone mode the field is
        // cleared and 98a@7 is cut to its digits, 987.
        assertEquals(null, typed(field, "a.b@c"));

        activity.findViewById(R.id.chip_phone).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mcpp).getVisibility());
        assertEquals("Phone number", field.getHint().toString());
        assertEquals("", field.getText().toString());
        assertEquals("987", typed(field, "98a@7").toString());
    }

    @Test
    public void rejectsEmptyNumberWrongRegistrationStateAndShortCode() throws Exception {
        OtpActivity activity = open("REGISTER", "twilio_verification", "1");
        getOtp(activity, "");
        // The empty-number check answers at once without a request, so no await is needed, unlike
        // the two registration checks that follow.
        assertEquals("Please enter your mobile number", ShadowToast.getTextOfLatestToast());
        getOtp(activity, "9876543210");
        // 9876543210 is registered, as the FORGET test also relies on, so REGISTER refuses it
        // while FORGET refuses an unknown number.
        await(() -> "This phone number is already registered".equals(ShadowToast.getTextOfLatestToast()));

        OtpActivity forget = open("FORGET", "twilio_verification", "1");
        getOtp(forget, "9000000005");
        await(() -> "This phone number is not registered".equals(ShadowToast.getTextOfLatestToast()));

        verify(forget, "123");
        // A three-digit code is rejected on the spot, again with no await.
        assertEquals("Wrong OTP Code", ShadowToast.getTextOfLatestToast());
    }
}
