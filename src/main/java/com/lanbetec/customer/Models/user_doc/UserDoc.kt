/*
 * Holds one document record; only url is mutable, and both expiry fields may be null.
 */
package com.lanbetec.customer.Models.user_doc

class UserDoc(
    val vehicle_id:String,
    val expiry_required:String,
    val id: String,
    val name: String,
    val type: String,
    var url: String,
    val status:String,
    val expiry_date:String?,
    val expiry_days_left:String?) {
}
