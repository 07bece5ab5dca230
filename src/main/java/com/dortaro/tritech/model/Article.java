/*
 * Describes one article as Realm stores it and Gson reads it, pairing the JSON keys id, title,
 * body and image with public fields, getters and setters. The no-argument constructor lets both
 * libraries create an empty instance first.
 */
package com.dortaro.tritech.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.io.Serializable;

/**
 * One article, persisted by Realm and mapped by Gson.
 */
public class Article extends RealmObject implements Serializable {

    /**
     * The id is kept as the server's string, not a number.
     */
    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("body")
    @Expose
    public String body;
    /**
     * The image is held as the server's string, not as loaded picture data.
     */
    @SerializedName("image")
    @Expose
    public String image;

    /**
     * Realm needs this public no-argument constructor.
     */
    public Article() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
