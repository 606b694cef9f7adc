/*
 * Shows each Book as a compact row with cover, name, formatted publish date and author, and
 * reports taps to an optional OnBookClickListener. The list given to the constructor is used as is
 * and the adapter never notifies anyone itself. A caller that changes that list must call the
 * notify methods. Clicks are resolved by the holder against the same list at its current layout
 * position.
 */
package com.jr.bookstore.book;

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
import com.jr.bookstore.model.Book;
import com.jr.bookstore.pub.Tools;

import java.util.ArrayList;

/**
 * Compact book row with cover, name, date and author, without highlighting or prices.
 */
class CompactBookAdapter extends RecyclerView.Adapter<CompactBookAdapter.MyHolder> {
  private ArrayList<Book> data;
  /**
   * This may be null, and clicks are then ignored.
   */
  private OnBookClickListener onBookClickListener;

  CompactBookAdapter(ArrayList<Book> data, OnBookClickListener onBookClickListener) {
    // A null list becomes an empty one so getItemCount needs no check; a non-null list is kept
    // itself, not copied.
    this.data = data == null ? new ArrayList<Book>() : data;
    this.onBookClickListener = onBookClickListener;
  }

  @NonNull
  @Override
  public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_book_1, parent, false));
  }

  @Override
  public void onBindViewHolder(@NonNull MyHolder holder, int position) {
    Book book = data.get(position);
    // The Glide request is tied to the image view's context, so it follows that context's
    // lifecycle. The placeholder shows while the cover loads, img_fail replaces it on error, and
    // dontAnimate makes the image appear without a transition. Loading into a recycled view
    // replaces the request that view had before.
    Glide.with(holder.coverIv.getContext())
        .setDefaultRequestOptions(new RequestOptions().error(R.drawable.img_fail).placeholder(R.drawable.img_default).dontAnimate())
        .load(book.getBookImg())
        .into(holder.coverIv);
    holder.nameTv.setText(book.getBookName());
    // The raw publish date goes through Tools.formatDate before display.
    holder.dateTv.setText(Tools.formatDate(book.getPublishDate()));
    holder.authorTv.setText(book.getAuthor());
  }

  @Override
  public int getItemCount() {
    return data.size();
  }

  interface OnBookClickListener {
    void onBookClick(Book data);
  }

  class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    final ImageView coverIv;
    final TextView nameTv;
    final TextView dateTv;
    final TextView authorTv;

    MyHolder(View itemView) {
      super(itemView);
      // Views are looked up once per holder, so binding does no findViewById.
      coverIv = itemView.findViewById(R.id.iv_cover);
      nameTv = itemView.findViewById(R.id.tv_book_name);
      dateTv = itemView.findViewById(R.id.tv_date);
      authorTv = itemView.findViewById(R.id.tv_author);
      itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      if (onBookClickListener != null) {
        // The layout position is used, so the book matches the row as it is currently drawn.
        int pos = getLayoutPosition();
        // NO_POSITION is skipped so a click during removal or layout never reads index -1.
        if (pos != RecyclerView.NO_POSITION) {
          onBookClickListener.onBookClick(data.get(pos));
        }
      }
    }
  }
}
