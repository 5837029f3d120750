package com.lanbetec.customer.Activities.subscription

import com.lanbetec.customer.Models.subsc_model.SubscPackage

/**
 * Callbacks from the subscription package list to its host.
 */
interface OnItemClickListener {

    /*
    * Listener to handle click event on card item to update subscription
    * */
    fun onSubscItemClick(item: SubscPackage)

    /*
    * Listener to update visibility of cancel subscription button
    * */
    fun updateCancelVisiblity(isCancelVisible: Boolean)

}
