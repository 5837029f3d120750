/*
 * Shows the platform DatePickerDialog preset to the current date and passes the picked year,
 * zero-based month and day to the listener given through setListener.
 */
package com.lanbetec.customer.Activities.document.upload_doc

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * A date picker that opens at today and hands the chosen date to its listener.
 */
class CustomDatePickerFragment : DialogFragment() {

    private var listener: DatePickerDialog.OnDateSetListener? = null

    /**
     * Must be called before the dialog is created; without it the dialog still opens, but the
     * chosen date reaches no one.
     */
    fun setListener(listener: DatePickerDialog.OnDateSetListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val today = Calendar.getInstance()
        return DatePickerDialog(
            requireContext(), listener,
            today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)
        )
    }
}
