/*
 * Adapter binding Article objects into item_artikel rows: title and body as text, and an image
 * loaded with Picasso only when the article has a non-empty image URL. The list passed in is the
 * one shown, and addAll refills it in place and redraws every row.
 */
package com.dortaro.tritech.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaro.tritech.R;
import com.dortaro.tritech.model.Article;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Article rows: title, body, and the image when the article has one.
 */
public class ListArtikelAdapter extends RecyclerView.Adapter<ListArtikelAdapter.ViewHolder> {

    /**
     * Shared with the caller; addAll changes this same object.
     */
    private final List<Article> list;
    private final Context ctx;

    public ListArtikelAdapter(List<Article> list, Context ctx) {
        this.list = list;
        this.ctx = ctx;
    }

    /**
     * Replaces all rows. items is copied first because it may be the very list this adapter holds.
     */
    public void addAll(List<Article> items) {
        List<Article> copy = new ArrayList<>(items);
        list.clear();
        list.addAll(copy);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_artikel, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Article article = list.get(position);
        holder.txtTitle.setText(article.getTitle());
        holder.txtBody.setText(article.getBody());
        // A recycled row may still have a load pending from its previous article.
        Picasso.with(ctx).cancelRequest(holder.imgArtikel);
        // Cleared so a row reused from an article with an image shows nothing stale, either before
        // the new load finishes or when this article has no image.
        holder.imgArtikel.setImageDrawable(null);
        // A null or empty URL hides the view with GONE, so it takes no space instead of leaving a
        // blank area.
        if (!TextUtils.isEmpty(article.getImage())) {
            holder.imgArtikel.setVisibility(View.VISIBLE);
            Picasso.with(ctx).load(article.getImage()).into(holder.imgArtikel);
        } else {
            holder.imgArtikel.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imgArtikel;
        TextView txtTitle;
        TextView txtBody;

        ViewHolder(View itemView) {
            super(itemView);
            imgArtikel = (ImageView) itemView.findViewById(R.id.imgArtikel);
            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            txtBody = (TextView) itemView.findViewById(R.id.txtBody);
        }
    }
}
