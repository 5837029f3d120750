/*
 * Loading-state callback whose default body does nothing, so implementers may skip overriding it.
 */
package com.lanbetec.customer.interfaces

interface IProgressLoader {
    fun setLoading(isLoading: Boolean) {}
}
