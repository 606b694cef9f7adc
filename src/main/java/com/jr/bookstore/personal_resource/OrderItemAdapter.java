/*
 * Binds a list of Order objects to RecyclerView cards, each showing an image, name, formatted
 * price, a read-type label and two optional markers, and passes a tap on a card to an
 * OnOrderItemClickListener along with the Order at that position. Strings and colours are read
 * from resources once, on the first onCreateViewHolder, and reused by every later bind. setData
 * replaces the list and redraws every row. The constructor used decides whether each card's
 * background is cleared.
 */
package com.jr.bookstore.personal_resource;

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
import com.jr.bookstore.model.Order;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.Tools;

import java.util.ArrayList;

class OrderItemAdapter extends RecyclerView.Adapter<OrderItemAdapter.MyHolder> {
    private ArrayList<Order> data;
    private OnOrderItemClickListener onOrderItemClickListener;


    private String moneySymbol, typeOnline, typeDownload;
    private int colorOnline, colorDownload;
    /**
     * Set only by the single-argument constructor. MyHolder reads it when each holder is built, so
     * a later change would affect only holders created after it.
     */
    private boolean transparentBackground;

    OrderItemAdapter(OnOrderItemClickListener onOrderItemClickListener) {
        data = new ArrayList<>();
        transparentBackground = true;
        this.onOrderItemClickListener = onOrderItemClickListener;
    }

    OrderItemAdapter(ArrayList<Order> data, OnOrderItemClickListener onOrderItemClickListener) {
        // A null list becomes an empty one, so getItemCount and onBindViewHolder never dereference
        // null. A non-null list is kept by reference, so the caller's later edits to it show up
        // only after a notify call.
        this.data = data == null ? new ArrayList<Order>() : data;
        this.onOrderItemClickListener = onOrderItemClickListener;
    }

    void setData(ArrayList<Order> list) {
        data = list == null ? new ArrayList<Order>() : list;
        // Rebinds every row because the new list may share nothing with the old one.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // moneySymbol doubles as the flag that the cached values are loaded. All five are filled
        // together from the first parent's resources and context.
        if (moneySymbol == null) {
            moneySymbol = parent.getResources().getString(R.string.money_symbol__);
            typeOnline = parent.getResources().getString(R.string.text_read_online);
            typeDownload = parent.getResources().getString(R.string.text_read_downloaded);
            colorOnline = ContextCompat.getColor(parent.getContext(), R.color.colorPrimary);
            colorDownload = ContextCompat.getColor(parent.getContext(), R.color.colorSecondary);
        }
        return new MyHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_order_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        Order order = data.get(position);

        // TextUtils.equals accepts a null type without throwing. A type matching neither constant
        // gets an empty label and FIT_CENTER scaling instead of CENTER_CROP.
        if (TextUtils.equals(order.getType(), Constants.ResourceTypeSpec.ONLINE.getValue())) {
            holder.typeTv.setText(typeOnline);
            holder.typeTv.setTextColor(colorOnline);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if (TextUtils.equals(order.getType(), Constants.ResourceTypeSpec.DOWNLOAD.getValue())) {
            holder.typeTv.setText(typeDownload);
            holder.typeTv.setTextColor(colorDownload);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            holder.typeTv.setText("");
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // Each bind starts a Glide load into this holder's ImageView. The placeholder shows while
        // loading, and img_fail shows if the load fails.
        Glide.with(holder.imageView.getContext())
                .setDefaultRequestOptions(new RequestOptions()
                        .error(R.drawable.img_fail)
                        .placeholder(R.drawable.img_default)
                )
                .load(order.getProImgUrl())
                .into(holder.imageView);
        holder.nameTv.setText(order.getProName());
        // moneySymbol is used as the format pattern. The price string is first turned into a
        // number by Tools.parseFloat.
        holder.priceTv.setText(String.format(moneySymbol, Tools.parseFloat(order.getProPrice())));
        // Both markers are set to GONE when their condition fails, so a recycled row never keeps
        // the previous row's marker. offMark shows only for orders flagged isUnder, and videoIcon
        // only when the resource type equals the VIDEO constant.
        holder.offMark.setVisibility(order.isUnder() ? View.VISIBLE : View.GONE);
        holder.videoIcon.setVisibility(
                Constants.ResourceType.VIDEO.getValue().equals(order.getResourceType()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    interface OnOrderItemClickListener {
        void onOrderItemClick(Order order);
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView imageView;
        final TextView nameTv, typeTv, priceTv;
        final View offMark, videoIcon;

        MyHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            nameTv = itemView.findViewById(R.id.tv_name);
            typeTv = itemView.findViewById(R.id.tv_type);
            priceTv = itemView.findViewById(R.id.tv_price);
            offMark = itemView.findViewById(R.id.off_mark);
            videoIcon = itemView.findViewById(R.id.iv_video_icon);

            itemView.setOnClickListener(this);

            // Read at holder creation, so only the single-argument constructor's adapters get
            // transparent cards.
            if (transparentBackground) {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        @Override
        public void onClick(View view) {
            if (onOrderItemClickListener != null) {
                // getLayoutPosition is NO_POSITION when the holder is no longer bound, for example
                // during removal. In that case the tap is dropped rather than indexing data with
                // -1.
                int position = getLayoutPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onOrderItemClickListener.onOrderItemClick(data.get(position));
                }
            }
        }
    }
}
