/*
 * Gives subclasses a token refresh request plus helpers that read and format values stored through
 * SharedHelper. refreshAccessToken sends the stored access token as a bearer header. On success it
 * saves the returned token and passes the same tokenObj to refreshTokenResponse, which the
 * subclass implements. On failure it calls displayMessage, retries, or returns to the start
 * screen. The other helpers read shared preferences, and roundOffValue chooses its rounding rule
 * from a stored switch.
 */
package com.lanbetec.customer._base

import android.app.Activity
import android.content.Context

import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.lanbetec.customer.Helper.SharedHelper
import com.lanbetec.customer.R
import com.lanbetec.customer.UserApplication
import com.lanbetec.customer.Utils.Utilities

import org.json.JSONObject

abstract class BaseApiHelper {

    fun refreshAccessToken(context: Context, tokenObj: JSONObject) {
        // The key is read once, before the request is built, so the header carries the token
        // stored at call time.
        val key = SharedHelper.getKey(context, "access_token")
        val jsonObjectRequest = object : JsonObjectRequest(
            Method.POST, "https://rides.example/api/user/refresh/token", null,
            Response.Listener { response ->
                SharedHelper.putKey(context, "access_token", response.optString("access_token"))
                SharedHelper.putKey(context, "token_type", "Bearer")
                refreshTokenResponse(tokenObj)
            },
            Response.ErrorListener { error ->
                if (error is NoConnectionError || error is NetworkError) {
                    displayMessage(context.getString(R.string.oops_connect_your_internet))
                } else if (error is TimeoutError) {
                    // A timeout restarts the whole refresh with the same tokenObj, and nothing
                    // limits how many times this repeats.
                    refreshAccessToken(context, tokenObj)

                } else {
                    val networkResponse = error.networkResponse
                    // Only 400, 401 and 500 responses lead to the start screen, and this cast
                    // requires the context to be an Activity. Other statuses, or a missing
                    // response, do nothing.
                    if (networkResponse != null && (networkResponse.statusCode == 400 || networkResponse.statusCode == 500 || networkResponse.statusCode == 401)) {
                        Utilities.GoToBeginActivity(context as Activity)
                    }
                }
            }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["X-Requested-With"] = "XMLHttpRequest"
                headers["Authorization"] = "Bearer $key"
                return headers
            }
        }
        UserApplication.getInstance().addToRequestQueue(jsonObjectRequest)
    }

    abstract fun refreshTokenResponse(tokenObj: JSONObject)

    abstract fun displayMessage(toastString: String?)

    fun getCurrency(context: Context): String {
        return SharedHelper.getKey(context, "currency")
    }

    /**
     * True only when the stored value is "1", in any letter case; "0" or any other value gives
     * false.
     */
    fun isSwitchEnable(context: Context, key: String?): Boolean {
        return getSharedPrefValue(context, key).equals(
            "1",
            ignoreCase = true
        )
    }

    open fun getSharedPrefValue(context: Context, key: String?): String? {
        return SharedHelper.getKey(context, key)
    }

    /**
     * A null context yields "0". Otherwise, when the round_value_ceiling_floor switch is on,
     * roundCelingFloor is used; when it is off, formatAndRoundToNearestHalf is used. Both work in
     * the app locale.
     */
    fun roundOffValue(context: Context?, value: String): String {
        return context?.let {
            val appLocale = Utilities.getAppLocale(it.applicationContext)
            if (isSwitchEnable(it, "round_value_ceiling_floor")) Utilities.roundCelingFloor(appLocale, value)
            else Utilities.formatAndRoundToNearestHalf(appLocale, value)
        } ?: "0"
    }
}
