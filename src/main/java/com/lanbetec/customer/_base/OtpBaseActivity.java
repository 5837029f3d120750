/*
 * Runs the phone-number one-time-code flow shared by the registration and password-recovery
 * screens. Tapping the get-code button first asks the backend whether the number is already
 * registered. If the result fits the screen type, getotp starts a 60-second resend countdown and
 * sends a code through Firebase phone auth or through the backend send endpoint, chosen by the
 * "verification" shared preference. Typing six digits and tapping verify checks the code with the
 * same provider, and success swaps the code-entry layout for the after-verify layout. Subclasses
 * supply the layout and the screen type, and must assign mPhone, mcpp, helper, sendto and the
 * three layouts before the buttons are used, because this class only reads them.
 */
package com.lanbetec.customer._base;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.chaos.view.PinView;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.gson.GsonBuilder;
import com.lanbetec.customer.API.RetrofitClientApi;
import com.lanbetec.customer.Helper.ConnectionHelper;
import com.lanbetec.customer.Models.UserResponse;
import com.lanbetec.customer.R;
import com.lanbetec.customer.UserApplication;
import com.lanbetec.customer.Utils.SpinnerUtils;
import com.lanbetec.customer.Utils.Utilities;
import com.hbb20.CountryCodePicker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class OtpBaseActivity extends BaseActivity {

    public TextView mPhone;
    public ConnectionHelper helper;
    public TextView sendto;
    public LinearLayout view_afterverify, view_beforeverify, phoneverificationlayout;
    public CountryCodePicker mcpp;
    public String id, emailto;
    public TextView sendotpagain;
    /**
     * Recomputed in onCreate: true when either delivery channel is switched on. When false, getotp
     * sends nothing and goes straight to the after-verify view.
     */
    public boolean isverificationrequired = true;
    /**
     * "1" means Firebase sends and checks the code. The "0" default is always overwritten in
     * onCreate from the shared preference.
     */
    String firebaseOtp = "0";
    /**
     * "1" switches on the backend send/verify channel, but Firebase takes precedence whenever
     * firebaseOtp is also "1".
     */
    String twillioOtp = "0";
    public Context context = this;
    AppCompatButton verifiy_btn, get_otp;
    FirebaseAuth mAuth;
    PinView otpcode;
    /**
     * Verification id handed back by Firebase in onCodeSent; it stays null until that callback has
     * run, and verifyFirebaseOtp pairs it with the typed code.
     */
    String verificationCodeBySystem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getLayout is called here, so the subclass layout must contain otppin, verify_btn,
        // sendotpagain and get_otp, or the lookups below return null.
        setContentView(getLayout());
        super.onCreate(savedInstanceState);
        otpcode = findViewById(R.id.otppin);
        verifiy_btn = findViewById(R.id.verify_btn);
        sendotpagain = findViewById(R.id.sendotpagain);
        get_otp = findViewById(R.id.get_otp);
        firebaseOtp = getSharedPrefValue("verification");
        twillioOtp = getSharedPrefValue("twilio_verification");
        // Example: verification "0" and twilio_verification "1" make this true, and since
        // firebaseOtp is not "1", both sending and verifying go through the backend requests.
        isverificationrequired = firebaseOtp.equals("1") || twillioOtp.equals("1");
        mAuth = FirebaseAuth.getInstance();
        get_otp.setOnClickListener(view -> {
            // Both checks amount to the same test: an empty phone field shows a message and makes
            // no request.
            if (mPhone.getText().toString().equals("") || mPhone.getText().toString().length() == 0) {
                displayMessage(getString(R.string.mobile_number_empty));
            } else {
                progressLoader.show();
                // The lookup uses the full international number, e.g. country code "+1" plus field
                // text "5551234" becomes "+15551234", the same form later used to send and verify
                // the code.
                RetrofitClientApi.getInstance().getApi().checkPhoneNumbExists(mcpp.getSelectedCountryCodeWithPlus() + mPhone.getText().toString(), getAppLang()).enqueue(new Callback<UserResponse>() {
                    @Override
                    public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                        progressLoader.dismiss();
                        // Decision table: REGISTER expects an error (number not yet taken), then
                        // sends the code and fills the preference spinners. FORGET expects success
                        // (an existing user), then keeps the user id and sends the code. Every
                        // other combination ends with a toast.
                        if (response.body() != null && response.body().isError() && getScreenType().equalsIgnoreCase("REGISTER")) {
                            processPreferences(response.body());
                        } else {
                            if (response.body() != null && !response.body().isError() && getScreenType().equalsIgnoreCase("FORGET")) {
                                UserResponse userResponse = response.body();
                                // Stored in the public id field so the subclass can use the
                                // matched user after the code is verified.
                                id = userResponse.getUser().getId();
                                getotp();
                            } else {
                                // A null body means the HTTP call did not yield a parsed
                                // UserResponse, so the transport status message is shown instead.
                                if (response.body() == null) {
                                    progressLoader.dismiss();
                                    Toast.makeText(context, response.message(), Toast.LENGTH_SHORT).show();
                                } else {
                                    progressLoader.dismiss();
                                    // The body was parsed but its error flag is wrong for this
                                    // screen: the number is already registered, or no user owns
                                    // it.
                                    if (getScreenType().equalsIgnoreCase("REGISTER")) {
                                        Toast.makeText(context, getString(R.string.error_phone_register), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, R.string.error_user_not_reg, Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<UserResponse> call, Throwable t) {
                        progressLoader.dismiss();
                        // Any transport or parsing failure of the existence check is reported as
                        // an invalid phone number.
                        displayMessage(getString(R.string.str_phone_invalid));
                    }
                });
            }
        });

        // The resend link stays disabled until the countdown's onFinish re-enables it, limiting
        // resends to one per 60 seconds.
        sendotpagain.setOnClickListener(v -> {
            sendotpagain.setEnabled(false);
            progressLoader.show();
            getotp();
        });

        verifiy_btn.setOnClickListener(view -> {
            // Codes shorter than six digits are rejected locally without a network call.
            if (otpcode.length() < 6) {
                Toast.makeText(context, "Wrong OTP Code", Toast.LENGTH_SHORT).show();
            } else {
                Utilities.hideKeyboard(OtpBaseActivity.this);
                progressLoader.show();
                // Verification must use the same provider that sent the code, so the same
                // firebaseOtp flag decides here as in sendVerificationCodeToUser.
                if (firebaseOtp.equals("1")) {
                    verifyFirebaseOtp(String.valueOf(otpcode.getText()));
                } else {
                    verifyTwillioOtp(String.valueOf(otpcode.getText()));
                }
            }
        });

    }

    /**
     * Sends the code first, then fills each preference spinner only when its feature switch is
     * enabled.
     */
    private void processPreferences(UserResponse body) {
        getotp();
        if (isSwitchEnable("music_enable")) {
            setMusicGenre(body.getMusicGenres());
        }
        if (isSwitchEnable("temperature_preference_enable")) {
            setCabinTemperature(body.getCabinTemperatures());
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the countdown stops onTick and onFinish from touching views after the
        // activity is gone.
        if (cdt != null) cdt.cancel();
        super.onDestroy();
    }

    public abstract void forgetPassword(String otpcode);

    public abstract String getScreenType();

    public abstract int getLayout();

    /**
     * Only one countdown exists at a time. getotp cancels the previous one before creating a new
     * one.
     */
    private CountDownTimer cdt;

    /**
     * Either starts a resend countdown and dispatches the code, or, when no verification is
     * required, dismisses the loader and shows the after-verify layout directly.
     */
    public void getotp() {
        if (isverificationrequired) {
            if (cdt != null) cdt.cancel();
            // 60000 ms total with 1000 ms ticks. Integer division gives whole seconds, e.g. 45300
            // ms left shows the resend label followed by "(45)".
            cdt = new CountDownTimer(60000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    sendotpagain.setText(getResources().getString(R.string.send_otp_again) + " (" + millisUntilFinished / 1000 + ")");
                }

                @Override
                public void onFinish() {
                    sendotpagain.setEnabled(true);
                }
            };
            cdt.start();

            Utilities.hideKeyboard(OtpBaseActivity.this);
            sendVerificationCodeToUser(mPhone.getText().toString());
        } else {
            progressLoader.dismiss();
            Utilities.hideKeyboard(OtpBaseActivity.this);
            phoneverificationlayout.setVisibility(View.GONE);
            view_afterverify.setVisibility(View.VISIBLE);
        }
    }

    // sends the OTP through Firebase or Twilio, depending on the verification setting
    public void sendVerificationCodeToUser(String phoneNo) {
        if (firebaseOtp.equals("1")) {
            // The 60-second Firebase timeout matches the resend countdown. Results arrive
            // asynchronously through verificationStateChangedCallbacks, not through this call.
            PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(mAuth)
                    .setPhoneNumber(mcpp.getSelectedCountryCodeWithPlus() + phoneNo)
                    .setTimeout(60L, TimeUnit.SECONDS)
                    .setActivity(this)
                    .setCallbacks(verificationStateChangedCallbacks)
                    .build());
        } else {
            // The backend path receives the full number with country prefix, as the existence
            // check did.
            sendTwillioOtp(mcpp.getSelectedCountryCodeWithPlus() + phoneNo);
        }
    }

    /**
     * Posts {"phone_number": number} to the backend. The server's "message" is always shown, and
     * the code-entry view opens only when "status" is the string "200".
     */
    private void sendTwillioOtp(String phoneNo) {
        if (helper.isConnectingToInternet()) {
            JSONObject params = new JSONObject();
            try {
                params.put("phone_number", phoneNo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The lang query parameter carries getAppLang so server messages come back in the app
            // language.
            String url = "https://api.rideapp.example/api/user/sendOTP?lang=" + getAppLang();
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, params,
                    response -> {
                        progressLoader.dismiss();
                        Utilities.print("Otp Response", response.toString());
                        displayMessage(response.optString("message"));
                        if (response.optString("status").equals("200")) {
                            showViewBeforeVerify();
                        }
                    },
                    error -> {
                        progressLoader.dismiss();
                        String resp;
                        progressLoader.dismiss();
                        NetworkResponse response = error.networkResponse;
                        Utilities.print("MyTest", "" + error);
                        Utilities.print("MyTestError", "" + error.networkResponse);
                        // When the server sent a body, it is parsed as JSON. 400, 401, 405 and 500
                        // show its "message". 422 passes the raw body through
                        // UserApplication.trimMessage and falls back to please_try_again when that
                        // returns empty. Other statuses show please_try_again, and an unparseable
                        // body shows something_went_wrong.
                        if (response != null && response.data != null) {
                            try {
                                JSONObject errorObj = new JSONObject(new String(response.data));
                                if (response.statusCode == 400 || response.statusCode == 405 || response.statusCode == 500 || response.statusCode == 401) {
                                    try {
                                        progressLoader.dismiss();
                                        displayMessage(errorObj.optString("message"));
                                    } catch (Exception e) {
                                        displayMessage(getString(R.string.something_went_wrong));
                                    }
                                } else if (response.statusCode == 422) {
                                    progressLoader.dismiss();
                                    resp = UserApplication.trimMessage(new String(response.data));
                                    if (!resp.equals("")) {
                                        displayMessage(resp);
                                    } else {
                                        displayMessage(getString(R.string.please_try_again));
                                    }
                                } else {
                                    displayMessage(getString(R.string.please_try_again));
                                }
                            } catch (Exception e) {
                                displayMessage(getString(R.string.something_went_wrong));
                            }
                        } else if (error instanceof NoConnectionError) {
                            displayMessage(getString(R.string.oops_connect_your_internet));
                        } else if (error instanceof NetworkError) {
                            displayMessage(getString(R.string.oops_connect_your_internet));
                        } else if (error instanceof TimeoutError) {
                            sendTwillioOtp(phoneNo);
                        }
                    }) {
                // Every request carries the X-Requested-With: XMLHttpRequest header.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("X-Requested-With", "XMLHttpRequest");
                    return params;
                }
            };
            // The request runs asynchronously on the application-wide queue, and both lambdas
            // above run when it completes.
            UserApplication.getInstance().addToRequestQueue(jsObjRequest);
        } else {
            displayMessage(context.getResources().getString(R.string.something_went_wrong_net));
        }
    }

    /**
     * Locks the phone field so the number cannot change after a code was sent, shows the full
     * destination number and replaces the phone-entry layout with the code-entry layout.
     */
    void showViewBeforeVerify() {
        mPhone.setEnabled(false);
        sendto.setText(getString(R.string.sent_to) + " " + mcpp.getSelectedCountryCodeWithPlus() + mPhone.getText().toString());
        phoneverificationlayout.setVisibility(View.GONE);
        view_beforeverify.setVisibility(View.VISIBLE);
    }

    /**
     * Final state after a successful check: the phone stays locked and the code-entry layout gives
     * way to the after-verify layout.
     */
    void showViewAfterVerify() {
        mPhone.setEnabled(false);
        view_beforeverify.setVisibility(View.GONE);
        view_afterverify.setVisibility(View.VISIBLE);
    }

    public void verifyFirebaseOtp(String otpvarification) {
        // Combines the id stored by onCodeSent with the digits the user typed. Success or failure
        // is decided by the sign-in below.
        PhoneAuthCredential mcredential = PhoneAuthProvider.getCredential(verificationCodeBySystem, otpvarification);
        signInTheUserByCredentials(mcredential);
    }

    /**
     * Posts the phone number and the typed code. The server message is always shown, and the
     * after-verify view opens only when "status" is the string "200".
     */
    public void verifyTwillioOtp(String otpvarification) {
        if (helper.isConnectingToInternet()) {
            JSONObject params = new JSONObject();
            try {
                params.put("phone_number", mcpp.getSelectedCountryCodeWithPlus() + mPhone.getText().toString());
                params.put("otp", otpvarification);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String url = "https://api.rideapp.example/api/user/verifyOTP?lang=" + getAppLang();
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, params,
                    response -> {
                        progressLoader.dismiss();
                        Utilities.print("Otp Response", response.toString());
                        displayMessage(response.optString("message"));
                        if (response.optString("status").equals("200")) {
                            showViewAfterVerify();
                        }
                    },
                    error -> {
                        progressLoader.dismiss();
                        String resp;
                        progressLoader.dismiss();
                        NetworkResponse response = error.networkResponse;
                        Utilities.print("MyTest", "" + error);
                        Utilities.print("MyTestError", "" + error.networkResponse);
                        // Same status-to-message mapping as sendTwillioOtp, except that a timeout
                        // retries the verification with the same code.
                        if (response != null && response.data != null) {
                            try {
                                JSONObject errorObj = new JSONObject(new String(response.data));
                                if (response.statusCode == 400 || response.statusCode == 405 || response.statusCode == 500 || response.statusCode == 401) {
                                    try {
                                        progressLoader.dismiss();
                                        displayMessage(errorObj.optString("message"));
                                    } catch (Exception e) {
                                        displayMessage(getString(R.string.something_went_wrong));
                                    }
                                } else if (response.statusCode == 422) {
                                    progressLoader.dismiss();
                                    resp = UserApplication.trimMessage(new String(response.data));
                                    if (!resp.equals("")) {
                                        displayMessage(resp);
                                    } else {
                                        displayMessage(getString(R.string.please_try_again));
                                    }
                                } else {
                                    displayMessage(getString(R.string.please_try_again));
                                }
                            } catch (Exception e) {
                                displayMessage(getString(R.string.something_went_wrong));
                            }
                        } else if (error instanceof NoConnectionError) {
                            displayMessage(getString(R.string.oops_connect_your_internet));
                        } else if (error instanceof NetworkError) {
                            displayMessage(getString(R.string.oops_connect_your_internet));
                        } else if (error instanceof TimeoutError) {
                            verifyTwillioOtp(otpvarification);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("X-Requested-With", "XMLHttpRequest");
                    return params;
                }
            };
            UserApplication.getInstance().addToRequestQueue(jsObjRequest);
        } else {
            displayMessage(context.getResources().getString(R.string.something_went_wrong_net));
        }
    }

    /**
     * Firebase reports send results here. onCodeSent keeps the verification id and opens the
     * code-entry view, and onVerificationFailed shows the Firebase error text.
     */
    private final PhoneAuthProvider.OnVerificationStateChangedCallbacks
            verificationStateChangedCallbacks =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                @Override
                public void onCodeSent(final String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                    super.onCodeSent(s, forceResendingToken);
                    verificationCodeBySystem = s;
                    progressLoader.dismiss();
                    showViewBeforeVerify();
                }

                // Left empty, so automatic verification does not advance the screen; the user
                // still types the code and taps verify.
                @Override
                public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {

                }

                @Override
                public void onVerificationFailed(FirebaseException e) {
                    progressLoader.dismiss();
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();

                }
            };

    private void signInTheUserByCredentials(PhoneAuthCredential mcredential) {
        // Binding the listener to this activity ties the callback to its lifecycle. Success moves
        // to the after-verify view, and failure toasts the task's exception message.
        mAuth.signInWithCredential(mcredential).addOnCompleteListener(OtpBaseActivity.this, task -> {
            if (task.isSuccessful()) {
                showViewAfterVerify();
                progressLoader.dismiss();
            } else {
                progressLoader.dismiss();
                Toast.makeText(context, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Both start empty and are replaced by the id chosen in the matching spinner. They are
     * protected so subclasses can read the user's choices.
     */
    protected String musicGenreId = "", cabinTempId = "";

    private void setMusicGenre(List<UserResponse.MusicGenre> musicList) {
        Spinner musicGenre = findViewById(R.id.spinner_music_genre);
        // The genre list is serialized to JSON with Gson and bound by SpinnerUtils, which uses
        // each entry's "name" as the label and reports the selected id back through the lambda.
        SpinnerUtils.bindSpinnerFromRaw(OtpBaseActivity.this, musicGenre, new GsonBuilder().create().toJson(musicList), "name",
                musicGenreId -> this.musicGenreId = musicGenreId);
    }

    private void setCabinTemperature(List<UserResponse.CabinTemperature> cabinTEmpList) {
        Spinner cabinTemp = findViewById(R.id.spinner_cabin_temp);
        // Same binding as the genre spinner, but labelled by each entry's "temperature" field and
        // storing the selection in cabinTempId.
        SpinnerUtils.bindSpinnerFromRaw(OtpBaseActivity.this, cabinTemp, new GsonBuilder().create().toJson(cabinTEmpList), "temperature",
                cabinTempId -> this.cabinTempId = cabinTempId);
    }

}
