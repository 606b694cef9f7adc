/*
 * Shows a list of books in a RecyclerView, each row with a cover image loaded by Glide, the book
 * name and the author. A tapped row's Book is reported to an optional listener. The adapter keeps
 * the list it was given, or an empty one for null, and binds rows by position. Each holder
 * registers itself as its row's click handler and maps the click back through the same list.
 */
package com.jr.bookstore.book;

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

class BookWithNameAndAuthorAdapter extends RecyclerView.Adapter<BookWithNameAndAuthorAdapter.MyHolder>
{
    interface OnBookClickListener
    {
        void onBookClick(Book book);
    }

    private ArrayList<Book> data;
    private OnBookClickListener onBookClickListener;

    BookWithNameAndAuthorAdapter(ArrayList<Book> books, OnBookClickListener onBookClickListener)
    {
        // A null list becomes an empty one, so getItemCount and data.get never see null. A
        // non-null list is kept by reference, not copied.
        data = books == null ? new ArrayList<>() : books;
        this.onBookClickListener = onBookClickListener;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_book_with_name_and_author, parent, false));
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position)
    {
        Book book = data.get(position);
        // Glide shows img_default while loading and img_fail if the load fails. dontAnimate turns
        // off the transition when a recycled view receives a new cover.
        Glide.with(holder.coverIv.getContext()).setDefaultRequestOptions(new RequestOptions().error(R.drawable.img_fail).placeholder(R.drawable.img_default).dontAnimate()).load(book.getBookImg()).into(holder.coverIv);
        holder.nameTv.setText(book.getBookName());
        holder.authorTv.setText(book.getAuthor());
    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        final ImageView coverIv;
        final TextView nameTv;
        final TextView authorTv;

        MyHolder(View itemView)
        {
            super(itemView);

            coverIv = itemView.findViewById(R.id.iv_cover);
            nameTv = itemView.findViewById(R.id.tv_book_name);
            authorTv = itemView.findViewById(R.id.tv_author);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if (onBookClickListener != null)
            {
                // The layout position can be NO_POSITION while the row is leaving the list. Such
                // clicks are dropped instead of indexing the list with -1.
                int pos = this.getLayoutPosition();
                if (pos != RecyclerView.NO_POSITION)
                    onBookClickListener.onBookClick(data.get(pos));
            }
        }
    }
}
