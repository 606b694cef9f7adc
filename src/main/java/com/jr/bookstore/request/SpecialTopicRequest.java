/*
 * Declares the Retrofit calls for the special-topic screens. Each method posts to a path under the
 * client's base URL and wraps the reply in ResponseEntity, typed by the model the caller will ask
 * it to build. Every method except one sends a single form field named "input", which callers fill
 * with an encoded RequestEntity string.
 */
package com.jr.bookstore.request;

import com.jr.bookstore.model.Book;
import com.jr.bookstore.model.Chapter;
import com.jr.bookstore.model.Dissertation;
import com.jr.bookstore.model.Other;
import com.jr.bookstore.model.SpecialTopic;
import com.jr.bookstore.model.SpecialTopicItem;
import com.jr.bookstore.model.Standard;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface SpecialTopicRequest {

    /**
     * Form-encoded, so the input string travels as the body field input=....
     */
    @FormUrlEncoded
    @POST("special/getSpecialList")
    Call<ResponseEntity<SpecialTopic>> getSpecialTopics(@Field("input") String input);

    @FormUrlEncoded
    @POST("special/getSpecialItems")
    Call<ResponseEntity<SpecialTopicItem>> getItems(@Field("input") String input);

    @FormUrlEncoded
    @POST("special/getSpecialChapter")
    Call<ResponseEntity<Chapter>> getChapters(@Field("input") String input);

    @FormUrlEncoded
    @POST("special/getSpecialProceeding")
    Call<ResponseEntity<Dissertation>> getDissertations(@Field("input") String input);

    @FormUrlEncoded
    @POST("special/getSpecialStandard")
    Call<ResponseEntity<Standard>> getStandards(@Field("input") String input);

    /**
     * Takes no fields and so carries no form-encoding annotation; Retrofit rejects a form-encoded
     * method without at least one field.
     */
    @POST("special/getSpecialKeywordTitle")
    Call<ResponseEntity<Other>> getCustomSpecialTopicTitle();

    /**
     * Lives under a different path prefix from the other topic calls; the reply is read as Other
     * records.
     */
    @FormUrlEncoded
    @POST("specialbook/getBookKeyword")
    Call<ResponseEntity<Other>> getCustomKeywords(@Field("input") String input);

    @FormUrlEncoded
    @POST("book/bookKeywordSearch")
    Call<ResponseEntity<Book>> getCustomBooks(@Field("input") String input);
}
