/*
 * Declares the endpoints for a user's own resources: favorites, cart, orders and payment info,
 * purchase checks and bound books. Every method is a form-encoded POST with one field named input,
 * spread over the operation/, mybook/, user/, userInfo/ and common/ prefixes. Several status and
 * payment calls answer with the generic Other model, while addToFavor and addToCart answer with
 * Object, which leaves the payload untyped.
 */
package com.jr.bookstore.request;

import com.jr.bookstore.model.Book;
import com.jr.bookstore.model.CartItem;
import com.jr.bookstore.model.Favorite;
import com.jr.bookstore.model.Order;
import com.jr.bookstore.model.Other;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface PersonalResourceRequest {
    @FormUrlEncoded
    @POST("operation/getCollectionStatus")
    Call<ResponseEntity<Other>> getFavorState(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("operation/collection")
    Call<ResponseEntity<Object>> addToFavor(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("mybook/getUserCarList")
    Call<ResponseEntity<CartItem>> getCartData(@Field("input") String requestData);

    /**
     * Deleting answers with CartItem entries, unlike addToCart, whose payload is untyped.
     */
    @FormUrlEncoded
    @POST("user/delUserCar")
    Call<ResponseEntity<CartItem>> deleteFromCart(@Field("input") String requestData);

    /**
     * This method shares its name with ImageAndVideoRequest.addToCart but posts to
     * user/insertUserCar, so the two are not interchangeable.
     */
    @FormUrlEncoded
    @POST("user/insertUserCar")
    Call<ResponseEntity<Object>> addToCart(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("user/insertOrder")
    Call<ResponseEntity<Order>> createOrder(@Field("input") String requestData);

    /**
     * getOrderPayInfo and getWxPayInfo post to separate user/ paths, yet both answer with Other.
     */
    @FormUrlEncoded
    @POST("user/getPayInfo")
    Call<ResponseEntity<Other>> getOrderPayInfo(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("user/getPayWXyywz")
    Call<ResponseEntity<Other>> getWxPayInfo(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("mybook/getUserOrder")
    Call<ResponseEntity<Order>> getOrders(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("user/orderDetail")
    Call<ResponseEntity<Order>> getOrderDetail(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("user/updateOrder")
    Call<ResponseEntity<Order>> updateOrderState(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("userInfo/getUserCollections")
    Call<ResponseEntity<Favorite>> getFavors(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("common/isPurchase")
    Call<ResponseEntity<Other>> isBought(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("mybook/getBoundBookList")
    Call<ResponseEntity<Book>> getBoundBooks(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("mybook/getPaperBookInfo")
    Call<ResponseEntity<Book>> getBindBookInfo(@Field("input") String requestData);

    /**
     * unbindBook answers with Book entries, while bindBook and checkPageCodeInfo answer with
     * Other.
     */
    @FormUrlEncoded
    @POST("mybook/unbindBook")
    Call<ResponseEntity<Book>> unbindBook(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("mybook/bindBook")
    Call<ResponseEntity<Other>> bindBook(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("mybook/isBindBook")
    Call<ResponseEntity<Other>> checkPageCodeInfo(@Field("input") String requestData);

    @FormUrlEncoded
    @POST("mybook/myBookList")
    Call<ResponseEntity<Book>> myBooks(@Field("input") String requestData);
}
