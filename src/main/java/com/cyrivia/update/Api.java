/*
 * Retrofit endpoints under BASE_URL: one fetches the version description as JSON, the other
 * streams the APK body without buffering it whole.
 */
package com.cyrivia.update;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;

public interface Api {

    String BASE_URL = "https://203.0.113.10/file/zyftp/ZYUpdate/NewLinkApp/";

    @GET("BirdCastPlus.json")
    Call<Version> getVersions();

    @GET("BirdCastPlus.apk")
    @Streaming
    Call<ResponseBody> downloadApk();

}
