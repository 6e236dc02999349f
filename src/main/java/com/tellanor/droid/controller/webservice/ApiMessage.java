/*
 * Holds the title and message text that Gson reads from a reply's message object.
 */
package com.tellanor.droid.controller.webservice;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ApiMessage implements Serializable {

    @SerializedName("title")
    public String title;
    @SerializedName("message")
    public String msg;

}
