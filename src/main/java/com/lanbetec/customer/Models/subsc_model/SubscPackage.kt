package com.lanbetec.customer.Models.subsc_model

/**
 * A subscription package; is_sub marks the selected one.
 */
class SubscPackage(
    var pkg_id: String? = null,
    var title: String? = null,
    var rides_count: String? = null,
    var amount: Double = 0.0,
    var is_sub: Boolean = false,
    var remaining_days: Int? = null,
    var rides_left: Int = 0
)
