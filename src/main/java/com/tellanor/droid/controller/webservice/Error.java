/*
 * Holds the title and message that Gson reads from a reply's error object, for failed calls.
 */
package com.tellanor.droid.controller.webservice;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Inside this package the unqualified name Error refers to this class, not java.lang.Error.
 */
public class Error implements Serializable {

    @SerializedName("title")
    public String errorTitle;
    @SerializedName("message")
    public String errorMessage;

}
