/*
 * Data holder for a pushed message in the shape DatabaseHandler.AddMessage stores it. The
 * constructors set group, sender, text and creation time. Message id, type and the received flag
 * are set afterwards through setters and default to null, 0 and 0.
 */
package com.dortaro.tritech;

/**
 * A pushed message as stored in the local database; a direct message has no group id.
 */
public class Message {

    private String groupId;
    private String sender;
    private String message;
    private String creation;
    private String messageID;
    private int messageType;
    /**
     * Holds whatever isReceived was given and stays 0 until that call.
     */
    private int received;

    /**
     * Direct-message form: it delegates with a null group id.
     */
    public Message(String sender, String message, String creation) {
        this(null, sender, message, creation);
    }

    public Message(String groupId, String sender, String message, String creation) {
        this.groupId = groupId;
        this.sender = sender;
        this.message = message;
        this.creation = creation;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getSender() {
        return sender;
    }

    public String getMessage() {
        return message;
    }

    public String getCreation() {
        return creation;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    /**
     * Sets the received flag (1 once the message has reached this device).
     */
    public void isReceived(int received) {
        this.received = received;
    }

    public int getReceived() {
        return received;
    }
}
