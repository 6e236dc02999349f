/*
 * Describes one medical report file: path, type, description and name, all strings.
 */
package com.tellanor.droid.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Report implements Serializable{

    @SerializedName("file_path")
    public String filePath;
    @SerializedName("report_type")
    public String reportType;
    @SerializedName("report_description")
    public String reportDescription;
    @SerializedName("report_name")
    public String reportName;
}
