/*
 * RecyclerView adapter that binds each AdminList's name into an item_admin row and forwards row
 * taps to an optional listener. The adapter keeps the caller's list object itself, so addAll
 * clears and refills that same list and the caller sees the change.
 */
package com.dortaro.tritech.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortaro.tritech.R;
import com.dortaro.tritech.model.AdminList;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of admins or users. Shows the list passed to the constructor, which addAll refills in place.
 */
public class AdminListAdapter extends RecyclerView.Adapter<AdminListAdapter.ViewHolder> {

    public interface AdminListListener {
        void onClick(AdminList admins);
    }

    /**
     * Shared with the constructor's caller; changes the caller makes directly appear on screen
     * only after a notify call.
     */
    private final List<AdminList> list;
    private final Context ctx;
    private AdminListListener listener;

    public AdminListAdapter(List<AdminList> list, Context ctx) {
        this.list = list;
        this.ctx = ctx;
    }

    /**
     * Only one listener is kept: a later call replaces it, and while none is set taps do nothing.
     */
    public void addListener(AdminListListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces all rows. items is copied first because it may be the very list this adapter holds.
     */
    public void addAll(List<AdminList> items) {
        List<AdminList> copy = new ArrayList<>(items);
        list.clear();
        list.addAll(copy);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_admin, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AdminList admin = list.get(position);
        holder.txtName.setText(admin.getName());
        // A new click listener is set on each bind and captures this row's item, so a recycled
        // view never reports the item it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(admin);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtName;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
        }
    }
}
