/*
 * Shows special topic names as tappable tiles, each colored with one of six backgrounds chosen by
 * position. The list can be set in the constructor, replaced with setData, or extended with
 * addData for a whole list or a single topic, and each change sends the matching notice. A tap
 * passes the topic at that position to OnTopicClickListener.
 */
package com.jr.bookstore.special_topic;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jr.bookstore.R;
import com.jr.bookstore.model.SpecialTopic;

import java.util.ArrayList;

// 专题名称的Adapter
public class TopicNameAdapter extends RecyclerView.Adapter<TopicNameAdapter.MyHolder> {
    private ArrayList<SpecialTopic> data;
    private OnTopicClickListener onItemClickListener;
    /**
     * The topic backgrounds are cycled by position.
     */
    private final int[] BG_RES_IDS = {R.drawable.bg_topic_0, R.drawable.bg_topic_1, R.drawable.bg_topic_2,
            R.drawable.bg_topic_3, R.drawable.bg_topic_4, R.drawable.bg_topic_5};

    public TopicNameAdapter(OnTopicClickListener onItemClickListener) {
        data = new ArrayList<>();
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * A null list becomes an empty one, so getItemCount and addData always have a list to work on.
     */
    public TopicNameAdapter(ArrayList<SpecialTopic> data, OnTopicClickListener onItemClickListener) {
        this.data = data == null ? new ArrayList<>() : data;
        this.onItemClickListener = onItemClickListener;
    }

    public void setData(ArrayList<SpecialTopic> data) {
        // Unlike a clear, a null argument here swaps in a new empty list and leaves any list
        // passed in earlier untouched.
        this.data = data == null ? new ArrayList<>() : data;
        notifyDataSetChanged();
    }

    public void addData(ArrayList<SpecialTopic> data) {
        // Null or empty input sends no notice.
        if (data == null || data.isEmpty()) return;
        int index = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(index, data.size());
    }

    public void addData(SpecialTopic data) {
        if (data == null) return;
        this.data.add(data);
        // The new topic goes at the end, so its index is the new size minus one. For example, 9
        // topics become 10 and row 9 is reported.
        notifyItemInserted(this.data.size() - 1);
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_topic_name, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        // The inflated root view itself is the TextView, so the holder keeps no separate child
        // views.
        TextView tv = (TextView) holder.itemView;
        tv.setText(data.get(position).getName());
        // With six backgrounds, position 7 gives 7 % 6 = 1 and uses bg_topic_1; the colors repeat
        // every six tiles.
        tv.setBackgroundResource(BG_RES_IDS[position % BG_RES_IDS.length]);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * 专题的点击监听接口
     */
    public interface OnTopicClickListener {
        void onTopicClick(SpecialTopic specialTopic);
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        MyHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onItemClickListener == null) return;
            // The position is checked against NO_POSITION so that a tap during an adapter update
            // does not index the list.
            int position = getLayoutPosition();
            if (position == RecyclerView.NO_POSITION) return;
            onItemClickListener.onTopicClick(data.get(position));
        }
    }
}
