/*
 * Feeds a RecyclerView with Video items, each shown as a thumbnail and a name. setData replaces
 * the list and addData appends a page. An int chosen at construction selects one of two item
 * layouts. Taps are forwarded from the holder to the OnVideoClickListener with the Video at the
 * tapped position.
 */
package com.jr.bookstore.img_video;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jr.bookstore.R;
import com.jr.bookstore.model.Video;

import java.util.ArrayList;

/*
适配器：视频
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.MyHolder> {
    /**
     * Never null: the constructors and setData substitute an empty list for null. The caller's
     * list is kept as is, not copied.
     */
    private ArrayList<Video> data;
    /**
     * 0 selects adapter_video and any other value selects adapter_video_1. The package-private
     * constructor leaves it at 0.
     */
    private int layoutResType;
    private OnVideoClickListener onVideoClickListener;

    VideoAdapter(OnVideoClickListener onVideoClickListener) {
        this.onVideoClickListener = onVideoClickListener;
        this.data = new ArrayList<>();
    }

    public VideoAdapter(int layoutResType, ArrayList<Video> data,
                        OnVideoClickListener onVideoClickListener) {
        this.layoutResType = layoutResType;
        this.data = data == null ? new ArrayList<>() : data;
        this.onVideoClickListener = onVideoClickListener;
    }

    /**
     * Replaces all rows and triggers a full redraw.
     */
    public void setData(ArrayList<Video> data) {
        this.data = data == null ? new ArrayList<>() : data;
        notifyDataSetChanged();
    }

    /**
     * Appends and notifies only the inserted range, for example 10 new items after 30 gives
     * notifyItemRangeInserted(30, 10). A null or empty page is ignored.
     */
    public void addData(ArrayList<Video> data) {
        if (data != null && !data.isEmpty()) {
            int start = this.data.size();
            this.data.addAll(data);
            notifyItemRangeInserted(start, data.size());
        }
    }

    @Override
    @NonNull
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyHolder(LayoutInflater.from(parent.getContext())
                .inflate(layoutResType == 0 ? R.layout.adapter_video :
                        R.layout.adapter_video_1, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        Video video = data.get(position);
        // Uses the video picture when it is non-empty, otherwise the online URL, the same fallback
        // as BuyVideoActivity.
        Glide.with(holder.imageView)
                .setDefaultRequestOptions(new RequestOptions()
                        .error(R.drawable.img_fail)
                        .placeholder(R.drawable.img_default))
                .load(TextUtils.isEmpty(video.getVideoPic()) ? video.getOnlineUrl() : video.getVideoPic())
                .into(holder.imageView);
        holder.titleTv.setText(video.getName());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Holds the thumbnail and title views. The click listener is set once per holder and reads the
     * position at click time.
     */
    class MyHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView titleTv;

        MyHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            titleTv = itemView.findViewById(R.id.tv_title);
            itemView.setOnClickListener(v -> {
                if (onVideoClickListener != null) {
                    int position = getAdapterPosition();
                    // NO_POSITION, returned for example while the item is being removed, is
                    // skipped so data.get never receives -1.
                    if (position != RecyclerView.NO_POSITION) {
                        onVideoClickListener.onVideoClick(data.get(position));
                    }
                }
            });
        }
    }

    public interface OnVideoClickListener {
        void onVideoClick(Video video);
    }
}
