/*
 * Builds one Retrofit implementation of ApiInterface with Gson conversion and keeps it as a
 * process-wide instance tied to a base URL. Callers go through getInstance and then getApi. Asking
 * for a different base URL replaces the stored instance, while code that already holds the old one
 * keeps using it.
 */
package com.lanbetec.customer.API;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClientApi {

    private static final String BASE_URL = "https://lanbetec.example/";
    private static RetrofitClientApi instance;

    private final String baseUrl;
    private final ApiInterface api;

    private RetrofitClientApi(String baseUrl) {
        this.baseUrl = baseUrl;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                // callbacks update the screen, so they run on the main thread
                .callbackExecutor(mainHandler::post)
                .build()
                .create(ApiInterface.class);
    }

    public static RetrofitClientApi getInstance() {
        return getInstance(BASE_URL);
    }

    public static synchronized RetrofitClientApi getInstance(String baseUrl) {
        // A change of base URL always rebuilds, so getInstance(a), then getInstance(b), then
        // getInstance(a) builds three clients, while repeating the same URL returns the same
        // object.
        if (instance == null || !instance.baseUrl.equals(baseUrl)) {
            instance = new RetrofitClientApi(baseUrl);
        }
        return instance;
    }

    public ApiInterface getApi() {
        return api;
    }
}
