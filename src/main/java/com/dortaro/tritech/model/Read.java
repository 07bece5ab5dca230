/*
 * Gson target for the reply to postRead. It holds one boxed Integer from message_read, which stays
 * null when the key is absent.
 */
package com.dortaro.tritech.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Read {

    @SerializedName("message_read")
    @Expose
    private Integer messageRead;

    public Integer getMessageRead() {
        return messageRead;
    }

    public void setMessageRead(Integer messageRead) {
        this.messageRead = messageRead;
    }

}
