package com.solnonia.naviBOAT.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.solnonia.naviBOAT.interfaces.Api;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Api service for one base URL (one of Global's server addresses). Replies are read
 * with Gson; a lenient reader also takes bare values such as the 1/0 of userExists. Callbacks run on
 * the main thread, as Retrofit does on Android (it only detects Android on a Dalvik VM).
 */
public class RetrofitClient {

    private final Retrofit retrofit;

    public RetrofitClient(String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }

    public Api getService() {
        return retrofit.create(Api.class);
    }
}
