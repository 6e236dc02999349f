/*
 * Declares the chat server's POST endpoints as Retrofit calls, each returning an ApiResponse.
 * Endpoints taking plain values send them as form-encoded fields. The two upload endpoints send
 * multipart bodies instead, and paths are resolved against the Retrofit instance's base URL.
 */
package com.tellanor.droid.chat.chatserveroperations;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ChatService {

    @POST("sync-message")
    @FormUrlEncoded
    Call<ApiResponse> syncMessageList(@Field("user_id") String user_id, @Field("last_message_id") String last_message_id);

    /**
     * restore_media is sent as an integer field, not a string, unlike the id fields.
     */
    @POST("restore-message")
    @FormUrlEncoded
    Call<ApiResponse> restoreMessageList(@Field("user_id") String user_id, @Field("restore_media") int restore_media);

    @POST("last_seen_message")
    @FormUrlEncoded
    Call<ApiResponse> readUnreadStatus(@Field("sender_id") String sender_id, @Field("receiver_id") String receiver_id);

    @POST("user-list")
    @FormUrlEncoded
    Call<ApiResponse> chatUserList(@Field("user_id") String user_id);

    /**
     * createdDate is a named text part. The file part carries its own form name and filename, so
     * the annotation gives no name.
     */
    @Multipart
    @POST("upload-gallery")
    Call<ApiResponse> uploadImage(@Part("createdDate") RequestBody createdDate,
                                  @Part MultipartBody.Part file);

    @Multipart
    @POST("upload_attachment")
    Call<ApiResponse> uploadAttachment(@Part("createdDate") RequestBody createdDate,
                                       @Part MultipartBody.Part file);

    /**
     * Takes the same fields as syncMessageList but posts them to a different path.
     */
    @POST("tellanor-message-synch")
    @FormUrlEncoded
    Call<ApiResponse> syncMessageListApiCall(@Field("user_id") String user_id, @Field("last_message_id") String last_message_id);

}
