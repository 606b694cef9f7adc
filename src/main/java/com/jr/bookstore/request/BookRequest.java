/*
 * Declares the book endpoints as a Retrofit service interface: Retrofit builds the implementation,
 * and each method returns a Call that the caller runs once with execute or enqueue. Paths are
 * relative, so they resolve against the base URL of the Retrofit instance that creates the
 * interface. Every request is a POST, and all but one send a single form field named input holding
 * a string such as the one RequestEntity.toEncodedString produces.
 */
package com.jr.bookstore.request;

import com.jr.bookstore.model.Book;
import com.jr.bookstore.model.BookContent;
import com.jr.bookstore.model.Chapter;
import com.jr.bookstore.model.Classification;
import com.jr.bookstore.model.Standard;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface BookRequest {
    @FormUrlEncoded
    @POST("book/getBookList")
    Call<ResponseEntity<Book>> getBooks(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("book/searchBook")
    Call<ResponseEntity<Book>> searchBooks(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("book/getBookInfo")
    Call<ResponseEntity<Book>> getBookInfo(@Field("input") String requestData);

    /**
     * getBookContents and getBookContentsAfterSignedIn share the BookContent response type but
     * post to different paths, so the caller chooses which one to use.
     */
    @FormUrlEncoded
    @POST("book/getBookChapter")
    Call<ResponseEntity<BookContent>> getBookContents(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("book/getReadBookChapter")
    Call<ResponseEntity<BookContent>> getBookContentsAfterSignedIn(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("book/getBookType")
    Call<ResponseEntity<Classification>> getClassification(@Field("input") String requestData);

    @POST("book/getBookTypeTitle")
    Call<ResponseEntity<Classification>> getClassificationRoot();

    @FormUrlEncoded
    @POST("book/getBookContent")
    Call<ResponseEntity<Chapter>> getChapter(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("ewsidcIndex/highlyRecommends")
    Call<ResponseEntity<Book>> getRecommendedSpecial(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("ewsidcIndex/hotRecommends")
    Call<ResponseEntity<Book>> getRecommendedHot(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("specialbook/getStandardDetail")
    Call<ResponseEntity<Standard>> getStandardInfo(@Field("input") String requestData);
}
