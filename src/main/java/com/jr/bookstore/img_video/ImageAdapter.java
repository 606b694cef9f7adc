/*
 * Feeds a RecyclerView with Image items, each shown as a Glide-loaded picture and a name. The list
 * can be replaced with setData or extended with appendable pages through addData. The layout
 * orientation read when the adapter is attached picks between a horizontal and a vertical item
 * layout. Taps go through the holder to the OnImageClickListener given at construction.
 */
package com.jr.bookstore.img_video;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jr.bookstore.R;
import com.jr.bookstore.model.Image;

import java.util.ArrayList;

/*
适配器：图片
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.MyHolder> {
    /**
     * Never null, because both constructors and setData replace null with an empty list. It holds
     * the caller's list itself, not a copy.
     */
    private ArrayList<Image> data;
    /**
     * Starts at 0, which equals OrientationHelper.HORIZONTAL. onAttachedToRecyclerView overwrites
     * it, and attaching happens before any holder is created.
     */
    private int orientation;
    private OnImageClickListener onImageClickListener;

    ImageAdapter(OnImageClickListener onImageClickListener) {
        this.onImageClickListener = onImageClickListener;
        this.data = new ArrayList<>();
    }

    public ImageAdapter(ArrayList<Image> data, OnImageClickListener onImageClickListener) {
        this.data = data == null ? new ArrayList<>() : data;
        this.onImageClickListener = onImageClickListener;
    }

    /**
     * Replaces the whole list and redraws every row. Use it for a first page or a new search.
     */
    public void setData(ArrayList<Image> data) {
        this.data = data == null ? new ArrayList<>() : data;
        notifyDataSetChanged();
    }

    /**
     * Appends and notifies only the new range. Example: 20 rows plus 10 new calls
     * notifyItemRangeInserted(20, 10). A null or empty page changes nothing and sends no
     * notification.
     */
    public void addData(ArrayList<Image> data) {
        if (data != null && !data.isEmpty()) {
            int start = this.data.size();
            this.data.addAll(data);
            notifyItemRangeInserted(start, data.size());
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only these three layout manager types set the orientation. Any other manager leaves the
        // previous value, starting at 0.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            orientation = ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation();
        } else if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            orientation = ((GridLayoutManager) recyclerView.getLayoutManager()).getOrientation();
        } else if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            orientation = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).getOrientation();
        }
    }

    @Override
    @NonNull
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A horizontal list inflates adapter_image_h, and any other orientation inflates
        // adapter_image.
        return new MyHolder(LayoutInflater.from(parent.getContext())
                .inflate(orientation == OrientationHelper.HORIZONTAL ?
                        R.layout.adapter_image_h : R.layout.adapter_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        Image image = data.get(position);
        Glide.with(holder.imageView)
                .setDefaultRequestOptions(new RequestOptions()
                        .error(R.drawable.img_fail)
                        .placeholder(R.drawable.img_default))
                .load(image.getOnlineUrl())
                .into(holder.imageView);
        holder.titleTv.setText(image.getName());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Caches the image and title views. It installs one click listener per holder rather than one
     * per bind.
     */
    class MyHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView titleTv;

        MyHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            titleTv = itemView.findViewById(R.id.tv_title);
            itemView.setOnClickListener(v -> {
                if (onImageClickListener != null) {
                    // The position is read at click time, so the item reflects the current list.
                    // NO_POSITION, returned for example while an item is being removed, is skipped
                    // to avoid an out-of-range get.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        onImageClickListener.onImageClick(data.get(position));
                    }
                }
            });
        }
    }

    public interface OnImageClickListener {
        void onImageClick(Image image);
    }
}
