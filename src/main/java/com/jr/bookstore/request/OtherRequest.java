/*
 * Gathers unrelated Retrofit endpoints: home-page pictures, agreement and contact text, version
 * checks, an app-secret lookup for third-party login, special-book detail pages and invoices.
 * Calls that take parameters send one form field named input, and the rest send no body.
 */
package com.jr.bookstore.request;

import com.jr.bookstore.model.Chapter;
import com.jr.bookstore.model.Dissertation;
import com.jr.bookstore.model.Other;
import com.jr.bookstore.model.SpecialTopicItem;
import com.jr.bookstore.pub.Update;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface OtherRequest {
    @POST("ewsidcIndex/getIndexFlowPic")
    Call<ResponseEntity<Other>> getAds();

    @POST("common/registerAgreement")
    Call<ResponseEntity<Other>> getAgreement();

    @POST("user/getCustomerInfo")
    Call<ResponseEntity<Other>> getServicePhone();

    /**
     * getUpdateInfo and getUpdateAddress both answer with Update.UpdateInfo, the nested type from
     * the pub package, but they post to different version/ paths.
     */
    @FormUrlEncoded
    @POST("version/getVersionInfo")
    Call<ResponseEntity<Update.UpdateInfo>> getUpdateInfo(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("version/isVersionUpdate")
    Call<ResponseEntity<Update.UpdateInfo>> getUpdateAddress(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("otherlogin/getAppSecret")
    Call<ResponseEntity<Other>> getAppSecret(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("specialbook/getThieseDetail")
    Call<ResponseEntity<Dissertation>> getDissertationDetail(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("specialbook/getItemDetail")
    Call<ResponseEntity<SpecialTopicItem>> getSpecialTopicItemDetail(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("specialbook/getSectionDetail")
    Call<ResponseEntity<Chapter>> getChapterDetail(@Field("input") String requestData);

    /**
     * The result is typed as Object, so the caller gets no model for the payload.
     */
    @FormUrlEncoded
    @POST("user/insertInvoice")
    Call<ResponseEntity<Object>> makeInvoice(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("common/invoiceRule")
    Call<ResponseEntity<Other>> getInvoiceTip(@Field("input") String requestData);
}
