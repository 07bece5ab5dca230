/*
 * Holds an AllChat across callers through the lazily created instance from get(); getChats returns
 * null until setChats has stored a value.
 */
package com.dortaro.tritech.Controllers;

import com.dortaro.tritech.model.AllChat;

public class ChatListController {

    private AllChat chats;

    private static ChatListController cc = null;

    public static ChatListController get() {
        if(cc==null) {
            cc = new ChatListController();

        }
        return cc;
    }

    public ChatListController() {

    }

    public AllChat getChats() {
        return chats;
    }

    public void setChats(AllChat chats) {
        this.chats = chats;
    }

}
