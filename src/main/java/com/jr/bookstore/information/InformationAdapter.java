/*
 * A RecyclerView adapter for Information rows. Every list it receives has HTML tags stripped from
 * each item's content, in place, before display. Each row shows the title, a yyyy-MM-dd date
 * parsed from a millisecond timestamp string, and content converted by Tools.transHtmlContent.
 * When that conversion reports loading finished, the row is rebound through a Handler. setData
 * replaces the list, addData appends to it, and row taps pass the tapped item to the listener.
 */
package com.jr.bookstore.information;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jr.bookstore.R;
import com.jr.bookstore.model.Information;
import com.jr.bookstore.pub.Tools;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

class InformationAdapter extends RecyclerView.Adapter<InformationAdapter.MyHolder> {
    /**
     * The list passed in is stored by reference, so stripping tags with setContent changes the
     * caller's Information objects.
     */
    private ArrayList<Information> data;
    private OnInformationClickListener onInformationClickListener;
    private SimpleDateFormat dateFormat;
    /**
     * The no-argument Handler is bound to the Looper of the thread that builds the adapter, so
     * posted refreshes run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Starts empty; rows arrive later through setData or addData.
     */
    InformationAdapter(OnInformationClickListener onInformationClickListener) {
        this.data = new ArrayList<>();
        this.onInformationClickListener = onInformationClickListener;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }

    InformationAdapter(ArrayList<Information> data
            , OnInformationClickListener onInformationClickListener) {
        // Null becomes an empty list, so getItemCount and binding never see null.
        this.data = data == null ? (new ArrayList<Information>()) : data;
        this.onInformationClickListener = onInformationClickListener;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        for (Information information : this.data) {
            String content = information.getContent();
            if (TextUtils.isEmpty(content)) {
                continue;
            }
            // The lazy pattern removes each tag from '<' to the nearest '>', and [\s\S] lets a tag
            // span line breaks. For example, "<p>Hi<br/>there</p>" becomes "Hithere". Null or
            // empty content is skipped.
            content = content.replaceAll("<[\\s\\S]*?>", "");
            information.setContent(content);
        }
    }

    void setData(ArrayList<Information> data) {
        this.data = data == null ? (new ArrayList<Information>()) : data;
        for (Information information : this.data) {
            String content = information.getContent();
            if (TextUtils.isEmpty(content)) {
                continue;
            }
            content = content.replaceAll("<[\\s\\S]*?>", "");
            information.setContent(content);
        }
        notifyDataSetChanged();
    }

    void addData(ArrayList<Information> data) {
        // Null or empty input returns without any change notification.
        if (data == null || data.isEmpty()) {
            return;
        }
        for (Information information : data) {
            String content = information.getContent();
            if (TextUtils.isEmpty(content)) {
                continue;
            }
            content = content.replaceAll("<[\\s\\S]*?>", "");
            information.setContent(content);
        }
        // The start index is taken before addAll, so the notice covers exactly the new rows. With
        // 10 rows and 5 added, this gives notifyItemRangeInserted(10, 5).
        int insertStartIndex = this.data.size();
        this.data.addAll(data);
        notifyItemRangeInserted(insertStartIndex, data.size());
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_information, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, final int position) {
        Information item = data.get(position);
        holder.titleTv.setText(item.getTitle());
        holder.dateTv.setText(formatDate(item.getCreateDate()));
        // transHtmlContent returns text to show now and calls back when loading finishes. The
        // callback posts notifyItemChanged, which rebinds the row and converts the content again.
        holder.contentTv.setText(Tools.transHtmlContent(
                holder.contentTv.getContext()
                , item.getContent()
                , new Tools.OnHtmlLoadListener() {
                    @Override
                    public void onHtmlLoaded(Object htmlContent) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemChanged(position);
                            }
                        });
                    }
                }));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    interface OnInformationClickListener {
        void onInformationClick(Information information);
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleTv;
        final TextView dateTv;
        final TextView contentTv;

        public MyHolder(View itemView) {
            super(itemView);
            titleTv = itemView.findViewById(R.id.tv_title);
            dateTv = itemView.findViewById(R.id.tv_date);
            contentTv = itemView.findViewById(R.id.tv_content);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With no listener, taps do nothing.
            if (onInformationClickListener != null) {
                int position = this.getLayoutPosition();
                // NO_POSITION occurs while the layout is changing, and such taps are ignored.
                if (position != RecyclerView.NO_POSITION) {
                    onInformationClickListener.onInformationClick(data.get(position));
                }
            }
        }
    }

    /**
     * The string goes through BigDecimal, so exponent forms parse. "1.5E12" becomes
     * "1500000000000" and formats in the default time zone. "1500000000000.0" keeps its fraction,
     * so parseLong throws. Any exception, including null input, yields "".
     */
    private String formatDate(String dateStr) {
        String strDate = "";
        try {
            long timeInMillis = Long.parseLong(new BigDecimal(dateStr).toPlainString());
            strDate = dateFormat.format(timeInMillis);
        } catch (Exception e) {
        }

        return strDate;
    }
}
