package com.lanbetec.customer.Activities.document.view_doc

/**
 * DocumentActivity opens the image picker when isUpdateDoc is true and the full-screen viewer at that
 * position otherwise.
 */
interface IRvItemClick {
    fun rvItemClick(position: Int, isUpdateDoc: Boolean)
}
