package com.cyrivia.update;

import android.os.Handler;
import android.os.Looper;

import com.cyrivia.castplus.Utils;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The Retrofit for the update server's Api. */
public class ApiClient {

    public static Retrofit retrofit() {
        return new Retrofit.Builder()
                .baseUrl(Utils.serverUrl(Api.BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks touch views: run them on the main thread, as Retrofit does on a device.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}
