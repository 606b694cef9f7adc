/*
 * Shows the chapter entries of a special topic as a list: each row gets the entry's Chinese name,
 * an optional blurb, and its origin and author after localized labels. setData replaces or clears
 * the backing list and addData appends to it, each sending the matching RecyclerView change
 * notice. Row taps look up the item at the tapped position and pass it to the listener given to
 * the constructor.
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
import com.jr.bookstore.model.SpecialTopicItem;

import java.util.ArrayList;

/**
 * 专题的章节条目
 */
class SpecialTopicItemAdapter extends RecyclerView.Adapter<SpecialTopicItemAdapter.MyHolder> {
    /**
     * Holds the caller's list by reference after setData, so later addData calls also grow the
     * list the caller passed in.
     */
    private ArrayList<SpecialTopicItem> data;
    private OnSpecialTopicItemClickListener onSpecialTopicItemClickListener;
    /**
     * Label prefixes are read from resources once, on the first onCreateViewHolder, and reused for
     * every bind after that.
     */
    private String labelSource;
    private String labelAuthor;

    SpecialTopicItemAdapter(OnSpecialTopicItemClickListener onSpecialTopicItemClickListener) {
        data = new ArrayList<>();
        this.onSpecialTopicItemClickListener = onSpecialTopicItemClickListener;
    }

    /**
     * A null argument clears the current list in place rather than swapping in a new one; if that
     * list came from an earlier setData, the caller's list is emptied too.
     */
    void setData(ArrayList<SpecialTopicItem> data) {
        if (data == null) this.data.clear();
        else this.data = data;
        notifyDataSetChanged();
    }

    void addData(ArrayList<SpecialTopicItem> data) {
        // Null or empty input changes nothing and sends no notice.
        if (data == null || data.isEmpty()) return;
        // The old size is where the new rows start: with 10 rows and 5 added, rows 10 to 14 are
        // reported as inserted.
        int index = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(index, data.size());
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both labels are set together, so checking one of them is enough.
        if (labelSource == null) {
            labelSource = parent.getResources().getString(R.string.label_source);
            labelAuthor = parent.getResources().getString(R.string.label_author);
        }
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_special_topic_chapter_dissertation_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        SpecialTopicItem item = this.data.get(position);
        holder.nameTv.setText(item.getChinese());
        // Visibility is set in both branches because a recycled holder may still be hidden from an
        // earlier item that had no blurb.
        if (TextUtils.isEmpty(item.getContent())) holder.blurbTv.setVisibility(View.GONE);
        else {
            holder.blurbTv.setText(item.getContent());
            holder.blurbTv.setVisibility(View.VISIBLE);
        }
        String text = labelSource + item.getOrigin();
        holder.sourceTv.setText(text);
        text = labelAuthor + item.getAuthor();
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
        public void onClick(View v) {
            if (onSpecialTopicItemClickListener == null) return;
            // The layout position can be NO_POSITION while the adapter is being updated; the tap
            // is ignored in that case.
            int position = getLayoutPosition();
            if (position == RecyclerView.NO_POSITION) return;
            onSpecialTopicItemClickListener.onSpecialTopicItemClick(data.get(position));
        }
    }

    interface OnSpecialTopicItemClickListener {
        void onSpecialTopicItemClick(SpecialTopicItem specialTopicItem);
    }
}
