/*
 * Retrofit call that GETs whatever address the caller passes and returns the raw body.
 */
package com.test.BTClient;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface FileDownloadService {
    @GET
    Call<ResponseBody> downloadFile(@Url String fileUrl);
}
