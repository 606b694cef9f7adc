/*
 * Feeds a RecyclerView with Book rows, each showing a cover loaded by Glide with placeholder and
 * error images, the book name and a price line. The currency symbol is read from resources when
 * the first holder is created and then prefixed to every price shown in onBindViewHolder. A
 * discounted book shows its discount price plus its regular price in a struck-through view; any
 * other book shows only the regular price and hides the second view. A tap on a row hands the Book
 * at that position to the OnBookClickListener given to the constructor.
 */
package com.jr.bookstore.book;

import android.graphics.Paint;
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

import java.util.ArrayList;

class DiscountBookHAdapter extends RecyclerView.Adapter<DiscountBookHAdapter.MyHolder> {
    private ArrayList<Book> data;
    private OnBookClickListener onBookClickListener;
    private String moneySymbol;

    DiscountBookHAdapter(ArrayList<Book> data, OnBookClickListener onBookClickListener) {
        // A null list becomes an empty one, so getItemCount and data.get never run on null; a
        // non-null list is kept by reference.
        this.data = data == null ? new ArrayList<>() : data;
        this.onBookClickListener = onBookClickListener;
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The adapter has no Context until a parent exists, so the symbol is fetched here once;
        // binding depends on at least one holder having been created first.
        if (moneySymbol == null) {
            moneySymbol = parent.getContext().getString(R.string.money_symbol);
        }
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_discount_book_h, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        Book book = data.get(position);
        Glide.with(holder.coverIv.getContext()).setDefaultRequestOptions(new RequestOptions().error(R.drawable.img_fail).placeholder(R.drawable.img_default)).load(book.getBookImg()).into(holder.coverIv);
        holder.nameTv.setText(book.getBookName());
        // Both branches set the visibility of originalPriceTv because holders are recycled:
        // without GONE here, a row reused from a discounted book would keep showing that book's
        // struck price.
        if (book.isDiscount()) {
            holder.priceTv.setText(moneySymbol + book.getBookDiscountPrice());
            holder.originalPriceTv.setText(moneySymbol + book.getBookPrice());
            holder.originalPriceTv.setVisibility(View.VISIBLE);
        } else {
            holder.priceTv.setText(moneySymbol + book.getBookPrice());
            holder.originalPriceTv.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView coverIv;
        final TextView nameTv, priceTv, originalPriceTv;

        MyHolder(View itemView) {
            super(itemView);
            coverIv = itemView.findViewById(R.id.iv_cover);
            nameTv = itemView.findViewById(R.id.tv_book_name);
            priceTv = itemView.findViewById(R.id.tv_price);
            originalPriceTv = itemView.findViewById(R.id.tv_original_price);
            // Done once per holder, so every later bind reuses the strike-through style without
            // setting it again.
            originalPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onBookClickListener != null) {
                // The position can be NO_POSITION while the item is being removed or a layout is
                // pending; such clicks are dropped instead of calling data.get(-1).
                int position = getLayoutPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onBookClickListener.onBookClick(data.get(position));
                }
            }
        }
    }

    interface OnBookClickListener {
        void onBookClick(Book book);
    }
}
