/*
 * Binds BonusPoint rows to the point-history list. Each row shows the point source with the earned
 * amount in colour, and the date the points were received. setData replaces the backing list, and
 * addData appends a page with a range-insert notification. The source label and colour are read
 * from the first parent context seen in onCreateViewHolder.
 */
package com.jr.bookstore.main;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jr.bookstore.R;
import com.jr.bookstore.model.BonusPoint;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

class PointAdapter extends RecyclerView.Adapter<PointAdapter.MyHolder> {
    private String shopScoreSource;
    private int pointColor;
    private ArrayList<BonusPoint> data = new ArrayList<>();
    /**
     * Formats with the device locale; one instance is reused for every bind on the UI thread.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    void setData(ArrayList<BonusPoint> list) {
        // The given list becomes the backing store itself, so later addData calls append into the
        // caller's list. A null list becomes an empty one.
        data = list == null ? new ArrayList<BonusPoint>() : list;
        notifyDataSetChanged();
    }

    void addData(ArrayList<BonusPoint> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // The old size is the first inserted position: 10 rows plus 5 new ones notify positions 10
        // to 14.
        int start = data.size();
        data.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The adapter holds no Context, so these resources are loaded once from the first parent;
        // the null check limits this to one lookup.
        if (shopScoreSource == null) {
            shopScoreSource = parent.getContext().getString(R.string.point_source_0);
            pointColor = ContextCompat.getColor(parent.getContext(), R.color.colorRed);
        }
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_my_points, parent, false));
    }

    @Override
    public void onBindViewHolder(MyHolder myHolder, int position) {
        final BonusPoint item = data.get(position);
        String value = item.getScore() == null ? "" : item.getScore();
        // The origin "shopScore" is shown as a localized label, and any other origin is shown as
        // sent. For origin "abc" and score "5" the text is "abc(+5)", of length 7, so the span
        // runs from 4 to 6 and covers "+5".
        SpannableStringBuilder sb = new SpannableStringBuilder((
                "shopScore".equals(item.getOrigin()) ? shopScoreSource : item.getOrigin()) + "(+" + value + ")");
        // colour the "+value" part, leaving the closing bracket plain
        sb.setSpan(new ForegroundColorSpan(pointColor), sb.length() - value.length() - 2, sb.length() - 1
                , Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        myHolder.pointTv.setText(sb);
        // getDate is read as epoch milliseconds. BigDecimal accepts plain or exponent notation and
        // longValue drops any fraction, while a non-numeric string throws NumberFormatException.
        myHolder.dateTv.setText(TextUtils.isEmpty(item.getGetDate()) ? "" : dateFormat.format(
                new BigDecimal(item.getGetDate()).longValue()));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder {
        final TextView pointTv, dateTv;

        MyHolder(View itemView) {
            super(itemView);
            pointTv = itemView.findViewById(R.id.tv_point);
            dateTv = itemView.findViewById(R.id.tv_date);
        }
    }
}
