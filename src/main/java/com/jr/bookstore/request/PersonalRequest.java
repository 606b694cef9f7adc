/*
 * Declares the account endpoints for Retrofit: login, SMS codes, personal and organization
 * sign-up, password reset and change, profile reads and edits, avatar upload, third-party login
 * and binding, and account and points queries. Except for the avatar upload, each call is a
 * form-encoded POST with one field named input.
 */
package com.jr.bookstore.request;

import com.jr.bookstore.model.BonusPoint;
import com.jr.bookstore.model.Other;
import com.jr.bookstore.model.UserEntity;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface PersonalRequest {
    @FormUrlEncoded
    @POST("common/login")
    Call<ResponseEntity<UserEntity>> login(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("common/getSmsCode")
    Call<ResponseEntity<Object>> getVfCode(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("common/register")
    Call<ResponseEntity<UserEntity>> personalRegister(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("common/registerOrganization")
    Call<ResponseEntity<Object>> organizationRegister(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("common/forgetPwd")
    Call<ResponseEntity<UserEntity>> retrievePassword(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("common/changeForgetPwd")
    Call<ResponseEntity<Object>> setNewPassword(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("userInfo/getUserInfo")
    Call<ResponseEntity<UserEntity>> getUserInfo(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("common/editPerinfo")
    Call<ResponseEntity<Object>> modifyPersonalInfo(@Field("input") String requestData);

    /**
     * This call is multipart instead of form-encoded. The first part is named input and takes a
     * RequestBody, so the string must be wrapped before the call. The image part has no name in
     * its annotation because Retrofit requires a MultipartBody.Part to carry its own
     * Content-Disposition header.
     */
    @Multipart
    @POST("pic/headUpload")
    Call<ResponseEntity<UserEntity>> uploadAvatar(@Part("input") RequestBody requestData,
                                                  @Part MultipartBody.Part imgFile);

    @FormUrlEncoded
    @POST("common/changePwd")
    Call<ResponseEntity<Object>> changePassword(@Field("input") String requestData);

    /**
     * Both third-party calls answer with the generic Other model rather than UserEntity.
     */
    @FormUrlEncoded
    @POST("otherlogin/accountLogin")
    Call<ResponseEntity<Other>> thirdLogin(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("otherlogin/accountBindSave")
    Call<ResponseEntity<Other>> bindThirdLogin(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("user/getUserAccount")
    Call<ResponseEntity<UserEntity>> getAccountInfo(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("userInfo/getScoreDetialList")
    Call<ResponseEntity<BonusPoint>> getPoints(@Field("input") String requestData);
}
