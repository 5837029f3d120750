/*
 * Lists the user's uploaded documents, shows them in a full-screen carousel, and lets the user
 * replace one with a newly picked photo. A Volley GET fills docList and the adapter, and its
 * errors are sorted by HTTP status; a 401 goes through the base class's token refresh and comes
 * back to the fetch through the GET_DOC tag. An update click records the row index and that
 * document's fields, then starts the picker once permissions allow it. onActivityResult passes the
 * first picked file either to an expiry date picker or straight to a Retrofit multipart upload. A
 * successful upload writes the returned URL back into docList at the recorded index.
 */
package com.lanbetec.customer.Activities.document.view_doc

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanbetec.customer.API.RetrofitClientApi
import com.lanbetec.customer.Activities.document.upload_doc.CustomDatePickerFragment
import com.lanbetec.customer.Models.upload_doc.DocumentResponse
import com.lanbetec.customer.Models.user_doc.UserDoc
import com.lanbetec.customer.R
import com.lanbetec.customer.UserApplication
import com.lanbetec.customer._base.BaseActivity

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.text.Charsets

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

import retrofit2.Call
import retrofit2.Callback

/**
 * Serves as its own row click handler and as the pull-to-refresh listener for lay_swipe.
 */
class DocumentActivity : BaseActivity(), IRvItemClick,
    androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {

    lateinit var adapter: DocAdapter
    /**
     * Row chosen for an update, set in rvItemClick. updateDocList reads it after the upload
     * finishes, so it must still point at the same document by then.
     */
    private var selectedDocIndex = 0
    /**
     * Assigned only in handleResponse. Any read before the first successful fetch, such as a click
     * or an upload result, throws UninitializedPropertyAccessException.
     */
    lateinit var docList: MutableList<UserDoc>


    /**
     * Filled from the clicked document by fetchDocInfo, together with _did, _pid and
     * isExpiryRequired; updateDocument and onActivityResult read these later.
     */
    private var type: String = ""
    private var _did: String = ""
    private var _pid: String = ""

    /**
     * Compared case-insensitively with "YES" to decide whether an expiry date is asked for before
     * uploading.
     */
    private var isExpiryRequired: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_view_document)
        super.onCreate(savedInstanceState)

        findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.lay_swipe).setOnRefreshListener(this)


        // The adapter must exist before the fetch result arrives, because handleResponse assigns
        // its dataList.
        setupRv()
        getUploadedDocData()
        setClickListner()
    }

    fun setClickListner() {
        // Tapping the dimmed area outside the viewer, or the close icon, hides the full-screen
        // carousel opened by setupSlider.
        findViewById<RelativeLayout>(R.id.lay_doc_full_outside).setOnClickListener {
            findViewById<RelativeLayout>(R.id.lay_doc_full_outside).visibility = View.GONE
        }
        findViewById<AppCompatImageView>(R.id.img_close_slider).setOnClickListener {
            findViewById<RelativeLayout>(R.id.lay_doc_full_outside).visibility = View.GONE
        }
    }

    private fun setupRv() {
        // The adapter starts without data and is filled when handleResponse runs.
        adapter = DocAdapter(this, this, null)
        findViewById<RecyclerView>(R.id.recycler_view_doc).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view_doc).adapter = adapter
    }

    private fun getUploadedDocData() {
        setLoading(R.id.lay_view_doc_shimmer, true)
        // Yields a URL such as ".../fetchdocs/?lang=en", with the query placed after the trailing
        // slash.
        val lang = "?lang=" + getAppLang()
        val url: String = "https://lanbetec.example/api/user/fetchdocs/" + lang

        val jsonObjReq: JsonObjectRequest =
            object : JsonObjectRequest(Method.GET, url, null, Response.Listener { response ->
                handleResponse(response)
            }, Response.ErrorListener { error ->
                handleError(error)
            }) {
                /**
                 * Passing some request headers
                 */
                @Throws(AuthFailureError::class)
                override fun getHeaders(): Map<String, String> {
                    // Volley calls this for each attempt. The Authorization value is authToken
                    // sent as-is, so after a token refresh the re-fetch picks up the current
                    // token.
                    val headers = HashMap<String, String>()
                    headers["X-Requested-With"] = "XMLHttpRequest"
                    headers["Authorization"] = authToken
                    return headers
                }
            }
        // Adding request to request queue
        UserApplication.getInstance().addToRequestQueue(jsonObjReq)

    }

    private fun handleResponse(response: JSONObject) {
        stopRefresh()
        // Expects a "documents" array in the body. The TypeToken keeps the generic List<UserDoc>
        // type so Gson can build UserDoc elements.
        val jsonArr: JSONArray = response.getJSONArray("documents")
        val type = object : TypeToken<List<UserDoc>>() {

        }.type

        docList = Gson().fromJson(jsonArr.toString(), type)
        adapter.dataList = docList
        adapter.notifyDataSetChanged()
        // An empty array shows the no-documents panel in place of the list.
        findViewById<LinearLayout>(R.id.lay_no_doc).visibility =
            if (docList.isEmpty()) View.VISIBLE else View.GONE
        setLoading(R.id.lay_view_doc_shimmer, false)
    }

    private fun handleError(error: VolleyError) {
        stopRefresh()

        val networkResponse = error.networkResponse
        networkResponse?.let { response ->
            try {
                // The body is parsed as JSON before any status check. A non-JSON body therefore
                // falls into the catch and shows the generic message, even for 401 or 503.
                val responseBody = JSONObject(String(response.data, Charsets.UTF_8))
                val statusCode = response.statusCode

                if (listOf(400, 405, 500).contains(statusCode)) {
                    displayMessage(
                        responseBody.optString(
                            "message",
                            getString(R.string.something_went_wrong)
                        )
                    )
                } else if (statusCode == 401) {
                    // The tag travels through refreshAccessToken and comes back in
                    // refreshTokenResponse, which uses it to know that this fetch should be
                    // re-run.
                    val newObject = JSONObject().put("tag", "GET_DOC")
                    refreshAccessToken(newObject)
                } else if (statusCode == 422) {
                    // A 422 shows the raw body as cut down by trimMessage. If nothing usable
                    // remains, it falls back to "please try again".
                    val message = UserApplication.trimMessage(String(response.data, Charsets.UTF_8))
                    if (!message.isNullOrEmpty()) {
                        displayMessage(message)
                    } else {
                        displayMessage(getString(R.string.please_try_again))
                    }
                } else if (statusCode == 503) {
                    displayMessage(getString(R.string.server_down))
                } else {
                    displayMessage(getString(R.string.please_try_again))
                }
            } catch (e: Exception) {
                displayMessage(getString(R.string.something_went_wrong))
            }
        } ?: run {
            // With no HTTP response, a connectivity error shows the internet message. A timeout
            // reissues the same fetch, and each further timeout does the same again.
            when (error) {
                is NoConnectionError, is NetworkError -> displayMessage(
                    getString(R.string.oops_connect_your_internet)
                )

                is TimeoutError -> getUploadedDocData()
                else -> displayMessage(getString(R.string.something_went_wrong))
            }
        }
    }


    override fun refreshTokenResponse(tokenObj: JSONObject) {
        // Only the GET_DOC tag re-runs the document fetch; other tags are ignored here.
        if (tokenObj.get("tag") == "GET_DOC") {
            getUploadedDocData()
        }
    }

    override fun getToolbarTitle(): String {
        return getString(R.string.document)
    }

    override fun rvItemClick(position: Int, isUpdateDoc: Boolean) {
        if (isUpdateDoc) {
            selectedDocIndex = position
            // The picker starts an activity whose result arrives later in onActivityResult, so
            // fetchDocInfo still fills the fields before the upload needs them.
            launchImagePickerSafely()
            fetchDocInfo(
                adapter.getItem(position)
            )
        } else {
            setupSlider(position)
        }
    }

    fun updateDocList(updatedImgUrl: String?) {
        val doc = docList[selectedDocIndex]
        // A null URL, for example from a missing response body, leaves the list unchanged.
        updatedImgUrl?.let {
            doc.url = it
            docList[selectedDocIndex] = doc
        }
    }

    override fun onRefresh() {
        getUploadedDocData()
        // Hides the list while the fetch runs. stopRefresh shows it again only if the swipe
        // spinner is still active.
        viewHideShow(R.id.lay_swipe, false)
    }

    private fun stopRefresh() {
        setLoading(R.id.lay_view_doc_shimmer, false)
        // The check keeps the list visibility tied to a swipe-started refresh; a plain fetch only
        // clears the shimmer.
        if (findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.lay_swipe).isRefreshing) {
            findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.lay_swipe).isRefreshing =
                false
            viewHideShow(R.id.lay_swipe, true)
        }
    }

    private fun setupSlider(docPos: Int) {
        findViewById<RelativeLayout>(R.id.lay_doc_full_outside).visibility = View.VISIBLE


        // CAROUSEL VIEW
        val docList = docList
        findViewById<you.thiago.carouselview.CarouselView>(R.id.carouselView_doc).setCurrentItem(
            docPos
        )
        // Each page reuses the onboarding item layout. It loads the document URL with a
        // placeholder and hides the heading and description text.
        findViewById<you.thiago.carouselview.CarouselView>(R.id.carouselView_doc).setViewListener {
            val doc = docList[it]
            @SuppressLint("InflateParams") val customView =
                layoutInflater.inflate(R.layout.item_onboarding, null)
            val imageView =
                customView.findViewById<AppCompatImageView>(R.id.img_onboard)
            Glide.with(this)
                .load(doc.url)
                .placeholder(getDrawable(R.drawable.doc_placeholder))
                .into(imageView)
            customView.findViewById<AppCompatTextView>(R.id.tv_onboard_heading).visibility =
                View.GONE
            customView.findViewById<AppCompatTextView>(R.id.tv_onboard_desc).visibility =
                View.GONE
            customView
        }
        findViewById<you.thiago.carouselview.CarouselView>(R.id.carouselView_doc).setPageCount(
            docList.size
        )
        // Set again after setPageCount, when the carousel knows how many pages exist, so the
        // tapped document is the one shown.
        findViewById<you.thiago.carouselview.CarouselView>(R.id.carouselView_doc).setCurrentItem(
            docPos
        )

    }


    /**
     * Both permission paths, selectImage and checkAndRequestPermissions, use this code.
     */
    private val PERMISSION_REQUEST_CODE = 100

    private val requiredPermissions: Array<String> = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.CAMERA
    )

    /**
     * When permissions are already granted, API 28 and above go through selectImage; older
     * versions open the picker directly.
     */
    fun launchImagePickerSafely() {
        if (areStorageAndCameraPermissionsGranted()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                selectImage()
            else goToImageIntent()
        } else {
            // Permissions not granted, request them
            checkAndRequestPermissions()
        }
    }

    private fun selectImage() {
        if (isStoragePermissionReq()) {
            // On API 33 and above, READ_MEDIA_IMAGES is requested together with CAMERA; below
            // that, only CAMERA is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_MEDIA_IMAGES
                    ), PERMISSION_REQUEST_CODE
                )
            } else {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CODE)
            }
        } else {
            goToImageIntent()
        }
    }

    private fun fetchDocInfo(
        documents: UserDoc
    ) {
        // Captures what the upload needs before the picker returns; _pid is read from the shared
        // preference "id".
        type = documents.type
        _did = documents.id
        isExpiryRequired = documents.expiry_required
        _pid = getSharedPrefValue("id")

    }

    private fun goToImageIntent() {
        // The "passenger_image_camera" switch restricts the picker to the camera; otherwise a
        // chooser that includes the gallery is shown.
        if (isSwitchEnable("passenger_image_camera")) {
            EasyImage.openCamera(this, 0)
        } else {
            EasyImage.openChooserWithGallery(this, getString(R.string.str_document_image), 0)
        }
    }


    private fun checkAndRequestPermissions() {
        val permissionsToRequest = mutableListOf<String>()

        // Requests only the permissions that are still missing, and does nothing when all three
        // are granted.
        for (permission in requiredPermissions) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionsToRequest.add(permission)
            }
        }

        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                permissionsToRequest.toTypedArray(),
                PERMISSION_REQUEST_CODE
            )
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        EasyImage.handleActivityResult(
            requestCode,
            resultCode,
            data,
            this,
            object : DefaultCallback() {
                override fun onImagesPicked(
                    imageFiles: List<File>,
                    source: EasyImage.ImageSource,
                    requestType: Int
                ) {
                    try {
                        // Only the first picked file is used. An empty list or any other failure
                        // here is caught and printed, and nothing is uploaded.
                        val selectedimages: Uri = Uri.fromFile(imageFiles[0])
                        if (isExpiryRequired.equals("YES", true))
                            chooseExpiryDate(selectedimages)
                        else
                            updateDocument(selectedimages, "")


                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    private fun chooseExpiryDate(selectedimages: Uri) {
        val datePickerfragment = CustomDatePickerFragment()
        datePickerfragment.setListener { view, year, month, dayOfMonth ->
            val cal = Calendar.getInstance()
            // The picker's month is zero-based like Calendar's, so month 0 is formatted as "01".
            // Locale.US keeps the digits in ASCII whatever the device language.
            cal.set(year, month, dayOfMonth)
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val formattedDate = dateFormat.format(cal.time)
            try {
                updateDocument(selectedimages, formattedDate)
            } catch (e: IOException) {
                displayMessage(
                    getString(R.string.something_went_wrong)
                )
            }
        }
        datePickerfragment.show(supportFragmentManager, "datePicker")

    }

    @Throws(IOException::class)
    private fun updateDocument(selectedimages: Uri?, docExpiryDate: String) {
        // Returns without any request if there is no URI or path.
        if (selectedimages != null && selectedimages.path != null) {

            val selectedImageView = adapter.selectedImageRef
            if (selectedImageView != null) {
                // Shows the picked image in the row's image view right away, before the upload
                // result is known.
                selectedImageView.setImageURI(selectedimages)
            }

            setLoading(R.id.lay_view_doc_shimmer, true)
            setVisibility(R.id.lay_swipe, View.GONE)
            // The path maps to a real file because onActivityResult built the URI with
            // Uri.fromFile.
            val file = File(selectedimages.path!!)
            // Create request body for image parameter
            val imageRequestBody = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), file)
            val imagePart = MultipartBody.Part.createFormData("image", file.name, imageRequestBody)

            // Create request body for other parameters
            val pidRequestBody = RequestBody.create("text/plain".toMediaTypeOrNull(), _pid)
            val didRequestBody = RequestBody.create("text/plain".toMediaTypeOrNull(), _did)
            val docExpiryDateRequestBody =
                RequestBody.create("text/plain".toMediaTypeOrNull(), docExpiryDate)
            // The back-side image number is always sent as an empty text part. The expiry part is
            // also empty when no expiry date was asked for.
            val backSideImageNumberRequestBody =
                RequestBody.create("text/plain".toMediaTypeOrNull(), "") // If empty, pass an empty string


            // The argument order matches the parts: token, image, pid, did, back side, expiry
            // date, then language.
            val call: Call<DocumentResponse> =
                RetrofitClientApi.getInstance("https://lanbetec.example/").api.uploaddoc(
                    authToken, imagePart, pidRequestBody,
                    didRequestBody, backSideImageNumberRequestBody, docExpiryDateRequestBody,
                    getAppLang()
                )

            call.enqueue(object : Callback<DocumentResponse> {

                override fun onResponse(call: Call<DocumentResponse>, response: retrofit2.Response<DocumentResponse>) {

                    // Both callbacks restore the shimmer and list visibility before reporting the
                    // result.
                    setLoading(R.id.lay_view_doc_shimmer, false)
                    setVisibility(R.id.lay_swipe, View.VISIBLE)
                    if (response.isSuccessful) {
                        displayMessage(
                            getString(R.string.document_updated_successfully)
                        )
                        val model = response.body()
                        // Updates only the in-memory docList entry at selectedDocIndex with the
                        // URL from the response body.
                        updateDocList(model?.url)
                    } else {
                        displayMessage(
                            getString(R.string.something_went_wrong)
                        )
                    }
                }

                override fun onFailure(call: Call<DocumentResponse>, t: Throwable) {
                    setLoading(R.id.lay_view_doc_shimmer, false)
                    setVisibility(R.id.lay_swipe, View.VISIBLE)
                    displayMessage(
                        getString(R.string.something_went_wrong)
                    )
                }
            })

        }
    }


}
