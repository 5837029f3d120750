/*
 * Lists subscription packages as radio-button cards and keeps one package recorded as selected.
 * Binding a row whose is_sub is set records that package in selectedPackage. Tapping a row makes
 * it selectedPackage, clears is_sub on every package with a different pkg_id, redraws all rows and
 * tells the listener. updateList swaps the list and resets selectedPackage to a blank
 * SubscPackage, and unCheckAllPackage clears every is_sub flag before calling it.
 */
package com.lanbetec.customer.Activities.subscription

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.radiobutton.MaterialRadioButton
import com.lanbetec.customer.Models.subsc_model.SubscPackage
import com.lanbetec.customer.R

class SubscAdapter(
    var packages: List<SubscPackage>?,
    var listener: OnItemClickListener
) :
    RecyclerView.Adapter<SubscAdapter.MyViewHolder>() {
    /**
     * Holds the chosen package. It starts as a blank SubscPackage and is reset to one, and
     * checkSelectedPackage compares other packages against its pkg_id.
     */
    var selectedPackage = SubscPackage()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_subsc, parent, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        packages?.let {
            // position is used directly as an index, so packages must hold at least getItemCount
            // entries.
            holder.setData(it[position])
        }
    }

    override fun getItemCount(): Int {
        return packages!!.size
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun setData(pkg: SubscPackage) {
            itemView.findViewById<AppCompatTextView>(R.id.tv_pkg_title).text = pkg.title

            itemView.findViewById<AppCompatTextView>(R.id.tv_rides_count).text = pkg.rides_count

            itemView.findViewById<AppCompatTextView>(R.id.tv_pricing).text = pkg.amount.toString()

            itemView.findViewById<MaterialRadioButton>(R.id.btn_radio).isChecked = pkg.is_sub

            // A null remaining_days shows "-". Otherwise a value such as 5 becomes "5 " followed
            // by the day_s string.
            if (pkg.remaining_days == null) {
                itemView.findViewById<AppCompatTextView>(R.id.tv_pkg_expiry).text = "-"
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tv_pkg_expiry).text =
                    pkg.remaining_days.toString() + " " + itemView.context.getString(R.string.day_s)
            }

            itemView.findViewById<AppCompatTextView>(R.id.tv_rides_left_count).text =
                pkg.rides_left.toString()

            // Each bound row with is_sub set overwrites selectedPackage, so after a full rebind
            // the last checked row bound is the one recorded.
            if (pkg.is_sub) {
                selectedPackage = pkg
            }

            // The tapped package is recorded before checkSelectedPackage unchecks the others by
            // pkg_id, and only then does notifyDataSetChanged redraw. As a result only packages
            // sharing the tapped pkg_id stay checked, and the listener is told last.
            itemView.setOnClickListener {
                pkg.is_sub = true
                selectedPackage = pkg
                checkSelectedPackage()
                notifyDataSetChanged()
                listener.onSubscItemClick(pkg)
            }
        }
    }

    /*
    * Function to update list of available packages
    * */
    fun updateList(packages: List<SubscPackage>?) {
        this.packages = packages
        // The reset keeps a selection from the old list out of later checkSelectedPackage
        // comparisons.
        selectedPackage = SubscPackage()
        notifyDataSetChanged()
    }

    /*
    * Function to select the pre selected subscription package from the package list
    * */
    fun checkSelectedPackage() {
        // For example, a selected pkg_id of 2 over packages with ids 1, 2 and 3 leaves only the
        // second one checked.
        for (i in packages!!) {
            if (i.pkg_id == selectedPackage.pkg_id) {
                i.is_sub = true
            } else {
                i.is_sub = false
            }
        }
    }

    /*
    * Function to clear selection from packages
    * */
    fun unCheckAllPackage() {
        // Every flag is cleared, then the same list goes to updateList, which also blanks
        // selectedPackage and redraws.
        for (i in packages!!) {
            i.is_sub = false
        }

        //Update the list
        updateList(packages)
    }
}
