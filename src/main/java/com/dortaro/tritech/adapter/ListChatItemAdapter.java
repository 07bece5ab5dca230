/*
 * Conversation-list adapter that shows either the full list or a filtered copy, chosen through the
 * shown field, and binds each AllChat's name and last-message preview into item_chat. filter
 * points shown at a new list and leaves the original untouched. addAll refills the original and
 * points shown back at it, which ends the filtering. Counting, binding and clicks all read shown,
 * so positions always refer to the rows on screen.
 */
package com.dortaro.tritech.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortaro.tritech.R;
import com.dortaro.tritech.model.AllChat;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation rows. Normally shows the list passed to the constructor; filter shows a separate
 * copy until the next addAll.
 */
public class ListChatItemAdapter extends RecyclerView.Adapter<ListChatItemAdapter.ViewHolder> {

    public interface ListChatListener {
        void onClick(AllChat chats);
    }

    private final List<AllChat> list;
    /**
     * The rows on screen: the list itself, or a filtered copy after filter.
     */
    private List<AllChat> shown;
    private final Context ctx;
    private ListChatListener listener;

    public ListChatItemAdapter(List<AllChat> list, Context ctx) {
        this.list = list;
        this.shown = list;
        this.ctx = ctx;
    }

    public void addListener(ListChatListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces all rows and ends any filter. items is copied first because it may be the very list
     * this adapter holds.
     */
    public void addAll(List<AllChat> items) {
        List<AllChat> copy = new ArrayList<>(items);
        list.clear();
        list.addAll(copy);
        // Without this, a filter applied earlier would keep hiding the new rows.
        shown = list;
        notifyDataSetChanged();
    }

    /**
     * Shows exactly the given rows without changing the list passed to the constructor.
     */
    public void filter(List<AllChat> rows) {
        // The rows are copied, so later changes to the caller's list do not alter what is shown.
        shown = new ArrayList<>(rows);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_chat, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AllChat chat = shown.get(position);
        holder.txtName.setText(chat.getName());
        // Image messages, type "1", are previewed as the word "Image" instead of their URL; other
        // types show the unescaped last message.
        if ("1".equals(chat.getMessage_type())) {
            holder.txtLastMessage.setText("Image");
        } else {
            holder.txtLastMessage.setText(StringEscapeUtils.unescapeJava(chat.getLastMessage()));
        }
        // The tap reports the item taken from shown when the row was bound, so while filtering it
        // reports the filtered row's chat.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(chat);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtName;
        TextView txtLastMessage;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtLastMessage = (TextView) itemView.findViewById(R.id.txtLastMessage);
        }
    }
}
