/*
 * Shows a list of books in a RecyclerView and forwards row taps to an OnBookClickListener. setData
 * replaces the whole list and addData appends a page, each sending the matching change notice. The
 * first onCreateViewHolder call loads the label strings and colors once, and onBindViewHolder
 * reuses them for every row. For each row, the book's type picks the badge text and style. For
 * downloadable books, the row also checks the local database for saved chapters to show whether
 * the book is downloaded.
 */
package com.jr.bookstore.main;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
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
import com.jr.bookstore.model.Book;
import com.jr.bookstore.model.BookContent;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.util.DBHelper;

import java.util.ArrayList;

public class BookShelfAdapter extends RecyclerView.Adapter<BookShelfAdapter.MyHolder> {

    /**
     * Backing list for all rows; setData may make it point at the caller's own list, and addData
     * then appends to that list.
     */
    private ArrayList<Book> data = new ArrayList<>();

    private OnBookClickListener onBookClickListener;

    /**
     * Label strings and colors stay unset until the first onCreateViewHolder call;
     * onBindViewHolder reads them, so binding depends on a holder having been created first.
     */
    private String moneySymbol;
    private String typeOnline;
    private String typeDownload;
    private String downloaded;
    private String unDownloaded;
    private String authorLabel;

    private int colorOnline;
    private int colorDownload;

    public BookShelfAdapter(OnBookClickListener onBookClickListener) {
        this.onBookClickListener = onBookClickListener;
    }

    public interface OnBookClickListener {
        void onBookClick(Book book);
    }

    public void setData(ArrayList<Book> data) {
        // A null argument empties the current list instead of storing null, so getItemCount and
        // onBindViewHolder never see a null list.
        if (data == null) this.data.clear();
        else this.data = data;
        notifyDataSetChanged();
    }

    public void addData(ArrayList<Book> data) {
        // Null or empty pages change nothing and send no notice.
        if (data == null || data.isEmpty()) return;
        // The old size is where the new rows start: with 20 rows and 10 added,
        // notifyItemRangeInserted(20, 10).
        int startIndex = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(startIndex, data.size());
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // All cached values are set together, so this one null check stands for the whole group
        // and runs the lookups only once.
        if (moneySymbol == null) {
            moneySymbol = viewGroup.getContext().getString(R.string.money_symbol);
            typeOnline = viewGroup.getResources().getString(R.string.text_read_online);
            typeDownload = viewGroup.getResources().getString(R.string.text_read_downloaded);
            downloaded = viewGroup.getResources().getString(R.string.downloaded);
            unDownloaded = viewGroup.getResources().getString(R.string.un_downloaded);
            authorLabel = viewGroup.getResources().getString(R.string.label_author);
            colorOnline = ContextCompat.getColor(viewGroup.getContext(), R.color.colorPrimary);
            colorDownload = ContextCompat.getColor(viewGroup.getContext(), R.color.colorSecondary);
        }
        return new MyHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.adapter_book_shelf, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder myHolder, int position) {
        Book book = data.get(position);

        // Shows the default image while loading and the failure image if the load fails.
        Glide.with(myHolder.coverIv.getContext())
                .setDefaultRequestOptions(new RequestOptions()
                        .error(R.drawable.img_fail)
                        .placeholder(R.drawable.img_default))
                .load(book.getImgUrl()).into(myHolder.coverIv);

        myHolder.nameTv.setText(book.getBookName());
        String text = authorLabel + book.getAuthor();
        myHolder.authorTv.setText(text);
        myHolder.blurbTv.setText(book.getIntroduction());
        // Holders are recycled, so the state label is hidden first and only the download branch
        // shows it again.
        myHolder.downloadState.setVisibility(View.GONE);
        // TextUtils.equals treats a null type as unequal to both constants, so such a book falls
        // to the last branch.
        if (TextUtils.equals(book.getType(), Constants.ResourceTypeSpec.ONLINE.getValue())) {
            myHolder.typeTv.setText(typeOnline);
            myHolder.typeTv.setTextColor(colorOnline);
            myHolder.typeTv.setBackgroundResource(R.drawable.stroke_primary_corners3);
        } else if (TextUtils.equals(book.getType(), Constants.ResourceTypeSpec.DOWNLOAD.getValue())) {
            myHolder.typeTv.setText(typeDownload);
            myHolder.typeTv.setTextColor(colorDownload);
            myHolder.typeTv.setBackgroundResource(R.drawable.stroke_secondary_corners3);

            // Runs a database lookup on every bind of a downloadable row.
            myHolder.downloadState.setText((downloaded(myHolder.itemView.getContext(), book.getBookId()) ?
                    downloaded : unDownloaded));
            myHolder.downloadState.setVisibility(View.VISIBLE);
        } else {
            // An unknown type clears the badge text and background so a recycled holder does not
            // keep the previous row's badge.
            myHolder.typeTv.setText("");
            myHolder.typeTv.setBackgroundColor(Color.TRANSPARENT);
        }
        text = moneySymbol + book.getPrice();
        myHolder.priceTv.setText(text);
    }

    /**
     * Returns true when the local database has at least one chapter content entry for this book
     * id, opening and closing a helper on each call.
     */
    private boolean downloaded(Context context, String resourceId) {
        DBHelper dbHelper = new DBHelper(context);
        ArrayList<BookContent> localList =
                dbHelper.getChapterContents(resourceId);
        dbHelper.closeDb();
        return !localList.isEmpty();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        final ImageView coverIv;
        final TextView nameTv;
        final TextView authorTv;
        final TextView blurbTv;
        final TextView typeTv;
        final TextView priceTv;
        final TextView downloadState;

        MyHolder(View itemView) {
            super(itemView);

            coverIv = itemView.findViewById(R.id.iv_cover);
            nameTv = itemView.findViewById(R.id.tv_book_name);
            authorTv = itemView.findViewById(R.id.tv_author);
            blurbTv = itemView.findViewById(R.id.tv_blurb);
            typeTv = itemView.findViewById(R.id.tv_type);
            priceTv = itemView.findViewById(R.id.tv_price);
            downloadState = itemView.findViewById(R.id.tv_download_state);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onBookClickListener == null) return;
            // The position is NO_POSITION while the layout is out of step with the data, so the
            // tap is ignored rather than indexing the list with -1.
            int pos = getLayoutPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            onBookClickListener.onBookClick(data.get(pos));
        }
    }
}
