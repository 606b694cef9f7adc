/*
 * Declares the Retrofit calls for the expert screens as list and detail pairs for experts, their
 * viewpoints and their answers. Each call posts one form field named "input" holding an encoded
 * request string. The reply is wrapped in ResponseEntity of the matching model.
 */
package com.jr.bookstore.request;

import com.jr.bookstore.model.Specialist;
import com.jr.bookstore.model.SpecialistQa;
import com.jr.bookstore.model.SpecialistViewpoint;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface SpecialistRequest {

    /**
     * List and detail calls share a model type, so one ResponseEntity type serves both.
     */
    @FormUrlEncoded
    @POST("expertInfo/getExpertList")
    Call<ResponseEntity<Specialist>> getSpecialist(@Field("input") String input);

    @FormUrlEncoded
    @POST("expertInfo/getExpertDetail")
    Call<ResponseEntity<Specialist>> getSpecialistDetail(@Field("input") String input);

    @FormUrlEncoded
    @POST("expertPoint/getExpertPointList")
    Call<ResponseEntity<SpecialistViewpoint>> getSpecialistViewpoint(@Field("input") String input);

    @FormUrlEncoded
    @POST("expertPoint/getExpertPointDetail")
    Call<ResponseEntity<SpecialistViewpoint>> getSpecialistViewpointDetail(@Field("input") String input);

    @FormUrlEncoded
    @POST("expertAnwser/getExpertAnswerList")
    Call<ResponseEntity<SpecialistQa>> getSpecialistQa(@Field("input") String input);

    @FormUrlEncoded
    @POST("expertAnwser/getExpertAnswerDetail")
    Call<ResponseEntity<SpecialistQa>> getSpecialistQaDetail(@Field("input") String input);
}
