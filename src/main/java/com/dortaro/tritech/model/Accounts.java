/*
 * Holds the signed-in member's profile as public strings, set once through the constructor and
 * read back through getters. There are no setters, and the constructor never assigns status, so it
 * stays null unless the public field is written directly.
 */
package com.dortaro.tritech.model;

/**
 * The signed-in member as stored in preferences by Helpers.
 */
public class Accounts {

    /**
     * The member's id; AppTestBase passes "1" or "2" here.
     */
    public String user;
    public String username;
    public String name;
    public String phone;
    public String icon;
    /**
     * A string flag rather than a boolean; the tests pass "0" and "1".
     */
    public String is_admin;
    public String jenis_kelamin;
    public String status;

    /**
     * Leaves status null.
     */
    public Accounts(String user, String username, String name, String phone, String icon, String is_admin, String jenis_kelamin) {
        this.user = user;
        this.username = username;
        this.name = name;
        this.phone = phone;
        this.icon = icon;
        this.is_admin = is_admin;
        this.jenis_kelamin = jenis_kelamin;
    }

    public String getUser() {
        return user;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getIcon() {
        return icon;
    }

    public String getIs_admin() {
        return is_admin;
    }

    public String getJenis_kelamin() {
        return jenis_kelamin;
    }

    public String getStatus() {
        return status;
    }
}
