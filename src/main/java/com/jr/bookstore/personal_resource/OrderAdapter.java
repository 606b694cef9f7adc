/*
 * Backs a list of orders, one card per order, each holding a nested list of its line items.
 * setData replaces the list, addData appends to it for paging, and orderPaid patches one order in
 * place once it is paid. Labels and colors are read from resources once, when the first view
 * holder is created, and reused in every bind. A tap on a card or on any of its items reports the
 * whole order to the listener.
 */
package com.jr.bookstore.personal_resource;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jr.bookstore.R;
import com.jr.bookstore.custom.DividerItemDecoration;
import com.jr.bookstore.model.Order;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.Tools;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 订单列表adapter
 */

class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.MyHolder> {
    /**
     * Starts empty so getItemCount and addData work before setData is ever called.
     */
    private ArrayList<Order> data = new ArrayList<>();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private OnOrderClickListener onOrderClickListener;
    private String statusPaid;
    private String statusUnpaid;
    private String totalText;
    private int colorPrimary;
    private int colorSecondary;

    OrderAdapter(OnOrderClickListener onOrderClickListener) {
        this.onOrderClickListener = onOrderClickListener;
    }

    /**
     * Null becomes an empty list; otherwise the caller's list itself is kept, so addData later
     * appends to that same list.
     */
    void setData(ArrayList<Order> data) {
        this.data = data == null ? new ArrayList<Order>() : data;
        notifyDataSetChanged();
    }

    /**
     * Null or empty input is ignored. New rows are announced as a range starting at the old size:
     * 10 existing rows plus 5 new ones inserts positions 10 to 14.
     */
    void addData(ArrayList<Order> newData) {
        if (newData != null && !newData.isEmpty()) {
            int startIndex = data.size();
            data.addAll(newData);
            notifyItemRangeInserted(startIndex, newData.size());
        }
    }

    /**
     * Marks only the first order whose id matches as paid and redraws that row; an unknown id
     * changes nothing.
     */
    void orderPaid(String orderId) {
        for (int i = 0; i < data.size(); i++) {
            if (TextUtils.equals(orderId, data.get(i).getOrderId())) {
                data.get(i).setPayStatus(Constants.PayStatus.PAID.getValue());
                notifyItemChanged(i);
                return;
            }
        }
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // statusPaid stands in for all five cached values, which are filled together on the first
        // call only.
        if (statusPaid == null) {
            statusPaid = parent.getResources().getString(R.string.text_status_paid);
            statusUnpaid = parent.getResources().getString(R.string.text_status_unpaid);
            totalText = parent.getResources().getString(R.string.text_total_count_and_price);
            colorPrimary = ContextCompat.getColor(parent.getContext(), R.color.colorPrimary);
            colorSecondary = ContextCompat.getColor(parent.getContext(), R.color.colorSecondary);
        }
        return new MyHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_order, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        final Order order = data.get(position);
        holder.dateTv.setText(formatDate(order.getOrderDate()));
        // totalText is formatted with the item count and the price sum parsed to a float.
        String totalStr = String.format(
                totalText,
                order.getProCount(), Tools.parseFloat(order.getPriceSum()));
        SpannableStringBuilder ssb = new SpannableStringBuilder(totalStr);
        // Red bold styling starts three characters after the start of the marker text and runs to
        // the end; if the marker is absent, indexOf gives -1 and styling starts at index 2.
        int totalIndex = totalStr.indexOf("合计") + 3;
        ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(holder.totalTv.getContext(),
                R.color.colorRed)), totalIndex, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // 加粗
        ssb.setSpan(new StyleSpan(Typeface.BOLD), totalIndex, ssb.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        holder.totalTv.setText(ssb);
        holder.statusTv.setText(TextUtils.equals(order.getPayStatus(), Constants.PayStatus.PAID.getValue()) ?
                statusPaid : statusUnpaid);
        holder.statusTv.setTextColor(TextUtils.equals(order.getPayStatus(), Constants.PayStatus.PAID.getValue()) ?
                colorPrimary : colorSecondary);
        // Each bind hands this order's items to the holder's nested adapter, replacing whatever a
        // recycled holder showed before.
        holder.adapter.setData(order.getItems());
    }

    /**
     * timestamp is a millisecond timestamp string. BigDecimal accepts exponent forms, e.g. "1.5E12"
     * becomes 1500000000000. Null, non-numeric or fractional input gives "".
     */
    private String formatDate(String timestamp) {
        String date = "";
        try {
            long time = Long.parseLong(new BigDecimal(timestamp).toPlainString());
            date = dateFormat.format(time);
        } catch (Exception ignored) {
        }
        return date;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    interface OnOrderClickListener {
        void onOrderClick(Order order);
    }

    /**
     * Owns the nested item list for one card and is the click target both for the card and for its
     * items.
     */
    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            OrderItemAdapter.OnOrderItemClickListener {
        final TextView statusTv;
        final TextView dateTv;
        final TextView totalTv;
        final OrderItemAdapter adapter;

        MyHolder(View itemView) {
            super(itemView);
            statusTv = itemView.findViewById(R.id.tv_status);
            dateTv = itemView.findViewById(R.id.tv_date);
            totalTv = itemView.findViewById(R.id.tv_total);
            RecyclerView recyclerView = itemView.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            recyclerView.addItemDecoration(new DividerItemDecoration.Builder()
                    .setHeight(itemView.getResources().getDimensionPixelOffset(R.dimen.dp1))
                    .setColor(ContextCompat.getColor(itemView.getContext(), R.color.grey_))
                    .build());
            adapter = new OrderItemAdapter(this);
            recyclerView.setAdapter(adapter);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onOrderClickListener != null) {
                // The layout position can be NO_POSITION while the list is being updated, and the
                // click is dropped then.
                int position = getLayoutPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onOrderClickListener.onOrderClick(data.get(position));
                }
            }
        }

        @Override
        public void onOrderItemClick(Order orderItem) {
            if (onOrderClickListener != null) {
                int position = getLayoutPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onOrderClickListener.onOrderClick(data.get(position));
                }
            }
        }
    }
}
