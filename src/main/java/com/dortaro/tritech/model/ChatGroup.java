/*
 * Holds one message from a group forum. It is mapped from JSON by Gson and can be stored by Realm.
 * Unlike Chat, it has no receiver. A single author is described by userId, name, icon and
 * jenis_kelamin. All fields are public and mirrored by getters and setters.
 */
package com.dortaro.tritech.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.io.Serializable;

public class ChatGroup extends RealmObject implements Serializable{

    @SerializedName("user_id")
    @Expose
    public String userId;
    @SerializedName("message_id")
    @Expose
    public String messageId;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("message")
    @Expose
    public String message;
    /**
     * message_type keeps its snake_case Java name while createdAt is camelCase, so its accessors
     * are getMessage_type and setMessage_type.
     */
    @SerializedName("message_type")
    @Expose
    public String message_type;
    @SerializedName("created_at")
    @Expose
    public String createdAt;
    @SerializedName("icon")
    @Expose
    public String icon;
    @SerializedName("jenis_kelamin")
    @Expose
    public String jenis_kelamin;

    /**
     * Realm requires this public no-argument constructor.
     */
    public ChatGroup(){

    }

    /**
     * messageId comes before userId, and message_type comes after icon. Because every argument is
     * a String, a misordered call compiles and stores values in the wrong fields.
     */
    public ChatGroup(String messageId, String userId, String name, String message, String createdAt, String icon, String message_type, String jenis_kelamin) {
        this.messageId = messageId;
        this.userId = userId;
        this.name = name;
        this.message = message;
        this.createdAt = createdAt;
        this.icon = icon;
        this.message_type = message_type;
        this.jenis_kelamin = jenis_kelamin;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getJenis_kelamin() {
        return jenis_kelamin;
    }

    public void setJenis_kelamin(String jenis_kelamin) {
        this.jenis_kelamin = jenis_kelamin;
    }

    public String getMessage_type() {
        return message_type;
    }

    public void setMessage_type(String message_type) {
        this.message_type = message_type;
    }
}
