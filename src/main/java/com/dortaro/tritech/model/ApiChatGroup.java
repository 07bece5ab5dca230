/*
 * Gson fills this from the forum send response. error is a boxed Boolean, so it is null rather
 * than false when the key is missing, and chat holds the stored ChatGroup.
 */
package com.dortaro.tritech.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response to sending a forum message: the error flag and the stored message.
 */
public class ApiChatGroup {

    @SerializedName("error")
    @Expose
    public Boolean error;
    @SerializedName("chat")
    @Expose
    public ChatGroup chat;

    public ApiChatGroup() {

    }

    public Boolean getError() {
        return error;
    }

    public ChatGroup getChat() {
        return chat;
    }
}
