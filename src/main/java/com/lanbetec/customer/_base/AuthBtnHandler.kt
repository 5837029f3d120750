/*
 * Switches one login input field between phone-number entry and email entry, driven by two chips
 * in the host activity. Every method looks views up with findViewById on each call, so
 * setChipListner must run after the content view holds these ids. Each chip click clears and
 * reconfigures the same et_user_phone field, and getAuthType reports the mode from the phone chip
 * alone.
 */
package com.lanbetec.customer._base

import android.app.Activity
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.View

import androidx.appcompat.widget.AppCompatEditText

import com.google.android.material.chip.Chip
import com.lanbetec.customer.R
import com.hbb20.CountryCodePicker

class AuthBtnHandler(val activity: Activity) {

    fun setChipListner() {
        activity.findViewById<Chip>(R.id.chip_phone).setOnClickListener { setEditText("phone") }
        activity.findViewById<Chip>(R.id.chip_email).setOnClickListener { setEditText("email") }
    }

    /**
     * Returns "email" whenever the phone chip is unchecked, including when neither chip is
     * checked.
     */
    fun getAuthType(): String {
        return if (activity.findViewById<Chip>(R.id.chip_phone)
                .isChecked
        ) "phone" else "email"
    }

    /**
     * Null, or any string other than "phone" or "email", leaves the field unchanged.
     */
    private fun setEditText(type: String?) {
        if (type == "phone") {
            setPhone()
        } else if (type == "email") {
            setEmail()
        }
    }

    /**
     * Shows the country picker and separator, and clears the text so a value typed in email mode
     * is not kept. Keys are then limited to the characters of the input_digits resource.
     */
    private fun setPhone() {
        activity.findViewById<CountryCodePicker>(R.id.mcpp).visibility = View.VISIBLE
        activity.findViewById<View>(R.id.lay_sep).visibility = View.VISIBLE
        activity.findViewById<AppCompatEditText>(R.id.et_user_phone).inputType =
            InputType.TYPE_CLASS_PHONE
        activity.findViewById<AppCompatEditText>(R.id.et_user_phone).setText("")
        activity.findViewById<AppCompatEditText>(R.id.et_user_phone)
            .hint = activity.getString(R.string.phone_number)
        activity.findViewById<AppCompatEditText>(R.id.et_user_phone).keyListener =
            DigitsKeyListener.getInstance(activity.getString(R.string.input_digits))
    }

    private fun setEmail() {
        activity.findViewById<CountryCodePicker>(R.id.mcpp).visibility = View.GONE
        activity.findViewById<View>(R.id.lay_sep).visibility = View.GONE
        // The class and variation flags sit in separate bit ranges, so adding them gives the same
        // value as combining them bitwise.
        activity.findViewById<AppCompatEditText>(R.id.et_user_phone).inputType =
            InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        activity.findViewById<AppCompatEditText>(R.id.et_user_phone).setText("")
        activity.findViewById<AppCompatEditText>(R.id.et_user_phone)
            .hint = activity.getString(R.string.email)
        // Keys are limited to the characters of the input_char string resource.
        activity.findViewById<AppCompatEditText>(R.id.et_user_phone).keyListener =
            DigitsKeyListener.getInstance(activity.getString(R.string.input_char))
    }
}
