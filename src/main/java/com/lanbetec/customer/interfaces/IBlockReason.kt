/*
 * Callback contract that hands implementers a reason string, or reports a click outside.
 */
package com.lanbetec.customer.interfaces

interface IBlockReason {
    fun blockReason(reason: String)
    fun onClickedOutside()
}
