/*
 * Shows the standards that belong to a special topic. Each row has a cover image loaded with
 * Glide, the standard's name, and its number, issuing department and page count, each after a
 * localized label. setData and addData replace or extend the backing list with the matching
 * RecyclerView notices. A row tap sends the Standard at that position to the listener given to the
 * constructor.
 */
package com.jr.bookstore.special_topic;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jr.bookstore.R;
import com.jr.bookstore.model.Standard;

import java.util.ArrayList;

/**
 * 专题的标准条目
 */
class SpecialTopicStandardAdapter extends RecyclerView.Adapter<SpecialTopicStandardAdapter.MyHolder> {
    /**
     * After setData this is the caller's own list, so addData also grows that list.
     */
    private ArrayList<Standard> data;
    private OnStandardClickListener onStandardClickListener;
    /**
     * The labels for number, department and page count, in that order; bind uses indices 0, 1 and
     * 2.
     */
    private String[] labelArray;

    SpecialTopicStandardAdapter(OnStandardClickListener onStandardClickListener) {
        data = new ArrayList<>();
        this.onStandardClickListener = onStandardClickListener;
    }

    /**
     * Null clears the current list in place instead of replacing it.
     */
    void setData(ArrayList<Standard> data) {
        if (data == null) this.data.clear();
        else this.data = data;
        notifyDataSetChanged();
    }

    void addData(ArrayList<Standard> data) {
        // Null or empty input is ignored, with no notice sent.
        if (data == null || data.isEmpty()) return;
        // The insert starts at the old size: 20 existing rows plus 10 new ones report rows 20 to
        // 29.
        int index = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(index, data.size());
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The label array is built on the first holder creation and reused for all later binds.
        if (labelArray == null) {
            labelArray = new String[]{parent.getResources().getString(R.string.label_standard_no),
                    parent.getResources().getString(R.string.label_standard_dept),
                    parent.getResources().getString(R.string.label_standard_page_num)};
        }
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_special_topic_standard, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        Standard standard = this.data.get(position);
        // A placeholder image shows while the cover loads and an error image replaces it if
        // loading fails. Loading into the view also replaces any request left from the holder's
        // previous item.
        Glide.with(holder.coverIv.getContext())
                .setDefaultRequestOptions(new RequestOptions()
                        .error(R.drawable.img_fail)
                        .placeholder(R.drawable.img_default))
                .load(standard.getImgUrl())
                .into(holder.coverIv);
        holder.nameTv.setText(standard.getStandardName());
        String text = labelArray[0] + standard.getStandardNo();
        holder.noTv.setText(text);
        text = labelArray[1] + standard.getIssuanceDep();
        holder.deptTv.setText(text);
        // The page count is joined to its label by string concatenation, so no number formatting
        // is applied.
        text = labelArray[2] + standard.getPageCount();
        holder.pageNumTv.setText(text);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView coverIv;
        final TextView nameTv, noTv, deptTv, pageNumTv;

        MyHolder(View itemView) {
            super(itemView);
            coverIv = itemView.findViewById(R.id.iv_cover);
            nameTv = itemView.findViewById(R.id.tv_name);
            noTv = itemView.findViewById(R.id.tv_no);
            deptTv = itemView.findViewById(R.id.tv_dept);
            pageNumTv = itemView.findViewById(R.id.tv_page_num);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onStandardClickListener == null) return;
            // Taps that arrive while the holder has no layout position are dropped.
            int position = getLayoutPosition();
            if (position == RecyclerView.NO_POSITION) return;
            onStandardClickListener.onStandardClick(data.get(position));
        }
    }

    interface OnStandardClickListener {
        void onStandardClick(Standard standard);
    }
}
