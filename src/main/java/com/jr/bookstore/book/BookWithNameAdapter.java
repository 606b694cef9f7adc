/*
 * Adapter that shows books as a cover image with a name and forwards item taps to a listener. The
 * item layout is chosen from the orientation read off the RecyclerView's layout manager when the
 * adapter is attached, which happens before any holders are created. Each holder looks up its book
 * from the current layout position at click time.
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
import com.jr.bookstore.model.Book;

import java.util.ArrayList;

public class BookWithNameAdapter extends RecyclerView.Adapter<BookWithNameAdapter.MyHolder> {
    private ArrayList<Book> data;
    /**
     * Defaults to 0, the value of LinearLayoutManager.HORIZONTAL. If the layout manager is none of
     * the checked types, the horizontal item layout is therefore used.
     */
    private int orientation;
    private OnBookClickListener onBookClickListener;

    public BookWithNameAdapter(ArrayList<Book> list, OnBookClickListener onBookClickListener) {
        // A null list becomes an empty list so getItemCount returns 0. A non-null list is held by
        // reference, not copied.
        this.data = list == null ? new ArrayList<Book>() : list;
        this.onBookClickListener = onBookClickListener;
    }

    /**
     * Orientation is read only when the adapter is attached, so a layout manager set or swapped
     * afterwards does not change the item layout.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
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
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(orientation == LinearLayoutManager.HORIZONTAL ? R.layout.adapter_book_with_name_h : R.layout.adapter_book_with_name, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        Book book = data.get(position);
        // Glide shows img_default while the cover loads and img_fail if loading fails.
        Glide.with(holder.coverIv.getContext())
                .setDefaultRequestOptions(new RequestOptions().error(R.drawable.img_fail).placeholder(R.drawable.img_default))
                .load(book.getBookImg())
                .into(holder.coverIv);
        holder.nameTv.setText(book.getBookName());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView coverIv;
        final TextView nameTv;

        MyHolder(View itemView) {
            super(itemView);
            coverIv = itemView.findViewById(R.id.iv_cover);
            nameTv = itemView.findViewById(R.id.tv_book_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onBookClickListener != null) {
                // Position is read at click time. A holder with NO_POSITION (-1) is skipped rather
                // than used to index data.
                int pos = getLayoutPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    onBookClickListener.onBookClick(data.get(pos));
                }
            }
        }
    }

    public interface OnBookClickListener {
        void onBookClick(Book book);
    }
}
