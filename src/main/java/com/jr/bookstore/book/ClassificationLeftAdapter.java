/*
 * Lists top-level categories as single text rows and keeps one row marked selected. The selection
 * is the index selectedPosition, and visibleItems tracks the views attached to the window so a
 * click can clear the old highlight. A view that attaches later takes its state from
 * selectedPosition. A click first reports the Classification to the listener and then moves the
 * highlight. updateChildren stores a child list on the matching category without rebinding any
 * row.
 */
package com.jr.bookstore.book;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jr.bookstore.R;
import com.jr.bookstore.model.Classification;

import java.util.ArrayList;

class ClassificationLeftAdapter extends RecyclerView.Adapter<ClassificationLeftAdapter.MyHolder>
{
    interface OnClassificationClickListener
    {
        void onClassificationClick(Classification classification);
    }

    private ArrayList<Classification> data;
    private OnClassificationClickListener onClassificationClickListener;
    /**
     * Item views currently attached to the window. Only these are cleared on a click; a detached
     * view takes its selected state from selectedPosition when it attaches again.
     */
    private ArrayList<View> visibleItems;
    /**
     * Index of the selected row. As an int field it starts at 0, so the first row shows as
     * selected before any click.
     */
    private int selectedPosition;

    ClassificationLeftAdapter(ArrayList<Classification> data, OnClassificationClickListener onClassificationClickListener)
    {
        this.data = data == null ? new ArrayList<>() : data;
        this.onClassificationClickListener = onClassificationClickListener;

        visibleItems = new ArrayList<>();
    }

    /**
     * Sets children on every category whose id equals id; TextUtils.equals also treats two nulls
     * as equal. No notify call follows, since rows show only the name.
     */
    void updateChildren(String id, ArrayList<Classification> children)
    {
        for (Classification classification : data)
        {
            if (TextUtils.equals(classification.getId(), id))
                classification.setChildren(children);
        }
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_classification_left, parent, false));
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position)
    {
        ((TextView) holder.itemView).setText(data.get(position).getName());
    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }

    @Override
    public void onViewAttachedToWindow(MyHolder holder)
    {
        super.onViewAttachedToWindow(holder);

        // The row at selectedPosition (the first row until a click) is the selected one.
        holder.itemView.setSelected(holder.getAdapterPosition() == selectedPosition);
        // Paired with the removal in onViewDetachedFromWindow, so the list holds only views
        // currently on screen.
        visibleItems.add(holder.itemView);
    }

    @Override
    public void onViewDetachedFromWindow(MyHolder holder)
    {
        super.onViewDetachedFromWindow(holder);
        visibleItems.remove(holder.itemView);
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public MyHolder(View itemView)
        {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if (onClassificationClickListener != null)
            {
                int position = this.getLayoutPosition();
                if (position != RecyclerView.NO_POSITION)
                {
                    onClassificationClickListener.onClassificationClick(data.get(position));

                    // All visible rows are cleared before the tapped one is set, so only one
                    // highlight remains. The listener runs before the state changes, and with no
                    // listener set the highlight does not move at all.
                    for (View v : visibleItems) v.setSelected(false);
                    view.setSelected(true);
                    selectedPosition = position;
                }
            }
        }
    }
}
