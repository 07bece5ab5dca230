/*
 * Keeps one shared AdminList in a lazily created instance returned by get(); the value is null
 * until setAdmins stores one, and getAdmins returns it unchanged.
 */
package com.dortaro.tritech.Controllers;

import com.dortaro.tritech.model.AdminList;

public class AdminListController {

    private AdminList admins;

    private static AdminListController cc = null;

    public static AdminListController get() {
        if(cc==null) {
            cc = new AdminListController();

        }
        return cc;
    }

    public AdminListController() {

    }

    public AdminList getAdmins() {
        return admins;
    }

    public void setAdmins(AdminList admins) {
        this.admins = admins;
    }

}
