/*
 * Lists the user's favourites and shows each one's cover and title, plus either standard details
 * or author and intro. Delete and row taps go to an OnFavorClickListener. The hosting screen fills
 * the list page by page through setData and addData, and removes a row by resource id once a
 * delete succeeds.
 */
package com.jr.bookstore.personal_resource;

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
import com.jr.bookstore.model.Favorite;

import java.util.ArrayList;

class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.MyHolder> {

    /**
     * Label prefixes are stored in a fixed order: author, intro, standard number, department, page
     * count. onBindViewHolder indexes them 0 to 4, so that order must be kept.
     */
    private String[] labels;

    private OnFavorClickListener onFavorClickListener;
    private ArrayList<Favorite> data = new ArrayList<>();

    FavoriteAdapter(OnFavorClickListener onFavorClickListener) {
        this.onFavorClickListener = onFavorClickListener;
    }

    void setData(ArrayList<Favorite> source){
        // Keeps the given list itself rather than a copy, so later addData and removeData also
        // change the caller's list. Null becomes a new empty list.
        data = source == null ? new ArrayList<>() : source;
        notifyDataSetChanged();
    }

    /**
     * startIndex is read before addAll so the insertion notice covers exactly the new rows; null
     * or empty input sends nothing.
     */
    void addData(ArrayList<Favorite> source){
        if (source != null && !source.isEmpty()){
            int startIndex = data.size();
            data.addAll(source);
            notifyItemRangeInserted(startIndex, source.size());
        }
    }

    /**
     * Matches by resource id and removes only the first matching row.
     */
    void removeData(Favorite resource){
        for (int i = 0; i < data.size(); i++){
            if (TextUtils.equals(resource.getResourceId(), data.get(i).getResourceId())){
                data.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Filled only by the first holder creation. Binds depend on it being set, which holds
        // because a holder is always created before it is bound.
        if (labels == null) {
            labels = new String[]{
                    parent.getResources().getString(R.string.label_author),
                    parent.getResources().getString(R.string.label_intro),
                    parent.getResources().getString(R.string.label_standard_no),
                    parent.getResources().getString(R.string.label_standard_dept),
                    parent.getResources().getString(R.string.label_standard_page_num)
            };
        }
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_favorite, parent, false));
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        Favorite favorite = data.get(position);

        Glide.with(holder.coverIv.getContext()).setDefaultRequestOptions(new RequestOptions().error(R.drawable.img_fail)
                .placeholder(R.drawable.img_default)).load(favorite.getDisplayPic()).into(holder.coverIv);
        holder.nameTv.setText(favorite.getTitle());

        // Standards show number, department and page count; other resources show author and intro
        if (TextUtils.equals("standard", favorite.getResourceTypeId())) {
            String text = labels[2] + favorite.getStandardNo();
            holder.noTv.setText(text);
            text = labels[3] + favorite.getIssuanceDep();
            holder.deptTv.setText(text);
            text = labels[4] + favorite.getPageCount();
            holder.pageTv.setText(text);
            holder.authorTv.setVisibility(View.GONE);
            holder.blurbTv.setVisibility(View.GONE);
            holder.noTv.setVisibility(View.VISIBLE);
            holder.deptTv.setVisibility(View.VISIBLE);
            holder.pageTv.setVisibility(View.VISIBLE);
        } else {
            String text = labels[0] + favorite.getAuthor();
            holder.authorTv.setText(text);
            text = labels[1] + favorite.getDescript();
            holder.blurbTv.setText(text);
            holder.authorTv.setVisibility(View.VISIBLE);
            holder.blurbTv.setVisibility(View.VISIBLE);
            holder.noTv.setVisibility(View.GONE);
            holder.deptTv.setVisibility(View.GONE);
            holder.pageTv.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        final ImageView coverIv;
        final TextView nameTv, authorTv, blurbTv, noTv, deptTv, pageTv;
        MyHolder(View itemView) {
            super(itemView);
            coverIv = itemView.findViewById(R.id.iv_cover);
            nameTv = itemView.findViewById(R.id.tv_name);
            authorTv = itemView.findViewById(R.id.tv_author);
            blurbTv = itemView.findViewById(R.id.tv_blurb);
            noTv = itemView.findViewById(R.id.tv_no);
            deptTv = itemView.findViewById(R.id.tv_dept);
            pageTv = itemView.findViewById(R.id.tv_page);
            itemView.findViewById(R.id.btn_delete).setOnClickListener(this);
            itemView.findViewById(R.id.lo_main).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A tap is dropped when no listener is set or when the row no longer has an adapter
            // position.
            if (onFavorClickListener != null) {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    if (v.getId() == R.id.btn_delete) {
                        if (onFavorClickListener != null) {
                            onFavorClickListener.onDeleteClick(data.get(position));
                        }
                    } else if (v.getId() == R.id.lo_main) {
                        if (onFavorClickListener != null) {
                            onFavorClickListener.onFavorClick(data.get(position));
                        }
                    }
                }
            }
        }
    }

    interface OnFavorClickListener{
        void onFavorClick(Favorite resource);
        void onDeleteClick(Favorite resource);
    }
}
