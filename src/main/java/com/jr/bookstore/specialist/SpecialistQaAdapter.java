/*
 * Binds specialist Q&A entries to item views. Each item shows the asker's avatar and nickname, the
 * question date formatted from a timestamp, the question, the answerer as a resource label
 * followed by the specialist's name, and the answer. List handling matches SpecialistAdapter: null
 * lists are replaced by empty ones, setData redraws everything and addData notifies only the
 * appended range. The label is read from resources on the first onCreateViewHolder and reused in
 * every bind, and item taps reach the listener with the entry at the holder's layout position.
 */
package com.jr.bookstore.specialist;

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
import com.jr.bookstore.model.SpecialistQa;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 专家问答列表适配器
 */
class SpecialistQaAdapter extends RecyclerView.Adapter<SpecialistQaAdapter.MyHolder> {

    private ArrayList<SpecialistQa> data;
    private OnSpecialistQaClickListener onSpecialistQaClickListener;

    /**
     * 专家label
     */
    private String labelSpecialist;

    /**
     * 日期formatter
     */
    private SimpleDateFormat dateFormat;

    SpecialistQaAdapter(OnSpecialistQaClickListener listener) {
        data = new ArrayList<>();
        onSpecialistQaClickListener = listener;
        // One formatter per adapter with day precision, using the device's default locale and time
        // zone.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }

    SpecialistQaAdapter(ArrayList<SpecialistQa> data, OnSpecialistQaClickListener listener) {
        this.data = data == null ? new ArrayList<SpecialistQa>() : data;
        onSpecialistQaClickListener = listener;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }

    void setData(ArrayList<SpecialistQa> data) {
        this.data = data == null ? new ArrayList<SpecialistQa>() : data;
        notifyDataSetChanged();
    }

    /**
     * Null or empty input changes nothing; otherwise only the appended range is announced.
     */
    void addData(ArrayList<SpecialistQa> data) {
        if (data != null && !data.isEmpty()) {
            int start = this.data.size();
            this.data.addAll(data);
            notifyItemRangeInserted(start, data.size());
        }
    }

    @Override
    @NonNull
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The label is loaded once and cached; a holder is always created before it is bound, so
        // the label is set by the time onBindViewHolder concatenates it.
        if (labelSpecialist == null) {
            labelSpecialist = parent.getResources().getString(R.string.specialist_);
        }

        return new MyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_specialist_qa, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        SpecialistQa qa = data.get(position);

        // 提问者
        Glide.with(holder.avatarIv).load(qa.getIconUrl()).apply(new RequestOptions().
                placeholder(R.drawable.avatar_default).error(R.drawable.avatar_default)).into(holder.avatarIv);
        holder.questionerTv.setText(qa.getBfNickName());

        // 提问日期
        holder.dateTv.setText(formatDate(qa.getIssueDate()));

        // 问题
        holder.questionTv.setText(qa.getIssueTitle());

        // 回答者
        String specialist = labelSpecialist + qa.getName();
        holder.answererTv.setText(specialist);

        // 回答
        holder.answerTv.setText(qa.getAnswerContent());
    }

    private String formatDate(String timestamp) {
        String date = "";
        try {
            // BigDecimal accepts plain or exponent notation, so "1.5E12" becomes "1500000000000"
            // and then that many milliseconds since the epoch. A fractional value, a null or an
            // unparsable string throws and leaves the date empty.
            long time = Long.parseLong(new BigDecimal(timestamp).toPlainString());
            // Formatting a long passes a Number, which SimpleDateFormat reads as epoch
            // milliseconds.
            date = dateFormat.format(time);
        } catch (Exception ignored) {

        }

        // Returns an empty string on any failure, so the date view is cleared instead of keeping a
        // recycled item's value.
        return date;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView avatarIv;
        final TextView questionerTv, dateTv, questionTv, answererTv, answerTv;

        public MyHolder(View itemView) {
            super(itemView);

            avatarIv = itemView.findViewById(R.id.image_view);
            questionerTv = itemView.findViewById(R.id.tv_questioner);
            dateTv = itemView.findViewById(R.id.tv_date);
            questionTv = itemView.findViewById(R.id.tv_question);
            answererTv = itemView.findViewById(R.id.tv_answerer);
            answerTv = itemView.findViewById(R.id.tv_answer);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (onSpecialistQaClickListener != null) {
                int position = getLayoutPosition();
                // Skips taps on a holder that has no layout position.
                if (position != RecyclerView.NO_POSITION) {
                    onSpecialistQaClickListener.onSpecialistQaClick(data.get(position));
                }
            }
        }
    }

    interface OnSpecialistQaClickListener {
        void onSpecialistQaClick(SpecialistQa specialistQa);
    }
}
