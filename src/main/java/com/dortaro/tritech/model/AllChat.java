/*
 * Describes one row of the conversation list as Realm stores it and Gson reads it. Every value is
 * kept as the server's string, including counts and timestamps. The no-argument constructor lets
 * both libraries create an empty instance, which is then filled by key through the SerializedName
 * marks or through the setters.
 */
package com.dortaro.tritech.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.io.Serializable;

/**
 * One conversation summary from the chat list, persisted by Realm and mapped by Gson.
 */
public class AllChat extends RealmObject implements Serializable {

    /**
     * Read from "sender_id" and kept apart from opposite, which names the other participant.
     */
    @SerializedName("sender_id")
    @Expose
    public String senderId;
    /**
     * Type of the last message; "1" means an image URL.
     */
    @SerializedName("message_type")
    @Expose
    public String message_type;
    /**
     * Id of the other participant in the conversation.
     */
    @SerializedName("opposite")
    @Expose
    public String opposite;
    @SerializedName("username")
    @Expose
    public String username;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("icon")
    @Expose
    public String icon;
    /**
     * Holds the last message's text, or the image URL when message_type marks an image.
     */
    @SerializedName("last_message")
    @Expose
    public String lastMessage;
    /**
     * The server's timestamp text, left unparsed.
     */
    @SerializedName("last_message_timestamp")
    @Expose
    public String lastMessageTimestamp;
    /**
     * An unread count held as a string, so "0" means none and any arithmetic needs
     * Integer.parseInt or similar first.
     */
    @SerializedName("num_unread")
    @Expose
    public String num_unread;

    /**
     * Realm needs this public no-argument constructor.
     */
    public AllChat() {

    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getMessage_type() {
        return message_type;
    }

    public void setMessage_type(String message_type) {
        this.message_type = message_type;
    }

    public String getOpposite() {
        return opposite;
    }

    public void setOpposite(String opposite) {
        this.opposite = opposite;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessageTimestamp() {
        return lastMessageTimestamp;
    }

    public void setLastMessageTimestamp(String lastMessageTimestamp) {
        this.lastMessageTimestamp = lastMessageTimestamp;
    }

    public String getNum_unread() {
        return num_unread;
    }

    public void setNum_unread(String num_unread) {
        this.num_unread = num_unread;
    }
}
