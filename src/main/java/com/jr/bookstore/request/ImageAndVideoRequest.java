/*
 * Declares the picture and video endpoints for Retrofit, all POSTs under ewsidcPicture/ that send
 * one form field named input: a search call and a detail call for each media type, plus a cart
 * insert.
 */
package com.jr.bookstore.request;

import com.jr.bookstore.model.Image;
import com.jr.bookstore.model.Video;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ImageAndVideoRequest {
    @FormUrlEncoded
    @POST("ewsidcPicture/searchPicture")
    Call<ResponseEntity<Image>> getImages(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("ewsidcPicture/getPictureInfo")
    Call<ResponseEntity<Image>> getImageDetail(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("ewsidcPicture/searchVideo")
    Call<ResponseEntity<Video>> getVideos(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("ewsidcPicture/getVideoInfo")
    Call<ResponseEntity<Video>> getVideoDetail(@Field("input") String requestData);

    /**
     * The payload is typed as Object, so callers get no model for it. PersonalResourceRequest has
     * its own addToCart on a different path.
     */
    @FormUrlEncoded
    @POST("ewsidcPicture/insertPicCar")
    Call<ResponseEntity<Object>> addToCart(@Field("input") String requestData);
}
