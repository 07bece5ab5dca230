/*
 * Gson fills this from the icon-update response. error is a boxed Boolean that stays null when the
 * key is missing, and imagePath is the stored image's path as the server returns it.
 */
package com.dortaro.tritech.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response to an icon update: the error flag and the path of the stored image.
 */
public class ApiUpdate {

    @SerializedName("error")
    @Expose
    public Boolean error;
    @SerializedName("image_path")
    @Expose
    public String imagePath;

    public ApiUpdate() {

    }

    public Boolean getError() {
        return error;
    }

    public String getImagePath() {
        return imagePath;
    }
}
