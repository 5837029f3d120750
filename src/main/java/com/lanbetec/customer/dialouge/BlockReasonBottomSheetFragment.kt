/*
 * Shows a bottom sheet where the user types a block reason and then either submits it or closes
 * the sheet. Either outcome is reported to an IBlockReason listener before the sheet dismisses
 * itself. The listener comes from the constructor; if that is null, onAttach takes it from the
 * parent fragment or else the host context.
 */
package com.lanbetec.customer.dialouge

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.lanbetec.customer.R
import com.lanbetec.customer.interfaces.IBlockReason

class BlockReasonBottomSheetFragment(private var blockReasonListener: IBlockReason? = null) : BottomSheetDialogFragment() {
    private var context: Context? = null
    private var activity: Activity? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
        if (context is Activity) activity = context
        // When the system recreates the sheet, the host that implements IBlockReason listens again.
        if (blockReasonListener == null) blockReasonListener = (parentFragment ?: context) as? IBlockReason
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.layout_block_reason_rating, container, false)
        view.findViewById<AppCompatButton>(R.id.btn_block).setOnClickListener {
            // The reason is trimmed and may be empty, and it is passed on without any check.
            val blockReason = view.findViewById<TextInputEditText>(R.id.et_block_reason).text.toString().trim()
            blockReasonListener?.blockReason(blockReason)
            dismiss()
        }
        view.findViewById<AppCompatImageView>(R.id.btn_close_reason).setOnClickListener {
            blockReasonListener?.onClickedOutside()
            dismiss()
        }
        // Back presses and outside taps do not dismiss the sheet, so it closes only through its
        // two buttons.
        isCancelable = false
        return view
    }
}
