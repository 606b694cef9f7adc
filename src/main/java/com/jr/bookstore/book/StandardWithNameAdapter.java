/*
 * Adapter that shows Standard items as a cover image plus a name and reports taps through
 * OnStandardClickListener. When attached to a RecyclerView it records the orientation of that
 * view's layout manager, and onCreateViewHolder uses it to choose a horizontal or a vertical item
 * layout. Binding loads the cover with Glide, using placeholder and error images, and sets the
 * name; a tap passes the Standard at the tapped position to the listener.
 */
package com.jr.bookstore.book;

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
import com.jr.bookstore.model.Standard;

import java.util.ArrayList;

class StandardWithNameAdapter extends RecyclerView.Adapter<StandardWithNameAdapter.MyHolder> {
    private ArrayList<Standard> data;
    private OnStandardClickListener onStandardClickListener;
    /**
     * Defaults to 0, the value of LinearLayoutManager.HORIZONTAL, so if the layout manager matches
     * none of the three checked types, the horizontal item layout is used.
     */
    private int orientation;

    StandardWithNameAdapter(ArrayList<Standard> data, OnStandardClickListener onStandardClickListener) {
        // A null list becomes an empty one; a non-null list is kept by reference.
        this.data = data == null ? new ArrayList<>() : data;
        this.onStandardClickListener = onStandardClickListener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Runs when the adapter is set, before any holder is created, so the layout manager must
        // already be on the RecyclerView; one set afterwards leaves the default orientation in
        // place.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            // Read once on attach: a later change to the manager's orientation does not change
            // which layout new holders get.
            orientation = ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation();
        } else if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            orientation = ((GridLayoutManager) recyclerView.getLayoutManager()).getOrientation();
        } else if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            orientation = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).getOrientation();
        }
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // HORIZONTAL picks adapter_book_with_name_h, any other orientation picks
        // adapter_book_with_name.
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(orientation == LinearLayoutManager.HORIZONTAL ? R.layout.adapter_book_with_name_h : R.layout.adapter_book_with_name, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        Standard standard = data.get(position);
        Glide.with(holder.coverIv.getContext()).setDefaultRequestOptions(new RequestOptions().error(R.drawable.img_fail).placeholder(R.drawable.img_default)).load(standard.getImgUrl()).into(holder.coverIv);
        holder.nameTv.setText(standard.getStandardName());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView coverIv;
        final TextView nameTv;

        MyHolder(@NonNull View itemView) {
            super(itemView);
            coverIv = itemView.findViewById(R.id.iv_cover);
            nameTv = itemView.findViewById(R.id.tv_book_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onStandardClickListener != null) {
                // NO_POSITION occurs while the item is being removed or a layout is pending; such
                // clicks are dropped rather than indexing data with -1.
                int position = getLayoutPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onStandardClickListener.onStandardClick(data.get(position));
                }
            }
        }
    }

    interface OnStandardClickListener {
        void onStandardClick(Standard standard);
    }
}
