package com.android.photo;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The upload service: takes the photo as a multipart form and answers the ID photo as Base64 text.
 */
public interface UploadFileAPI {

    /**
     * The path is relative: Retrofit resolves it against the base URL the client is built with.
     */
    @POST("upload")
    Call<ResponseBody> uploadImage(@Body RequestBody body);
}
