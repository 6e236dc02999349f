package com.tellanor.droid.chat.chatserveroperations;

import android.os.Handler;
import android.os.Looper;

import com.tellanor.droid.chat.utils.ChatConstant;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit client of the chat REST API at ChatConstant.CHAT_API_URL (ChatService paths are
 * relative to it). Callbacks are delivered on the Android main thread, as screens update views in
 * them.
 */
public class RestClient {

    private static ChatService mChatService;

    public static synchronized ChatService getChatService() {
        if (mChatService == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(ChatConstant.CHAT_API_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build();
            mChatService = retrofit.create(ChatService.class);
        }
        return mChatService;
    }
}
