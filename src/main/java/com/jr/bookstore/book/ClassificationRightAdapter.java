/*
 * Shows each second-level category as a header with a nested three-column grid of its children.
 * Each row passes its children to its own ClassificationLeafAdapter. setData replaces the list and
 * rebinds all rows. Binding and the show-more/hide-more buttons follow one rule: more than nine
 * children are cut to nine unless the model's expanded flag is set. That flag is written back on
 * each toggle, so recycled rows rebind to the same state. Header taps go to the same
 * OnLeafClickListener as grid taps.
 */
package com.jr.bookstore.book;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jr.bookstore.R;
import com.jr.bookstore.custom.DividerItemDecoration;
import com.jr.bookstore.model.Classification;

import java.util.ArrayList;

/**
 * @Description: 书籍分类右侧适配器。
 */

class ClassificationRightAdapter extends RecyclerView.Adapter<ClassificationRightAdapter.MyHolder>
{
    /**
     * Starts empty so getItemCount is 0 before setData is called.
     */
    private ArrayList<Classification> data = new ArrayList<>();
    private ClassificationLeafAdapter.OnLeafClickListener onLeafClickListener;

    ClassificationRightAdapter(ClassificationLeafAdapter.OnLeafClickListener onLeafClickListener)
    {
        this.onLeafClickListener = onLeafClickListener;
    }

    void setData(ArrayList<Classification> data)
    {
        // Replaces the whole list, with null becoming empty. notifyDataSetChanged then rebinds
        // every row.
        this.data = data == null ? new ArrayList<>() : data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_classification_right, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder viewHolder, int position)
    {
        Classification classification = data.get(position);
        viewHolder.middleTv.setText(classification.getName());

        ArrayList<Classification> children = classification.getChildren();
        // A category with more than 9 children shows only the first 9 plus a show-more button,
        // unless it is marked expanded. For example, with 12 children and expanded false, 9 show;
        // with expanded true, 12 show and hide-more appears. children must not be null.
        if (children.size() > 9 && !classification.isExpanded())
        {
            viewHolder.showMoreBtn.setVisibility(View.VISIBLE);
            viewHolder.hideMoreBtn.setVisibility(View.GONE);
            // subList is a view backed by children, not a copy.
            viewHolder.adapter.setData(children.subList(0, 9));
        } else
        {
            viewHolder.showMoreBtn.setVisibility(View.GONE);
            viewHolder.hideMoreBtn.setVisibility(children.size() > 9 ? View.VISIBLE : View.GONE);
            viewHolder.adapter.setData(children);
        }
    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        final TextView middleTv;
        final View showMoreBtn, hideMoreBtn;
        /**
         * Each holder creates its grid adapter once and reuses it. Binding only swaps the
         * adapter's data.
         */
        final ClassificationLeafAdapter adapter;

        public MyHolder(View itemView)
        {
            super(itemView);

            middleTv = itemView.findViewById(R.id.tv_middle);
            showMoreBtn = itemView.findViewById(R.id.btn_show_more);
            hideMoreBtn = itemView.findViewById(R.id.btn_hide_more);

            middleTv.setOnClickListener(this);
            showMoreBtn.setOnClickListener(this);
            hideMoreBtn.setOnClickListener(this);

            RecyclerView recyclerView = itemView.findViewById(R.id.rv_leaves);
            // Three columns, with a 1dp grey divider on all sides of each cell.
            recyclerView.setLayoutManager(new GridLayoutManager(itemView.getContext(), 3));
            recyclerView.addItemDecoration(new DividerItemDecoration.Builder().setWidthHeight(itemView.getResources().getDimension(R.dimen.dp1)).setColor(ContextCompat.getColor(itemView.getContext(), R.color.grey_bg)).setPosition(DividerItemDecoration.ALL).build());
            adapter = new ClassificationLeafAdapter(onLeafClickListener);
            recyclerView.setAdapter(adapter);
        }

        @Override
        public void onClick(View view)
        {
            // All three clickable views go through this check, so with no listener set the
            // show-more and hide-more buttons do nothing either.
            if (onLeafClickListener != null)
            {
                int pos = this.getLayoutPosition();
                if (pos != RecyclerView.NO_POSITION)
                {
                    if (view.getId() == R.id.btn_show_more)
                    {
                        adapter.setData(data.get(pos).getChildren());
                        // The expanded state is kept on the model, so onBindViewHolder keeps the expanded
                        // state after the row is recycled.
                        data.get(pos).setExpanded(true);
                        showMoreBtn.setVisibility(View.GONE);
                        hideMoreBtn.setVisibility(View.VISIBLE);
                    } else if (view.getId() == R.id.btn_hide_more)
                    {
                        // Hide-more is only shown when there are more than nine children, so
                        // subList(0, 9) is in range here.
                        adapter.setData(data.get(pos).getChildren().subList(0, 9));
                        data.get(pos).setExpanded(false);
                        showMoreBtn.setVisibility(View.VISIBLE);
                        hideMoreBtn.setVisibility(View.GONE);
                    } else onLeafClickListener.onLeafClick(data.get(pos));
                }
            }
        }
    }
}
