/*
 * Describes one entry of a user list as Realm stores it and Gson reads it from JSON. Every value
 * is kept as the server's string, dates and flags included. Each field pairs a JSON key with a
 * public field plus a getter and setter. The no-argument constructor lets both libraries create an
 * empty instance before filling it.
 */
package com.dortaro.tritech.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.io.Serializable;

/**
 * An admin or user entry from the user lists, persisted by Realm and mapped by Gson.
 */
public class AdminList extends RealmObject implements Serializable {

    /**
     * Holds the user's "id"; named senderId because it becomes the chat partner's id.
     */
    @SerializedName("id")
    @Expose
    public String senderId;
    @SerializedName("username")
    @Expose
    public String username;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("email")
    @Expose
    public String email;
    @SerializedName("phone")
    @Expose
    public String phone;
    /**
     * No parsing happens here; the value is the server's own text, so any date handling must parse
     * it first.
     */
    @SerializedName("created_at")
    @Expose
    public String createdAt;
    @SerializedName("icon")
    @Expose
    public String icon;
    @SerializedName("jenis_kelamin")
    @Expose
    public String jenisKelamin;
    /**
     * A string flag rather than a boolean, like Accounts.is_admin.
     */
    @SerializedName("is_superadmin")
    @Expose
    public String isSuperadmin;

    /**
     * Realm needs this public no-argument constructor.
     */
    public AdminList() {

    }

    public String getSenderId() {
        return senderId;
    }

    /**
     * Writes the value that maps to the JSON key "id".
     */
    public void setSenderId(String senderId) {
        this.senderId = senderId;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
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

    public String getJenisKelamin() {
        return jenisKelamin;
    }

    public void setJenisKelamin(String jenisKelamin) {
        this.jenisKelamin = jenisKelamin;
    }

    public String getIsSuperadmin() {
        return isSuperadmin;
    }

    public void setIsSuperadmin(String isSuperadmin) {
        this.isSuperadmin = isSuperadmin;
    }
}
