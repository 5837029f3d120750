/*
 * Shows a list of user documents as rows from item_view_doc, each with a title, a type, an
 * optional expiry block and a preview image loaded by Glide. When the shared-preference switch
 * allow_user_document_update is on, each row also shows an update button. A row tap and an
 * update-button tap both report the row position to IRvItemClick, with false for the row and true
 * for the button. An update tap also stores that row's preview view in selectedImageRef.
 */
package com.lanbetec.customer.Activities.document.view_doc

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lanbetec.customer.Helper.SharedHelper
import com.lanbetec.customer.Models.user_doc.UserDoc
import com.lanbetec.customer.R

class DocAdapter(
    val context: Context,
    private val itemClick: IRvItemClick,
    var dataList: List<UserDoc>?
) :
    RecyclerView.Adapter<DocAdapter.MyViewHolder>() {

    /**
     * Holds the preview image of the row whose update button was tapped last, or null before any
     * such tap.
     */
    var selectedImageRef: ImageView?=null

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun setData(dataObj: UserDoc) {
            itemView.findViewById<AppCompatTextView>(R.id.tv_doc_title).text = dataObj.name
            itemView.findViewById<AppCompatTextView>(R.id.tv_doc_cat).text = dataObj.type

            // The whole expiry block is hidden when expiry_date is null, so a document without
            // expiry shows no empty labels.
            itemView.findViewById<RelativeLayout>(R.id.lay_doc_expiry_date).apply {
                visibility = if (dataObj.expiry_date != null)
                    View.VISIBLE
                else
                    View.GONE
            }

            dataObj.expiry_date?.let {
                itemView.findViewById<AppCompatTextView>(R.id.tv_expiry_date).text = it
                itemView.findViewById<AppCompatTextView>(R.id.expiry_days_left).text =
                    dataObj.expiry_days_left
            } ?: kotlin.run {
                // The texts are cleared so a recycled row does not keep the previous document's
                // expiry values.
                itemView.findViewById<AppCompatTextView>(R.id.tv_expiry_date).text = ""
                itemView.findViewById<AppCompatTextView>(R.id.expiry_days_left).text = ""
            }


            Glide.with(itemView.context)
                .load(dataObj.url)
                .placeholder(R.drawable.doc_placeholder)
                .into(itemView.findViewById<AppCompatImageView>(R.id.img_review))


            if (isSwitchEnable("allow_user_document_update")) {
                itemView.findViewById<ImageView>(R.id.btn_update_doc).visibility = View.VISIBLE
            }
        }
        fun getSharedPrefValue(key: String): String? {
            return SharedHelper.getKey(itemView.context, key)
        }

        fun isSwitchEnable(key: String): Boolean {
            // A missing key gives null, and null compared with "1" is false, so the button stays
            // in its default state. Values "1" match, ignoring case.
            return getSharedPrefValue(key).equals("1", true)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_view_doc, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, @SuppressLint("RecyclerView") position: Int) {
        dataList?.let {
            holder.setData(it[position])
        }

        holder.itemView.setOnClickListener {
            // The position is captured when the row is bound and passed unchanged to the callback.
            itemClick.rvItemClick(position,false)
        }

        holder.itemView.findViewById<ImageView>(R.id.btn_update_doc).setOnClickListener {
            itemClick.rvItemClick(position,true)
            // This is assigned after rvItemClick returns, so during the callback selectedImageRef
            // still points to the previously tapped row's view, or null on the first tap.
            selectedImageRef = holder.itemView.findViewById(R.id.img_review)
        }
    }

    fun getItem(position: Int): UserDoc {
        // A null list throws here, and an index outside the list also throws from get.
        return dataList?.get(position) ?: throw IndexOutOfBoundsException("Position out of bounds or dataList is null.")
    }
    override fun getItemCount(): Int {
        // A null list is reported as zero rows, so onBindViewHolder is never asked to bind from
        // it.
        return dataList?.size ?: 0
    }


}
