/*
 * RecyclerView adapter that holds the expert viewpoint rows and a click listener. setData replaces
 * the whole list and redraws everything. addData appends rows and notifies only the inserted
 * range, which is what the list screen's paging callbacks rely on. Each row shows the title, the
 * prefixed expert name, the formatted creation time and the content. A tap hands that row's item
 * to the listener.
 */
package com.jr.bookstore.specialist;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jr.bookstore.R;
import com.jr.bookstore.model.SpecialistViewpoint;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

class SpecialistViewpointAdapter extends RecyclerView.Adapter<SpecialistViewpointAdapter.MyHolder> {

    /**
     * This list is never null after construction or setData. The passed list is stored as is, not
     * copied, so the adapter and the caller share it.
     */
    private ArrayList<SpecialistViewpoint> data;
    private OnSpecialistViewpointClickListener onSpecialistViewpointClickListener;
    /**
     * The label is filled lazily in onCreateViewHolder, because the adapter has no Context when it
     * is constructed.
     */
    private String labelSpecialist;
    /**
     * One formatter is shared by every row. Its pattern includes the time down to seconds.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    SpecialistViewpointAdapter(OnSpecialistViewpointClickListener listener) {
        data = new ArrayList<>();
        onSpecialistViewpointClickListener = listener;
    }

    SpecialistViewpointAdapter(ArrayList<SpecialistViewpoint> data,
                               OnSpecialistViewpointClickListener listener) {
        // A null list becomes an empty one, so getItemCount and binding never see null.
        this.data = data == null ? new ArrayList<SpecialistViewpoint>() : data;
        onSpecialistViewpointClickListener = listener;
    }

    void setData(ArrayList<SpecialistViewpoint> data) {
        this.data = data == null ? new ArrayList<SpecialistViewpoint>() : data;
        notifyDataSetChanged();
    }

    /**
     * A null or empty batch is ignored and triggers no notification. For example, appending 10
     * rows to 10 existing ones notifies the range that starts at 10 with a count of 10.
     */
    void addData(ArrayList<SpecialistViewpoint> data) {
        if (data != null && !data.isEmpty()) {
            int positionStart = this.data.size();
            this.data.addAll(data);
            notifyItemRangeInserted(positionStart, data.size());
        }
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A holder is always created before any bind, so the label is set before onBindViewHolder
        // uses it.
        if (labelSpecialist == null) {
            labelSpecialist = parent.getResources().getString(R.string.specialist_);
        }
        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.adapter_specialist_viewpoint, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        SpecialistViewpoint specialistViewpoint = data.get(position);
        holder.titleTv.setText(specialistViewpoint.getTitle());
        holder.nameTv.setText(labelSpecialist + specialistViewpoint.getExpertName());
        // The creation time is read through BigDecimal.longValue, so any fraction is truncated to
        // whole milliseconds. A null or empty date shows blank.
        holder.dateTv.setText(TextUtils.isEmpty(specialistViewpoint.getCreateDate()) ?
                "" : dateFormat.format(new BigDecimal(specialistViewpoint.getCreateDate()).longValue()));
        holder.briefTv.setText(specialistViewpoint.getPointContent());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView titleTv;
        final TextView nameTv;
        final TextView dateTv;
        final TextView briefTv;

        public MyHolder(View itemView) {
            super(itemView);
            titleTv = itemView.findViewById(R.id.tv_title);
            nameTv = itemView.findViewById(R.id.tv_specialist);
            dateTv = itemView.findViewById(R.id.tv_date);
            briefTv = itemView.findViewById(R.id.tv_specialist_viewpoint);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onSpecialistViewpointClickListener != null) {
                // During layout changes the position can be NO_POSITION; such taps are ignored
                // rather than indexing the list.
                int layoutPosition = getLayoutPosition();
                if (layoutPosition != RecyclerView.NO_POSITION) {
                    onSpecialistViewpointClickListener.onSpecialistViewpointClick(data.get(layoutPosition));
                }
            }
        }

    }

    /**
     * The list activity implements this interface to open the tapped viewpoint's detail screen.
     */
    interface OnSpecialistViewpointClickListener {
        void onSpecialistViewpointClick(SpecialistViewpoint specialistViewpoint);
    }

}
