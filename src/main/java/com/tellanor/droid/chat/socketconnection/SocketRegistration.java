/*
 * Connects the chat socket and registers the logged-in user with the chat server.
 * socketRegistration starts a connection task. Its callback saves the socket id to preferences and
 * stores the socket in a static field, which NetworkStateReceiver reads through getSocketObj to
 * disconnect it. It then emits "register_user" with a JSON body built from the logged-in pet
 * owner.
 */
package com.tellanor.droid.chat.socketconnection;

import android.content.Context;
import android.util.Log;

import com.tellanor.droid.chat.helper.MySharedPreference;
import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.TellanorApplication;

import io.socket.client.Socket;

import org.json.JSONObject;

public class SocketRegistration {
    private static Socket socketObj;
    private static final String TAG = "SocketRegistration";

    public static void socketRegistration(Context context) {
        new SocketConnectAsynTask(context, new SocketIdCallBack() {
            @Override
            public void onSocketConnect(String socket_id, Socket mSocket) {

                // Must come before getSocketRegistration, because the JSON builder reads the
                // socket id back from this preference.
                MySharedPreference.saveSocketId(context, socket_id, "SocketIdSharedPreference");
                //saving socket obj
                saveSocketObj(mSocket);

                getSocketRegistration(context);
            }
        }).execute();
    }

    public static void getSocketRegistration(Context context) {


        // Can be null, and the null is still passed to the register event.
        JSONObject data = getSocketRegistrationJsonObjString(context);
        TellanorApplication.chatObj.socketRegisterEvent("register_user", data);
    }

    /**
     * Builds {user_id, socket_id, username} only for a logged-in pet owner whose id is non-null
     * and not zero. In every other case it returns null.
     */
    private static JSONObject getSocketRegistrationJsonObjString(Context context) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside getSocketRegistrationJsonObjString");
        AppPrefManager appPrefs = AppPrefManager.getInstance(context);

        if (appPrefs.getLoggedUserType() == UserType.petOwner) {
            PetOwner user = (PetOwner) appPrefs.getLoggedUserInstance();

            // The id must be numeric. parseInt sits outside the try below, so an id like "abc"
            // throws to the caller, while "0" just leads to a null result.
            if (user != null && user.id!=null && Integer.parseInt(user.id)!=0) {
                String socketId = MySharedPreference.getSocketId(context, "SocketIdSharedPreference");
                String username = user.name;
                try {
                    JSONObject object = new JSONObject();
                    object.put("user_id", user.id);
                    object.put("socket_id", socketId);
                    object.put("username", username);

                    ChatLogUtils.printLog(Log.VERBOSE, TAG, "json obj: " + object.toString());
                    return object;
                } catch (Exception e) {
                    Log.d("SocketRegistration", "exception" + e);
                }


            }

        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside getSocketRegistrationJsonObjString");
        return null;
    }

    public static void saveSocketObj(Socket socket) {
        Log.e(TAG, "inside saveSocketObj");
        socketObj = socket;
        Log.e(TAG, "outside saveSocketObj");

    }

    /**
     * Null until the first successful connection callback has run.
     */
    public static Socket getSocketObj() {
        return socketObj;
    }
}
