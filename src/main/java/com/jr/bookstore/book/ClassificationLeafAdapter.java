/*
 * Shows a flat list of leaf classifications as text rows and reports a tapped row's Classification
 * to the listener given at construction. setData swaps in a fresh copy and redraws every row. The
 * holder's click handler reads that same list by layout position, so the reported item is the one
 * currently shown there.
 */
package com.jr.bookstore.book;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jr.bookstore.R;
import com.jr.bookstore.model.Classification;

import java.util.ArrayList;
import java.util.List;

/**
 * 书籍分类右侧的叶子分类（每行三个），点击后交给监听器
 */
class ClassificationLeafAdapter extends RecyclerView.Adapter<ClassificationLeafAdapter.MyHolder>
{
    interface OnLeafClickListener
    {
        void onLeafClick(Classification data);
    }

    private ArrayList<Classification> data = new ArrayList<>();
    private OnLeafClickListener onLeafClickListener;

    ClassificationLeafAdapter(OnLeafClickListener onLeafClickListener)
    {
        this.onLeafClickListener = onLeafClickListener;
    }

    /**
     * 复制一份，传入的可能是 subList
     */
    void setData(List<Classification> data)
    {
        // A null input clears the list. Copying means later changes to the caller's list, or to
        // the list a subList is backed by, never reach the adapter without another setData.
        this.data = data == null ? new ArrayList<>() : new ArrayList<>(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // The layout's root must be a TextView, because binding casts itemView directly.
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_classification_leaf, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position)
    {
        ((TextView) holder.itemView).setText(data.get(position).getName());
    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        MyHolder(View itemView)
        {
            super(itemView);
            // One listener is set per holder, only at creation; the item is looked up at click
            // time, so rebinding needs no new listener.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            int position = getLayoutPosition();
            // NO_POSITION is skipped, so a click between a data change and the next layout never
            // reads index -1.
            if (onLeafClickListener != null && position != RecyclerView.NO_POSITION)
            {
                onLeafClickListener.onLeafClick(data.get(position));
            }
        }
    }
}
