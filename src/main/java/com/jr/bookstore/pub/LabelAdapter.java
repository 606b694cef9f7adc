/*
 * Shows a list of text labels, each bound directly into the inflated item view, and reports a
 * tapped label's text to a listener given at construction. The caller's list is kept by reference,
 * so later changes to it appear after the usual notify calls.
 */
package com.jr.bookstore.pub;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jr.bookstore.R;

import java.util.ArrayList;

/**
 * 搜索记录标签，点击后把标签文字交给监听器
 */
public class LabelAdapter extends RecyclerView.Adapter<LabelAdapter.MyHolder> {
    private ArrayList<String> data;
    private OnItemClickListener onItemClickListener;

    public LabelAdapter(ArrayList<String> data, OnItemClickListener onItemClickListener) {
        // A null list becomes an empty one, so item counting and binding never need null checks.
        this.data = data == null ? new ArrayList<>() : data;
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_label, parent, false));
    }

    /**
     * Binding casts the whole item view to TextView, so the root of adapter_label must be a
     * TextView.
     */
    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        ((TextView) holder.itemView).setText(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface OnItemClickListener {
        void onItemClick(String label);
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        MyHolder(View itemView) {
            super(itemView);
            // Each holder sets its listener once and reuses it across recycling; the position is
            // looked up only when a click happens.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The layout position can be NO_POSITION while the list is being relaid out; such
            // clicks are dropped, as are all clicks when no listener was given.
            int position = getLayoutPosition();
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(data.get(position));
            }
        }
    }
}
