/*
 * Binds a list of specialists to item views that show a Glide-loaded avatar and the name. It
 * chooses between a horizontal and a default item layout by the scroll orientation of the
 * RecyclerView's layout manager, which is captured in onAttachedToRecyclerView and so must be
 * known before onCreateViewHolder inflates anything. setData swaps the whole list and redraws,
 * while addData appends and notifies only the new range. Taps go from the holder to the listener
 * with the item at the holder's layout position.
 */
package com.jr.bookstore.specialist;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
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
import com.jr.bookstore.model.Specialist;

import java.util.ArrayList;

/**
 * 专家列表适配器
 */
public class SpecialistAdapter extends RecyclerView.Adapter<SpecialistAdapter.MyHolder> {

    /**
     * Never null: every constructor and setData substitute an empty list for null; a non-null list
     * passed in is kept by reference, so addData appends to the caller's own list.
     */
    private ArrayList<Specialist> data;
    private OnSpecialistClickListener onSpecialistClickListener;

    /**
     * 滚动方向
     */
    private int orientation;

    SpecialistAdapter(OnSpecialistClickListener listener) {
        data = new ArrayList<>();
        onSpecialistClickListener = listener;
    }

    public SpecialistAdapter(ArrayList<Specialist> data, OnSpecialistClickListener listener) {
        this.data = data == null ? new ArrayList<Specialist>() : data;
        onSpecialistClickListener = listener;
    }

    public void setData(ArrayList<Specialist> data) {
        this.data = data == null ? new ArrayList<Specialist>() : data;
        notifyDataSetChanged();
    }

    /**
     * Null or empty input is ignored; otherwise, for example, 10 existing items plus 5 new ones
     * give notifyItemRangeInserted(10, 5).
     */
    public void addData(ArrayList<Specialist> data) {
        if (data != null && !data.isEmpty()) {
            int start = this.data.size();
            this.data.addAll(data);
            notifyItemRangeInserted(start, data.size());
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Reads the orientation from whichever supported layout manager the RecyclerView has; with
        // any other manager the field keeps its earlier value.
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
        // orientation starts at 0, which equals LinearLayoutManager.HORIZONTAL, so the horizontal
        // layout is also chosen when no orientation was read.
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(
                orientation == LinearLayoutManager.HORIZONTAL ? R.layout.adapter_specialist_horizontal : R.layout.adapter_specialist, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        Specialist specialist = data.get(position);

        // The default avatar shows while the photo loads and when its URL fails to load.
        Glide.with(holder.avatarIv.getContext()).setDefaultRequestOptions(
                new RequestOptions().error(R.drawable.avatar_default).placeholder(R.drawable.avatar_default))
                .load(specialist.getPhotoUrl()).into(holder.avatarIv);

        holder.nameTv.setText(specialist.getName());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView avatarIv;
        final TextView nameTv;

        public MyHolder(View itemView) {
            super(itemView);

            avatarIv = itemView.findViewById(R.id.iv_avatar);
            nameTv = itemView.findViewById(R.id.tv_specialist);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (onSpecialistClickListener != null) {
                int position = getLayoutPosition();
                // NO_POSITION means the holder is not currently laid out, so there is no item to
                // report.
                if (position != RecyclerView.NO_POSITION) {
                    onSpecialistClickListener.onSpecialistClick(data.get(position));
                }
            }
        }
    }

    public interface OnSpecialistClickListener {
        void onSpecialistClick(Specialist specialist);
    }
}
