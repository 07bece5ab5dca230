/*
 * Plain data holder for a group row: the constructor sets id, name and icon, while description and
 * the membership flag are set later and default to null and false.
 */
package com.dortaro.tritech;

/**
 * A chat group as stored in the local database; status tells whether the user is a member.
 */
public class Group {

    private String groupId;
    private String groupName;
    private String icon;
    private String groupDescription;
    /**
     * DatabaseHandler.AddGroup stores this as 1 or 0 in the status column.
     */
    private boolean status;

    public Group(String groupId, String groupName, String icon) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.icon = icon;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getIcon() {
        return icon;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
