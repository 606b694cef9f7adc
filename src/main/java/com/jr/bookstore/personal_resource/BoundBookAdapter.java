package com.jr.bookstore.personal_resource;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jr.bookstore.R;
import com.jr.bookstore.model.Book;

import java.util.ArrayList;

/**
 * data adapter of bound books
 */
class BoundBookAdapter extends RecyclerView.Adapter<BoundBookAdapter.MyHolder> {

    interface OnBookClickListener {
        /**
         * delete
         *
         * @param book book need to be deleted
         */
        void onDeleteClick(Book book);
    }

    private ArrayList<Book> data = new ArrayList<>();

    private OnBookClickListener onBookClickListener;

    private String isbnLabel;

    BoundBookAdapter(OnBookClickListener onBookClickListener) {
        this.onBookClickListener = onBookClickListener;
    }

    /**
     * reset data and notify UI for refresh
     */
    void setData(ArrayList<Book> newData) {
        // A null list becomes an empty one, so getItemCount and onBindViewHolder never see null. A
        // non-null list is stored as given, so later adds and removes change the caller's list
        // too.
        data = newData == null ? new ArrayList<>() : newData;
        notifyDataSetChanged();
    }

    /**
     * add data and notify UI for update
     * only when getting new data with pageIndex bigger than 1
     *
     * @param appendData the data need to be appended
     */
    void addData(ArrayList<Book> appendData) {
        if (appendData != null && !appendData.isEmpty()) {
            // Taken before addAll so the notified range starts at the first new row. For example,
            // with 20 rows and 20 appended, rows 20 to 39 are reported as inserted.
            int startIndex = data.size();
            data.addAll(appendData);
            notifyItemRangeInserted(startIndex, appendData.size());
        }
    }

    /**
     * remove the book and notify UI
     *
     * @param book the book need to be removed
     */
    void removeData(Book book) {
        // Rows match by id, not by object, and only the first match is removed. The break matters
        // because indexes shift after remove(i).
        for (int i = 0; i < data.size(); i++) {
            if (TextUtils.equals(book.getId(), data.get(i).getId())) {
                data.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Read once from the first parent's resources and reused for every row after that.
        if (isbnLabel == null) {
            isbnLabel = parent.getResources().getString(R.string.label_isbn);
        }
        return new MyHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_bound_book, parent, false));
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        Book book = data.get(position);
        holder.nameTv.setText(book.getBookName());
        String isbn = isbnLabel + book.getIsbn();
        holder.isbnTv.setText(isbn);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        // names
        final TextView nameTv;
        // isbn numbers
        final TextView isbnTv;

        MyHolder(View itemView) {
            super(itemView);

            nameTv = itemView.findViewById(R.id.tv_name);
            isbnTv = itemView.findViewById(R.id.tv_isbn);

            itemView.findViewById(R.id.btn_delete).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onBookClickListener != null) {
                // Adapter position is NO_POSITION while the holder is not bound. Indexing data
                // with it would throw, so the click is dropped.
                int position = getAdapterPosition();
                // position may be NO_POSITION when calling unbound method
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                if (v.getId() == R.id.btn_delete && onBookClickListener != null) {
                    onBookClickListener.onDeleteClick(data.get(position));
                }
            }
        }
    }
}
