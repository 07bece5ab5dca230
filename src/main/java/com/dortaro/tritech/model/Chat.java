/*
 * Holds one direct message between a sender and a receiver. Gson fills it from JSON through the
 * @SerializedName keys, and Realm can store it because it extends RealmObject. Every field is
 * public and also has a plain getter and setter. The eight-argument constructor fills only the
 * message and the sender-side fields. receiverName, nama, jenis_kelamin_receiver and icon_receiver
 * stay null unless a setter or deserialization fills them.
 */
package com.dortaro.tritech.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.io.Serializable;

public class Chat extends RealmObject implements Serializable{

    @SerializedName("sender_id")
    @Expose
    public String senderId;
    @SerializedName("receiver_id")
    @Expose
    public String receiverId;
    @SerializedName("message")
    @Expose
    public String message;
    @SerializedName("message_type")
    @Expose
    public String messageType;
    @SerializedName("created_at")
    @Expose
    public String createdAt;
    @SerializedName("sender_name")
    @Expose
    public String senderName;
    @SerializedName("receiver_name")
    @Expose
    public String receiverName;
    /**
     * nama is a separate key from sender_name and receiver_name. No constructor sets it.
     */
    @SerializedName("nama")
    @Expose
    public String nama;
    /**
     * This field and the other sender/receiver fields below keep their snake_case Java names, so
     * their accessors are named getJenis_kelamin_sender and so on, not JavaBean camelCase.
     */
    @SerializedName("jenis_kelamin_sender")
    @Expose
    public String jenis_kelamin_sender;
    @SerializedName("jenis_kelamin_receiver")
    @Expose
    public String jenis_kelamin_receiver;
    @SerializedName("icon_sender")
    @Expose
    public String icon_sender;
    @SerializedName("icon_receiver")
    @Expose
    public String icon_receiver;

    /**
     * Realm needs a public no-argument constructor on model classes, so removing this breaks Realm
     * even if all code uses the other constructor.
     */
    public Chat(){

    }

    /**
     * The parameter order does not follow the field order: sender_name comes second, before
     * receiver_id. Every parameter is a String, so swapping two arguments still compiles. For
     * example, passing a receiver id second would silently store it as senderName.
     */
    public Chat(String sender_id, String sender_name, String receiver_id, String message, String message_type, String created_at, String jenis_kelamin_sender, String icon_sender) {
        this.senderId = sender_id;
        this.senderName = sender_name;
        this.receiverId = receiver_id;
        this.message = message;
        this.messageType = message_type;
        this.createdAt = created_at;
        this.jenis_kelamin_sender = jenis_kelamin_sender;
        this.icon_sender = icon_sender;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getNama() {
        return nama;
    }

    public void setNama(String nama) {
        this.nama = nama;
    }

    public String getJenis_kelamin_sender() {
        return jenis_kelamin_sender;
    }

    public void setJenis_kelamin_sender(String jenis_kelamin_sender) {
        this.jenis_kelamin_sender = jenis_kelamin_sender;
    }

    public String getJenis_kelamin_receiver() {
        return jenis_kelamin_receiver;
    }

    public void setJenis_kelamin_receiver(String jenis_kelamin_receiver) {
        this.jenis_kelamin_receiver = jenis_kelamin_receiver;
    }

    public String getIcon_sender() {
        return icon_sender;
    }

    public void setIcon_sender(String icon_sender) {
        this.icon_sender = icon_sender;
    }

    public String getIcon_receiver() {
        return icon_receiver;
    }

    public void setIcon_receiver(String icon_receiver) {
        this.icon_receiver = icon_receiver;
    }
}
