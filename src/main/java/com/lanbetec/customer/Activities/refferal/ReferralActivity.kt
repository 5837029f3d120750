/*
 * Shows the user's referral counts and referral code from a user-details request, and lets the
 * user share the code through a chooser. onCreate starts getProfile, and its Ion callback fills
 * the text views. The share button later reads the code back from one of those views, so sharing
 * before the response arrives sends whatever that view already holds. A 401 response passes a
 * tagged JSON object to refreshAccessToken, and refreshTokenResponse runs getProfile again when it
 * sees that tag. When their switches are on, the same response also gives the chosen music genre
 * and cabin temperature, which are saved to shared preferences and shown as messages.
 */
package com.lanbetec.customer.Activities.refferal

import android.accounts.NetworkErrorException
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton

import com.lanbetec.customer.R
import com.lanbetec.customer._base.BaseActivity
import com.koushikdutta.ion.Ion

import java.util.concurrent.TimeoutException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ReferralActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_refferal)
        super.onCreate(savedInstanceState)

        // The request is sent once when the screen is created, and its callback fills the views
        // later.
        getProfile()

        findViewById<AppCompatButton>(R.id.btn_share_ref_code).setOnClickListener {
            shareRefCode()
        }
    }

    override fun getToolbarTitle(): String {
        return getString(R.string.referral)
    }

    /*
        * Function to show share dialog of referral code using intent
        * */
    private fun shareRefCode() {
        val appName = getString(R.string.app_name)
        // The code is read from the text view that getProfile fills, not from the response itself.
        val refCode = findViewById<TextView>(R.id.tv_ref_code).text.toString()
        val shareMsg = getString(R.string.str_chk_offer) + appName + "\n\n" +
                refCode + " " + getString(R.string.ref_code_msg)
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg)
        shareIntent.type = "text/plain"
        // If no app can take the share intent, the exception is caught and the app_not_found toast
        // is shown instead.
        try {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.str_tel_friend_using)))
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, getString(R.string.app_not_found), Toast.LENGTH_SHORT).show()
        }
    }

    override fun getProfile() {
        // The callback dismisses this loader as its first step, whatever the outcome.
        progressLoader.show()
        val url = "https://backend.example/api/user/details?lang=" + getAppLang()

        Ion.with(this).load(url)
            .addHeader("X-Requested-With", "XMLHttpRequest")
            .addHeader("Authorization", getAuthToken())
            .asString()
            .withResponse()
            .setCallback { e, response ->
                progressLoader.dismiss()
                // A timeout shows a retry message and a NetworkErrorException sends the request
                // again at once. Any other error just ends the callback without a message.
                if (e != null) {
                    if (e is TimeoutException) {
                        displayMessage(resources.getString(R.string.please_try_again))
                    }
                    if (e is NetworkErrorException) {
                        getProfile()
                    }
                    return@setCallback
                }

                if (response == null) {
                    return@setCallback
                }

                // Only a 200 fills the views and only a 401 starts a token refresh. Every other
                // status code is ignored.
                if (response.headers.code() == 200) {
                    try {
                        val responseObj = response.result
                        if (responseObj != null) {
                            val jsonObj = JSONObject(responseObj)
                            findViewById<TextView>(R.id.tv_pass_count)
                                .text = jsonObj.optString("user_referral_count")
                            findViewById<TextView>(R.id.tv_driver_count)
                                .text = jsonObj.optString("provider_referral_count")
                            findViewById<TextView>(R.id.tv_ref_code)
                                .text = jsonObj.optString("referral_code")

                            // Each enabled preference shows its own message, and "N/A" is shown
                            // when no matching entry is found.
                            if (isSwitchEnable("music_enable")) {
                                val genre = getSelectedMusicGenre(jsonObj)
                                displayMessage(if (genre == null) "N/A" else genre)
                            }
                            if (isSwitchEnable("temperature_preference_enable")) {
                                val temp = getSelectedCabinTemperature(jsonObj)
                                displayMessage(if (temp == null) "N/A" else temp)
                            }
                        }
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                    }
                } else if (response.headers.code() == 401) {
                    try {
                        // refreshTokenResponse matches this "getProfile" tag to run the request
                        // again after the refresh.
                        val tokenObj = JSONObject().put("tag", "getProfile")
                        refreshAccessToken(tokenObj)
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                    }
                }
            }
    }

    override fun refreshTokenResponse(tokenObj: JSONObject) {
        try {
            // An unknown tag does nothing. A missing tag throws a JSONException, which is caught
            // and ignored.
            when (tokenObj.getString("tag")) {
                "getProfile" -> getProfile()
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Saves the chosen id and the whole genre array to shared preferences, then returns the name
     * of the first entry whose id matches. For example, pref_genre_id "3" with music_genres
     * [{"id":"1","name":"Jazz"},{"id":"3","name":"Rock"}] returns "Rock". Entries that are not
     * objects are skipped, and if nothing matches it returns null.
     */
    private fun getSelectedMusicGenre(jsonObj: JSONObject): String? {
        val id = jsonObj.optString("pref_genre_id") ?: return null
        val musicArr = jsonObj.optJSONArray("music_genres") ?: return null
        // Both values are saved before the search, so they are stored even when no entry matches.
        setSharedPrefValue("pref_genre_id", id)
        setSharedPrefValue("music_genres_arr", musicArr.toString())
        for (i in 0 until musicArr.length()) {
            val obj = musicArr.optJSONObject(i) ?: continue
            if (id == obj.optString("id")) {
                return obj.optString("name")
            }
        }
        return null
    }

    /**
     * Does the same lookup as getSelectedMusicGenre over cabin_temperatures and returns the
     * matching entry's temperature field. The array and the id are saved first under their own
     * keys.
     */
    private fun getSelectedCabinTemperature(jsonObj: JSONObject): String? {
        val id = jsonObj.optString("pref_cabin_temp") ?: return null
        val cabinArr = jsonObj.optJSONArray("cabin_temperatures") ?: return null
        setSharedPrefValue("cabin_temperatures_arr", cabinArr.toString())
        setSharedPrefValue("pref_cabin_temp_id", id)
        for (i in 0 until cabinArr.length()) {
            val obj = cabinArr.optJSONObject(i) ?: continue
            if (id == obj.optString("id")) {
                return obj.optString("temperature")
            }
        }
        return null
    }
}
