/*
 * Receives Firebase push messages and turns each one into a direct-chat or group-chat update.
 * onMessageReceived reads the title, flag and data fields, then sends flag 2 to addMessage and any
 * other flag to addGroupMessage. Both methods parse the JSON payload, report delivery through
 * WebService and vibrate if enabled. Each then either posts a system notification through
 * showNotificationMessage, when the app is in the background and the chat is neither muted nor
 * paused, or sends a local "kNotifications" broadcast. Of the two, only addGroupMessage writes to
 * the local database. onCreate sets up the fields the other methods use.
 */
package com.dortaro.tritech.Services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pixplicity.easyprefs.library.Prefs;
import com.dortaro.tritech.Activity.DetailChatAdminActivity;
import com.dortaro.tritech.Activity.MainActivity;
import com.dortaro.tritech.Configuration.NotificationHandler;
import com.dortaro.tritech.Group;
import com.dortaro.tritech.Handlers.AppHandler;
import com.dortaro.tritech.Handlers.DatabaseHandler;
import com.dortaro.tritech.Message;
import com.dortaro.tritech.model.Chat;
import com.dortaro.tritech.model.ChatGroup;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends FirebaseMessagingService {

    /**
     * Set in onCreate, which the system runs before any onMessageReceived call; the database
     * handler comes from the AppHandler singleton.
     */
    DatabaseHandler dbHandler;
    WebService deliveryNotifier;

    /**
     * Replaced by a new NotificationHandler on every showNotificationMessage call.
     */
    NotificationHandler nHandler;
    SharedPreferences sharedPref;
    Vibrator vibrator;

    @Override
    public void onCreate() {
        super.onCreate();
        dbHandler = AppHandler.getInstance().getDBHandler();
        deliveryNotifier = new WebService();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }


    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        String from = message.getFrom();
        // The payload must carry title, flag and data; a missing key makes get return null, and
        // toString then throws NullPointerException.
        String title = data.get("title").toString(); // get title
        String flag = data.get("flag").toString(); // get flag
        String strData = data.get("data").toString(); // get data
        Log.w("AYOOOFLAG",flag);
        Log.w("AYOOOTitle",title);
        Log.w("AYOOOFROM",from);
        Log.w("AYOOOstrdata",strData);
        // Messages are handled only while a non-empty "api" value is stored, so nothing is
        // processed after unsetActiveMember, and only when they are not from the member's own name.
        if (!Prefs.getString("api","").equalsIgnoreCase("") && !from.equals(Prefs.getString("nama",""))) { // if user has valid AuthKey

            // flag must parse as an integer, or parseInt throws NumberFormatException. A value of
            // 2 means a direct message, and every other value, such as 1, is handled as a group
            // message.
            if (Integer.parseInt(flag) == 2) {
                addMessage(title, strData);
            } else{
                Log.w("AYOOOGROUPX`",strData);
                addGroupMessage(title,strData);
            }
        }
    }


    /**
     * Expects top-level id, user, message, message_type and creation fields, plus a sender object
     * with username, user, name, jenis_kelamin_sender and icon_sender. Any missing field throws
     * JSONException, which is caught below, so nothing after that point runs. The Message is keyed
     * by the sender's username, and message_type is read as an int for it and as a string for the
     * Chat.
     */
    void addMessage(String title, String Data){

        try {

            JSONObject data = new JSONObject(Data);
            JSONObject senderData = data.getJSONObject("sender");

            Log.w("AYOOOstrdata4", data.getString("user") + data.getString("message") + data.getString("creation"));
            Message m = new Message(senderData.getString("username") , data.getString("message"), data.getString("creation"));
            m.setMessageType(data.getInt("message_type"));
            m.setMessageID(data.getString("id"));
            m.isReceived(1);

            Chat c = new Chat(senderData.getString("user"),senderData.getString("name"),Prefs.getString("id",""),data.getString("message"),data.getString("message_type"),data.getString("creation"),senderData.getString("jenis_kelamin_sender"),senderData.getString("icon_sender"));

            // Direct messages pass "-1" as the group id here and in the isMuted lookup, while
            // group messages pass their group id with "-1" as the sender. Delivery is reported
            // before any mute, pause or notification check.
            deliveryNotifier.updateMessageDelivery("-1", m.getMessageID()); // delivery received to server
            Log.w("AYONOTIF",c.getSenderName()+c.getSenderId()+m.getSender()+c+c.getReceiverId());

            boolean isMuted = dbHandler.isMuted("-1", m.getSender());
            // A value of 1 means notifications are paused; the default 0 means they are not.
            int isPaused = AppHandler.getInstance().getDataManager().getInt("pause_notification",0);
            Log.w("AYOJOS",sharedPref.getBoolean("n_vibrateMessage", true)+"");
            // Vibration depends only on this preference, which defaults to on, so it happens even
            // when the sender is muted or notifications are paused.
            if(sharedPref.getBoolean("n_vibrateMessage", true))
                vibrator.vibrate(1000);

            // A system notification is considered only when the app is in the background,
            // notifications are not paused and the sender is not muted. Every other case falls to
            // the broadcast branch, so a muted sender's message in the background is still
            // broadcast.
            if(NotificationHandler.isAppIsInBackground(getApplicationContext()) && isPaused != 1 && ! isMuted){
                if (sharedPref.getBoolean("n_showMessageNotification", true)) {

                    // Tapping the notification opens DetailChatAdminActivity with these extras,
                    // which describe the sender, the receiver and the message.
                    Intent intent = new Intent(getApplicationContext(), DetailChatAdminActivity.class);
                    intent.putExtra("isGroup", "0");
                    intent.putExtra("jenischat", "notif2");
                    intent.putExtra("senderid", c.getSenderId());
                    intent.putExtra("receiverid", c.getReceiverId());
                    intent.putExtra("senderusername", m.getSender());
                    intent.putExtra("namasender", c.getSenderName());
                    intent.putExtra("message_type", c.getMessageType());
                    intent.putExtra("creation", c.getCreatedAt());
                    // Type 1 gets an image summary and type 0 gets the message text; any other
                    // type shows no notification and plays no sound.
                    if (m.getMessageType() == 1) {
                        showNotificationMessage(getApplicationContext(), title, (senderData.getString("name") + " sent you an image."), m.getCreation(), intent);
                        NotificationHandler.playMessageSound();
                    } else if (m.getMessageType() == 0) {
                        showNotificationMessage(getApplicationContext(), title, (senderData.getString("name") + ": " + m.getMessage()), m.getCreation(), intent);
                        Log.w("MUANTAP",senderData.getString("name"));
                        NotificationHandler.playMessageSound();
                    }
                }
            }else {
                Log.w("AYONOTIF",c.getSenderName()+c.getSenderId()+m.getSender()+c+c.getReceiverId());
                // The local broadcast reaches only receivers registered inside this app. Flag 2
                // marks a direct message, while addGroupMessage uses flag 1.
                Intent notificationIntent = new Intent("kNotifications");
                notificationIntent.putExtra("flag", 2);
                notificationIntent.putExtra("senderusername", m.getSender());
                notificationIntent.putExtra("sender", c.getSenderId());
                notificationIntent.putExtra("receiverid", c.getReceiverId());
                notificationIntent.putExtra("message", c);
                notificationIntent.putExtra("message_type",c.getMessageType());
                notificationIntent.putExtra("namasender",c.getSenderName());
                notificationIntent.putExtra("creation",c.getCreatedAt());
                LocalBroadcastManager.getInstance(PushReceiver.this).sendBroadcast(notificationIntent);
                // Sound is skipped only when both conditions hold. If only one holds, such as
                // muted but not paused, the notification_playSound preference still decides.
                if(isMuted && isPaused == 1)  // sender muted and notifications paused: stay silent
                {

                } else
                {
                    if(sharedPref.getBoolean("notification_playSound", true))
                        NotificationHandler.playMessageSound();
                }
            }
        }
        catch (JSONException e) {
           // Only the exception message is logged, and this push produces nothing further.
           Log.d("PushReceiver",e.getMessage());
        }
    }

    /**
     * Expects group and sender objects as well as id, message, message_type, creation and a
     * boolean isMember. It builds a Message for storage, a Group for the group row and a ChatGroup
     * for the notification and the broadcast. A missing field, including the group's description,
     * throws JSONException, which is logged and stops processing.
     */
    void addGroupMessage(String title, String Data){

        try{

            JSONObject data = new JSONObject(Data);
            JSONObject groupData = data.getJSONObject("group");
            JSONObject senderData = data.getJSONObject("sender");
            if (data.has("extras")) {
                JSONObject extras = data.getJSONObject("extras");
            }
            Message m = new Message(groupData.getString("group_id"), senderData.getString("username"), data.getString("message"), data.getString("creation"));
            Group g = new Group(groupData.getString("group_id"),groupData.getString("name"),groupData.getString("icon"));
            ChatGroup cg = new ChatGroup(data.getString("id"),senderData.getString("user"),senderData.getString("name"),data.getString("message"),data.getString("creation"),senderData.getString("icon"),data.getString("message_type"),senderData.getString("jenis_kelamin"));


            m.setMessageType(data.getInt("message_type"));
            m.setMessageID(data.getString("id"));
            m.isReceived(1);
            g.setGroupDescription(groupData.getString("description"));
            g.setStatus(data.getBoolean("isMember"));

            // Delivery is reported before the blocked check, so a blocked sender's message is
            // still acknowledged to the server.
            deliveryNotifier.updateMessageDelivery(g.getGroupId(), m.getMessageID()); // delivery received to server

            // Group mutes are looked up by group id, with "-1" as the sender.
            boolean isMuted = dbHandler.isMuted(g.getGroupId(), "-1");
            int isPaused = AppHandler.getInstance().getDataManager().getInt("pause_notification",0);
            // For a blocked sender nothing below runs: no storage, no vibration, no notification
            // and no broadcast.
            if(!dbHandler.isBlocked(m.getSender())) // skip messages from blocked senders
            {

                // The group row is written before the message, so the message's group is already
                // present locally when the message is added.
                dbHandler.AddGroup(g); // add group of this msg to local DB.

                dbHandler.AddMessage(m);  // add message to local DB
                if(sharedPref.getBoolean("n_vibrateGroup", true))
                    vibrator.vibrate(1000);
                if(NotificationHandler.isAppIsInBackground(getApplicationContext()) && !isMuted && isPaused != 1){
                    // Type 2 messages are stored but never shown as a system notification; type 0
                    // shows the text, type 1 an image summary, and other types nothing.
                    if (m.getMessageType() != 2) {
                        if (sharedPref.getBoolean("n_showGroupNotification", true)) {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.putExtra("chatjenis", "notif2");
                            // The ChatGroup object itself travels in the intent, so it must be
                            // Serializable or Parcelable for putExtra to accept it.
                            intent.putExtra("message", cg);


                            if (m.getMessageType() == 0) {
                                showNotificationMessage(getApplicationContext(), title, (senderData.getString("name") + " in Group : " + m.getMessage()), m.getCreation(), intent);
                                NotificationHandler.playGroupSound();
                            } else if (m.getMessageType() == 1) {
                                showNotificationMessage(getApplicationContext(), title, (senderData.getString("name") + " sent an image in Group "), m.getCreation(), intent);
                                NotificationHandler.playGroupSound();
                            }
                        }
                    }
                }
                else
                {
                    Intent notificationIntent = new Intent("kNotifications");
                    // Flag 1 marks a group broadcast; listeners get the group id and name, the
                    // sender's details and the whole ChatGroup.
                    notificationIntent.putExtra("flag", 1);
                    notificationIntent.putExtra("group_id",g.getGroupId());
                    notificationIntent.putExtra("name",g.getGroupName());
                    notificationIntent.putExtra("sender",cg.getUserId());
                    notificationIntent.putExtra("message_type",cg.getMessage_type());
                    notificationIntent.putExtra("icon",cg.getIcon());
                    notificationIntent.putExtra("jenis_kelamin",cg.getJenis_kelamin());

                    notificationIntent.putExtra("message", cg);
                    notificationIntent.putExtra("creation",cg.getCreatedAt());
                    LocalBroadcastManager.getInstance(PushReceiver.this).sendBroadcast(notificationIntent);

                    // As in addMessage, silence needs both mute and pause; otherwise
                    // notification_playSound decides.
                    if(isMuted && isPaused == 1)  // group muted and notifications paused: stay silent
                    {

                    } else
                    {
                        if (sharedPref.getBoolean("notification_playSound", true))
                            NotificationHandler.playGroupSound();
                    }
                }
            }
        }
        catch (JSONException e) {
            Log.d("PushReceiver",e.getMessage());
        }

    }
    /**
     * Showing notification with text only
     */
    void showNotificationMessage(Context context, String title, String message, String timeStamp, Intent intent) {
        nHandler = new NotificationHandler(context);
        // NEW_TASK lets the activity start from this service context, which has no task of its
        // own, and CLEAR_TASK clears any existing task so the notification opens a fresh stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        nHandler.showNotification(title, message, timeStamp, intent);
    }
}
