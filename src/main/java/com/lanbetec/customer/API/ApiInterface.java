/*
 * Declares the two calls made through RetrofitClientApi. The first is a form-encoded phone check
 * that returns a UserResponse. The second is a multipart upload of one document image with its
 * pid, did, back side number and expiry date, which returns a DocumentResponse. Both send the app
 * language as the lang query parameter, and the relative paths resolve under the client's base
 * URL.
 */
package com.lanbetec.customer.API;

import com.lanbetec.customer.Models.UserResponse;
import com.lanbetec.customer.Models.upload_doc.DocumentResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiInterface {

    @FormUrlEncoded
    @POST("api/user/checkphone")
    Call<UserResponse> checkPhoneNumbExists(@Field("phone_number") String phone, @Query("lang") String lang);

    @Multipart
    @POST("api/user/uploaddoc")
    Call<DocumentResponse> uploaddoc(@Header("Authorization") String auth,
                                     @Part MultipartBody.Part image,
                                     @Part("pid") RequestBody pid,
                                     @Part("did") RequestBody did,
                                     @Part("back_side_image_number") RequestBody backSideImageNumber,
                                     @Part("expiry_date") RequestBody expiryDate,
                                     @Query("lang") String lang);
}
