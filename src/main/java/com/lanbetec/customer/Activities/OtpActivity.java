/*
 * Wires up the entry screen where a phone number or email is checked and verified; OtpActivity
 * itself only binds views and answers questions from its base class. onCreate assigns the
 * OtpBaseActivity view fields, creates the connection check and installs the chip listener that
 * switches the field between phone and email. getScreenType tells the shared flow which path to
 * run, and getLayout and getToolbarTitle supply the screen's layout and title.
 */
package com.lanbetec.customer.Activities;

import android.os.Bundle;

import com.lanbetec.customer.Helper.ConnectionHelper;
import com.lanbetec.customer.R;
import com.lanbetec.customer._base.AuthBtnHandler;
import com.lanbetec.customer._base.OtpBaseActivity;

import org.json.JSONObject;

/**
 * The start screen: registers a phone number (screen_type REGISTER, the default) or verifies it
 * for a forgotten password (FORGET).
 */
public class OtpActivity extends OtpBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPhone = findViewById(R.id.et_user_phone);
        mcpp = findViewById(R.id.mcpp);
        sendto = findViewById(R.id.sendto);
        view_afterverify = findViewById(R.id.view_afterverify);
        view_beforeverify = findViewById(R.id.view_beforeverify);
        phoneverificationlayout = findViewById(R.id.phoneverificationlayout);
        helper = new ConnectionHelper(this);
        new AuthBtnHandler(this).setChipListner();
    }

    @Override
    public void forgetPassword(String otpcode) {
    }

    @Override
    public String getScreenType() {
        // A missing extra, as when Utilities.GoToBeginActivity opens this screen, means
        // registration.
        String type = getIntent().getStringExtra("screen_type");
        return type == null ? "REGISTER" : type;
    }

    @Override
    public int getLayout() {
        return R.layout.activity_otp;
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.app_name);
    }

    @Override
    public void refreshTokenResponse(JSONObject tokenObj) {
    }
}
