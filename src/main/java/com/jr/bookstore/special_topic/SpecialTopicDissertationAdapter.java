/*
 * Holds the dissertations shown by the activity's dissertation tab and reports row taps to a
 * listener. Rows reuse the chapter row layout, showing the title, an optional synopsis line, and
 * the source book and author with labels from string resources. setData swaps in a new list, while
 * addData appends one page and notifies only the new range.
 */
package com.jr.bookstore.special_topic;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jr.bookstore.R;
import com.jr.bookstore.model.Dissertation;

import java.util.ArrayList;

/**
 * 长文的适配器
 */
class SpecialTopicDissertationAdapter extends RecyclerView.Adapter<SpecialTopicDissertationAdapter.MyHolder> {
    private ArrayList<Dissertation> data = new ArrayList<>();
    private OnDissertationClickListener onDissertationClickListener;

    SpecialTopicDissertationAdapter(OnDissertationClickListener onDissertationClickListener) {
        this.onDissertationClickListener = onDissertationClickListener;
    }

    /**
     * A null argument empties the current list; otherwise the argument is adopted as the backing
     * list itself, so later appends go into that same object.
     */
    void setData(ArrayList<Dissertation> list) {
        if (list == null) {
            data.clear();
        } else {
            data = list;
        }
        notifyDataSetChanged();
    }

    void addData(ArrayList<Dissertation> list) {
        // Nothing happens for a null or empty page; otherwise, with 20 rows present, a page of 10
        // is announced as inserted at positions 20 to 29.
        if (list != null && !list.isEmpty()) {
            int startIndex = data.size();
            data.addAll(list);
            notifyItemRangeInserted(startIndex, list.size());
        }
    }

    private String labelSource, labelAuthor;

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The labels are looked up once, when the first holder is created, and prefixed to the
        // source and author text on every bind.
        if (labelSource == null) {
            labelSource = parent.getResources().getString(R.string.label_source);
            labelAuthor = parent.getResources().getString(R.string.label_author);
        }
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout
                .adapter_special_topic_chapter_dissertation_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        Dissertation dissertation = data.get(position);
        holder.nameTv.setText(dissertation.getTitle());
        // A null or empty synopsis hides the blurb row; otherwise it is filled and made visible
        // again, since a recycled holder may have been hidden for an earlier row.
        if (TextUtils.isEmpty(dissertation.getSynopsis())) {
            holder.blurbTv.setVisibility(View.GONE);
        } else {
            holder.blurbTv.setText(dissertation.getSynopsis());
            holder.blurbTv.setVisibility(View.VISIBLE);
        }
        String text = labelSource + dissertation.getBookName();
        holder.sourceTv.setText(text);
        text = labelAuthor + dissertation.getAuthor();
        holder.authorTv.setText(text);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView nameTv, blurbTv, sourceTv, authorTv;

        MyHolder(View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.tv_name);
            blurbTv = itemView.findViewById(R.id.tv_blurb);
            sourceTv = itemView.findViewById(R.id.tv_source);
            authorTv = itemView.findViewById(R.id.tv_author);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (onDissertationClickListener != null) {
                // The position is checked because it can be NO_POSITION while a layout change is
                // pending, and indexing the list with it would fail.
                int idx = getLayoutPosition();
                if (idx != RecyclerView.NO_POSITION) {
                    onDissertationClickListener.onDissertationClick(data.get(idx));
                }
            }
        }
    }

    interface OnDissertationClickListener {
        void onDissertationClick(Dissertation dissertation);
    }
}
