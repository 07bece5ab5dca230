/*
 * Forum adapter that binds each ChatGroup into item_forum with the sender name and either a
 * Picasso image or text. Text is unescaped first and is parsed as HTML only when it contains a
 * closing font tag, so ordinary messages keep any literal angle brackets. addAll replaces the list
 * in place and addChatForum appends one message. A long press passes the row's ChatGroup to the
 * single registered listener.
 */
package com.dortaro.tritech.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaro.tritech.R;
import com.dortaro.tritech.model.ChatGroup;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Forum messages. A message containing "</font>" is a quoted reply and is rendered as HTML; a long
 * press hands the message to the listener so it can be replied to.
 */
public class DetailChatForumItemAdapter extends RecyclerView.Adapter<DetailChatForumItemAdapter.ViewHolder> {

    public interface ForumListener {
        void onLongClick(ChatGroup cg);
    }

    private final List<ChatGroup> list;
    private final Context ctx;
    private ForumListener listener;

    public DetailChatForumItemAdapter(List<ChatGroup> list, Context ctx) {
        this.list = list;
        this.ctx = ctx;
    }

    public void addListener(ForumListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces all rows. items is copied first because it may be the very list this adapter holds.
     */
    public void addAll(List<ChatGroup> items) {
        List<ChatGroup> copy = new ArrayList<>(items);
        list.clear();
        list.addAll(copy);
        notifyDataSetChanged();
    }

    public void addChatForum(ChatGroup chatGroup) {
        list.add(chatGroup);
        // The appended item is at the last index; for example, with ten messages already present,
        // position 10 is announced.
        notifyItemInserted(list.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_forum, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ChatGroup cg = list.get(position);
        holder.txtName.setText(cg.getName());

        // Read once and used both as the image URL and as the text.
        String message = cg.getMessage();
        // A recycled row may still have a load pending from its previous message.
        Picasso.with(ctx).cancelRequest(holder.imgMessage);
        // Cleared so a reused row shows no stale image while a new one loads, or when this message
        // is text.
        holder.imgMessage.setImageDrawable(null);
        if ("1".equals(cg.getMessage_type())) {
            holder.txtMessage.setVisibility(View.GONE);
            holder.imgMessage.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(message)) {
                Picasso.with(ctx).load(message).into(holder.imgMessage);
            }
        } else {
            holder.imgMessage.setVisibility(View.GONE);
            holder.txtMessage.setVisibility(View.VISIBLE);
            // The null check keeps contains from being called on null; a message with no text goes
            // to the plain branch.
            if (message != null && message.contains("</font>")) {
                // Unescaping runs before HTML parsing so escape sequences inside the markup are
                // already real characters when it is parsed.
                holder.txtMessage.setText(Html.fromHtml(StringEscapeUtils.unescapeJava(message)));
            } else {
                holder.txtMessage.setText(StringEscapeUtils.unescapeJava(message));
            }
        }

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onLongClick(cg);
                }
                // Returning true marks the long press as handled even when no listener is set.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtName;
        ImageView imgMessage;
        TextView txtMessage;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            imgMessage = (ImageView) itemView.findViewById(R.id.imgMessage);
            txtMessage = (TextView) itemView.findViewById(R.id.txtMessage);
        }
    }
}
