/*
 * Gson fills this from the private-message send response. error is a boxed Boolean, so it is null
 * rather than false when the key is missing, and chat holds the stored Chat.
 */
package com.dortaro.tritech.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response to sending a private message: the error flag and the stored message.
 */
public class ApiChat {

    @SerializedName("error")
    @Expose
    public Boolean error;
    @SerializedName("chat")
    @Expose
    public Chat chat;

    public ApiChat() {

    }

    public Boolean getError() {
        return error;
    }

    public Chat getChat() {
        return chat;
    }
}
