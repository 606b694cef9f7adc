/*
 * Lists a specialist's related items by name and hands the tapped Specialist.Related object to a
 * listener supplied at construction. The list is held by reference, and each item view is itself
 * the TextView that shows getRelateName.
 */
package com.jr.bookstore.specialist;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jr.bookstore.R;
import com.jr.bookstore.model.Specialist;

import java.util.ArrayList;

/**
 * 专家的相关图书，点击后交给监听器
 */
public class SpecialistRelatedAdapter extends RecyclerView.Adapter<SpecialistRelatedAdapter.MyHolder> {
    private ArrayList<Specialist.Related> data;
    private OnItemClickListener onItemClickListener;

    public SpecialistRelatedAdapter(ArrayList<Specialist.Related> data, OnItemClickListener onItemClickListener) {
        // A null list becomes an empty one, so size and get calls need no null checks.
        this.data = data == null ? new ArrayList<>() : data;
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Binding casts itemView to TextView, so the root of adapter_specialist_related must be a
        // TextView.
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_specialist_related, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        ((TextView) holder.itemView).setText(data.get(position).getRelateName());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Receives the whole Related object rather than just its name, so callers can use any of its
     * fields.
     */
    public interface OnItemClickListener {
        void onItemClick(Specialist.Related related);
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        MyHolder(View itemView) {
            super(itemView);
            // One listener per holder, reused when the holder is recycled; the position is
            // resolved at click time, not bind time.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks are dropped while the position is NO_POSITION during a layout change, and
            // when no listener was given.
            int position = getLayoutPosition();
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(data.get(position));
            }
        }
    }
}
