/*
 * get() lazily creates and returns one shared instance, through which setChatGroups stores a
 * ChatGroup for later getChatGroups calls; the value stays null until set.
 */
package com.dortaro.tritech.Controllers;

import com.dortaro.tritech.model.ChatGroup;

public class ChatGroupListController {

    private ChatGroup chats;

    private static ChatGroupListController cc = null;

    public static ChatGroupListController get() {
        if(cc==null) {
            cc = new ChatGroupListController();

        }
        return cc;
    }

    public ChatGroupListController() {

    }

    public ChatGroup getChatGroups() {
        return chats;
    }

    public void setChatGroups(ChatGroup chats) {
        this.chats = chats;
    }

}
