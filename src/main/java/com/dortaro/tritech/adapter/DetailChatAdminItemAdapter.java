/*
 * Adapter for one private conversation that binds each Chat into item_chat_detail, either as an
 * image loaded with Picasso or as unescaped text. addAll replaces the whole list in place, while
 * addChat appends one message and notifies only its position. Whether a row is the user's own is
 * decided per row by comparing the sender id with the "id" preference.
 */
package com.dortaro.tritech.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortaro.tritech.R;
import com.dortaro.tritech.model.Chat;
import com.pixplicity.easyprefs.library.Prefs;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages of one private conversation. Own messages (sender id equal to Prefs "id") are aligned
 * to the end and labelled "You".
 */
public class DetailChatAdminItemAdapter extends RecyclerView.Adapter<DetailChatAdminItemAdapter.ViewHolder> {

    private final List<Chat> list;
    private final Context ctx;

    public DetailChatAdminItemAdapter(List<Chat> list, Context ctx) {
        this.list = list;
        this.ctx = ctx;
    }

    /**
     * Replaces all rows. items is copied first because it may be the very list this adapter holds.
     */
    public void addAll(List<Chat> items) {
        List<Chat> copy = new ArrayList<>(items);
        list.clear();
        list.addAll(copy);
        notifyDataSetChanged();
    }

    public void addChat(Chat chat) {
        list.add(chat);
        // The new item sits at the last index; for example, after a fifth message is added,
        // position 4 is announced.
        notifyItemInserted(list.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_chat_detail, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Chat chat = list.get(position);
        // A null sender id counts as someone else; when no "id" is stored, the comparison is
        // against an empty string.
        boolean own = chat.getSenderId() != null && chat.getSenderId().equals(Prefs.getString("id", ""));
        holder.rootChat.setGravity(own ? Gravity.END : Gravity.START);
        holder.txtSender.setText(own ? "You" : chat.getSenderName());

        // A recycled row may still have a load pending from its previous message.
        Picasso.with(ctx).cancelRequest(holder.imgMessage);
        // Clearing the drawable keeps the previous row's image from showing while the new one
        // loads.
        holder.imgMessage.setImageDrawable(null);
        // Type "1" means the message text is an image URL; any other type, including null, is
        // shown as text.
        if ("1".equals(chat.getMessageType())) {
            holder.txtMessage.setVisibility(View.GONE);
            holder.imgMessage.setVisibility(View.VISIBLE);
            // An empty or null URL leaves the image view blank instead of starting a request.
            if (!TextUtils.isEmpty(chat.getMessage())) {
                Picasso.with(ctx).load(chat.getMessage()).into(holder.imgMessage);
            }
        } else {
            holder.imgMessage.setVisibility(View.GONE);
            holder.txtMessage.setVisibility(View.VISIBLE);
            // unescapeJava turns escape sequences in the stored text, such as \n, back into the
            // characters they stand for.
            holder.txtMessage.setText(StringEscapeUtils.unescapeJava(chat.getMessage()));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout rootChat;
        TextView txtSender;
        ImageView imgMessage;
        TextView txtMessage;

        ViewHolder(View itemView) {
            super(itemView);
            rootChat = (LinearLayout) itemView.findViewById(R.id.rootChat);
            txtSender = (TextView) itemView.findViewById(R.id.txtSender);
            imgMessage = (ImageView) itemView.findViewById(R.id.imgMessage);
            txtMessage = (TextView) itemView.findViewById(R.id.txtMessage);
        }
    }
}
