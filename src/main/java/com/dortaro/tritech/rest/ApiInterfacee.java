/*
 * Retrofit service: each method describes one HTTP request relative to the Retrofit instance's
 * base URL and returns a Call that must be executed or enqueued to run. Account endpoints come in
 * two path families. "user/..." is keyed by username and "userr/..." is keyed by phone.
 * Authenticated methods take the complete Authorization header value as a caller-supplied string.
 * Multipart methods send text as RequestBody parts and files as MultipartBody.Part, while form
 * methods send @Field strings.
 */
package com.dortaro.tritech.rest;

import com.dortaro.tritech.model.AdminList;
import com.dortaro.tritech.model.AllChat;
import com.dortaro.tritech.model.ApiChat;
import com.dortaro.tritech.model.ApiChatGroup;
import com.dortaro.tritech.model.ApiDefault;
import com.dortaro.tritech.model.ApiLogin;
import com.dortaro.tritech.model.ApiRegister;
import com.dortaro.tritech.model.Article;
import com.dortaro.tritech.model.Chat;
import com.dortaro.tritech.model.ChatGroup;
import com.dortaro.tritech.model.Link;
import com.dortaro.tritech.model.Read;
import com.dortaro.tritech.model.UpdateName;
import com.dortaro.tritech.models.ApiUpdate;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface ApiInterfacee {

    /**
     * Sent without an Authorization header. username and password go as form fields.
     */
    @POST("user/login")
    @FormUrlEncoded
    Call<ApiLogin> postLogin(
            @Field("username") String username,
            @Field("password") String password);

    @POST("user/logout")
    @FormUrlEncoded
    Call<ApiDefault> postLogout(
            @Header("Authorization") String token,
            @Field("username") String username);

    /**
     * Same shape as postLogin, but under the userr path and identified by phone instead of
     * username.
     */
    @POST("userr/login")
    @FormUrlEncoded
    Call<ApiLogin> postLoginn(
            @Field("phone") String phone,
            @Field("password") String password);

    @POST("userr/logout")
    @FormUrlEncoded
    Call<ApiDefault> postLogoutt(
            @Header("Authorization") String token,
            @Field("phone") String phone);

    @Multipart
    @POST("user/register")
    Call<ApiRegister> postRegister(
            @Part("name") RequestBody name,
            @Part("username") RequestBody username,
            @Part("phone") RequestBody phone,
            @Part("jenis_kelamin") RequestBody jenis_kelamin,
            @Part MultipartBody.Part icon);

    /**
     * Same endpoint as postRegister, but with no icon part.
     */
    @Multipart
    @POST("user/register")
    Call<ApiRegister> postRegisterBiasa(
            @Part("name") RequestBody name,
            @Part("username") RequestBody username,
            @Part("phone") RequestBody phone,
            @Part("jenis_kelamin") RequestBody jenis_kelamin);

    /**
     * Registers under userr with only phone and jenis_kelamin.
     */
    @Multipart
    @POST("userr/register")
    Call<ApiRegister> postRegisterBiasaa(
            @Part("phone") RequestBody phone,
            @Part("jenis_kelamin") RequestBody jenis_kelamin);

    @Multipart
    @POST("userr/register")
    Call<ApiRegister> postRegisterr(
            @Part("phone") RequestBody phone,
            @Part("jenis_kelamin") RequestBody jenis_kelamin,
            @Part MultipartBody.Part icon);

    /**
     * Posts the gcm form field to the bare "user" path.
     */
    @FormUrlEncoded
    @POST("user")
    Call<ApiDefault> updateGCM(
            @Header("Authorization") String token,
            @Field("gcm") String gcm
    );

    @GET("user/message/summary")
    Call<List<AllChat>> getChatAll(@Header("Authorization") String token);

    /**
     * Returns the same List<AllChat> type as getChatAll, from a different path.
     */
    @GET("user/messages")
    Call<List<AllChat>> getReadChat(@Header("Authorization") String token);

    @GET("admin/user/list")
    Call<List<AdminList>> getAllUsers(@Header("Authorization") String token);

    @GET("user/admin/list")
    Call<List<AdminList>> getAllAdmins(@Header("Authorization") String token);

    /**
     * receiver_id is substituted into the path and URL-encoded by Retrofit by default.
     */
    @GET("user/chat/{receiver_id}")
    Call<List<Chat>> getChatAdmins(
            @Header("Authorization") String token,
            @Path("receiver_id") String receiver_id
    );

    @GET("user/chat/forum/all")
    Call<List<ChatGroup>> getAllForum(@Header("Authorization") String token);

    /**
     * Both path values are Strings. For example, page "2" with "20" per page requests
     * user/chat/forum/2/20.
     */
    @GET("user/chat/forum/{nomor_halaman}/{pesan_per_halaman}")
    Call<List<ChatGroup>> getPaggingForum(
            @Header("Authorization") String token,
            @Path("nomor_halaman") String nomor_halaman,
            @Path("pesan_per_halaman") String pesan_per_halaman
    );

    /**
     * The reply body is parsed into Read, whose messageRead may be null.
     */
    @POST("user/chat/read/{id_pengirim}")
    Call<Read> postRead(
            @Header("Authorization") String token,
            @Path("id_pengirim") String id_pengirim
    );

    /**
     * message and msg_type are text parts, and the username is placed in the path.
     */
    @Multipart
    @POST("user/message/{username}")
    Call<ApiChat> addChat(
            @Header("Authorization") String token,
            @Part("message") RequestBody message,
            @Part("msg_type") RequestBody msg_type,
            @Path("username") String username
    );

    /**
     * The group id is fixed at 1 in the path, so every forum post from this method goes to that
     * one group.
     */
    @Multipart
    @POST("group/message/1")
    Call<ApiChatGroup> addChatForum(
            @Header("Authorization") String token,
            @Part("message") RequestBody message,
            @Part("msg_type") RequestBody msg_type
    );

    /**
     * Image variant of addChatForum. A file part replaces the message text, and msg_type is sent
     * alongside it.
     */
    @Multipart
    @POST("group/message/1")
    Call<ApiChatGroup> addChatForumImage(
            @Header("Authorization") String token,
            @Part MultipartBody.Part icon,
            @Part("msg_type") RequestBody msg_type
    );

    /**
     * Image variant of addChat, sent to the same user/message/{username} path.
     */
    @Multipart
    @POST("user/message/{username}")
    Call<ApiChat> postChatImage(
            @Header("Authorization") String token,
            @Part MultipartBody.Part icon,
            @Part("msg_type") RequestBody msg_type,
            @Path("username") String username
    );

    @Multipart
    @POST("user/update/icon")
    Call<ApiUpdate> updateIcon(
            @Header("Authorization") String token,
            @Part("username") RequestBody username,
            @Part MultipartBody.Part icon
    );

    @GET("https://backend.example/domain.txt")
    Call<Link> getLink();

    /**
     * This and the next two methods update account data under userr, keyed by phone.
     */
    @FormUrlEncoded
    @POST("userr/update/username")
    Call<UpdateName> updateUsername(
            @Header("Authorization") String token,
            @Field("phone") String phone,
            @Field("username") String username);

    @FormUrlEncoded
    @POST("userr/update/name")
    Call<UpdateName> updateName(
            @Header("Authorization") String token,
            @Field("phone") String phone,
            @Field("name") String name);

    @FormUrlEncoded
    @POST("userr/update/user-password")
    Call<ApiDefault> updatePassword(
            @Header("Authorization") String token,
            @Field("phone") String phone,
            @Field("userpassword") String userpassword);

    /**
     * Tells the server that a pushed message reached this device; group_id is "-1" for a direct
     * message.
     */
    @FormUrlEncoded
    @POST("message/delivered")
    Call<ApiDefault> updateDelivery(
            @Header("Authorization") String token,
            @Field("group_id") String group_id,
            @Field("message_id") String message_id);

    /**
     * Sent without an Authorization header.
     */
    @GET("articles")
    Call<List<Article>> getAllArticle();

}
