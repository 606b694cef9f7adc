/*
 * Declares two Retrofit POST endpoints under message/, a list call and a detail call, each sending
 * one form field named input and answering with Information entries.
 */
package com.jr.bookstore.request;

import com.jr.bookstore.model.Information;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface InformationRequest {
    @FormUrlEncoded
    @POST("message/getMessageList")
    Call<ResponseEntity<Information>> getInformationList(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("message/getMessageDetail")
    Call<ResponseEntity<Information>> getInformationDetail(@Field("input") String requestData);
}
