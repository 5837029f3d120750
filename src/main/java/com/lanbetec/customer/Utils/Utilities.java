/*
 * Static helpers for screens: hiding the keyboard, debug logging, restarting at the start screen,
 * reading the stored language as a Locale, and rounding number strings for display.
 */
package com.lanbetec.customer.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lanbetec.customer.Activities.OtpActivity;
import com.lanbetec.customer.Helper.SharedHelper;

import java.util.Locale;

public class Utilities {

    public static void hideKeyboard(Activity activity) {
        // With nothing focused there is no window token to pass, so the keyboard is left as it is.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void print(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Opens the start screen as a new task, closing the screens behind it.
     */
    public static void GoToBeginActivity(Activity activity) {
        // No screen_type extra is added, so OtpActivity opens in REGISTER mode.
        Intent intent = new Intent(activity, OtpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The stored app language, English when none is stored.
     */
    public static Locale getAppLocale(Context context) {
        String lang = SharedHelper.getKey(context, "language");
        return new Locale(lang == null || lang.isEmpty() ? "en" : lang);
    }

    /**
     * Ceiling from half a unit up, floor below it, as a whole number.
     */
    public static String roundCelingFloor(Locale locale, String value) {
        double amount = Double.parseDouble(value);
        // 2.5 has fraction 0.5 and becomes 3, while 2.49 becomes 2; a non-numeric string makes
        // parseDouble throw.
        double rounded = amount - Math.floor(amount) >= 0.5 ? Math.ceil(amount) : Math.floor(amount);
        return String.format(locale, "%.0f", rounded);
    }

    public static String formatAndRoundToNearestHalf(Locale locale, String value) {
        double amount = Double.parseDouble(value);
        // Doubling, rounding and halving snaps the value to halves: 2.26 doubles to 4.52, rounds
        // to 5 and prints as 2.50, while 2.24 prints as 2.00.
        return String.format(locale, "%.2f", Math.round(amount * 2) / 2.0);
    }
}
