/*
 * Envelope that Gson reads every reply into: a success flag, an error object, a message object and
 * the endpoint-specific payload.
 */
package com.tellanor.droid.controller.webservice;

import com.google.gson.annotations.SerializedName;

public class HttpResponse {


    /**
     * Defaults to false when the key is absent, so a reply without it reads as a failure.
     */
    @SerializedName("success")
    public boolean success;
    @SerializedName("error")
    public Error error;
    @SerializedName("payload")
    public Payload payload;
    @SerializedName("message")
    public ApiMessage message;



}
