/*
 * Shows a single expert question-and-answer entry, looked up by the id passed in the launching
 * Intent. onCreate checks that id first. A missing or empty id shows an error toast and closes the
 * screen. Otherwise it wires the back button and calls getData, which asks the server for the
 * entry. The response callback fills the avatar, asker, date, question and answer views in one
 * pass. transDateFromLong is a static helper that turns the entry's timestamp string into a
 * yyyy-MM-dd date for display.
 */
package com.jr.bookstore.specialist;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.model.SpecialistQa;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.request.SpecialistRequest;
import com.jr.bookstore.util.RetrofitHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SpecialistQaDetailActivity extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_STRING_ID = "id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specialist_qa_detail);
        String id = getIntent().getStringExtra(EXTRA_STRING_ID);
        if (TextUtils.isEmpty(id)) {
            Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT).show();
            // Closing here also skips the back-button wiring and the request, so nothing is ever
            // loaded for a bad id.
            finish();
        } else {
            findViewById(R.id.btn_back).setOnClickListener(this);
            getData(id);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    private void getData(String id) {
        // The id is sent as an encoded RequestEntity string. The callback only fills the views
        // when the server reports a correct response.
        RetrofitHelper.create(SpecialistRequest.class)
                .getSpecialistQaDetail(new RequestEntity.Builder()
                        .setId(id)
                        .build()
                        .toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<SpecialistQa>(this, true) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<SpecialistQa> responseEntity) {
                        // The reply carries a single object, so it is read with getData rather
                        // than the list form getDatas.
                        SpecialistQa data = responseEntity.getData(SpecialistQa.class);
                        ImageView respondentIconImageView = findViewById(R.id.image_view);
                        // The default avatar is shown while the image loads and stays if the load
                        // fails.
                        Glide.with(respondentIconImageView)
                                .load(data.getIconUrl())
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.avatar_default)
                                        .error(R.drawable.avatar_default))
                                .into(respondentIconImageView);
                        ((TextView) findViewById(R.id.tv_questioner)).setText(data.getBfNickName());
                        ((TextView) findViewById(R.id.tv_date)).setText(transDateFromLong(data.getIssueDate()));
                        ((TextView) findViewById(R.id.tv_question_title)).setText(data.getIssueTitle());
                        ((TextView) findViewById(R.id.tv_question_content)).setText(data.getIssueContent());
                        // The answerer line is the specialist_ label string followed directly by
                        // the expert's name.
                        String respondent = getString(R.string.specialist_) + data.getName();
                        ((TextView) findViewById(R.id.tv_answerer)).setText(respondent);
                        ((TextView) findViewById(R.id.tv_answer)).setText(data.getAnswerContent());
                    }
                });
    }

    /**
     * Formats a millisecond timestamp string as yyyy-MM-dd; returns "" for empty or unparsable input.
     */
    @NonNull
    public static String transDateFromLong(String date) {
        String result = "";
        if (date != null && !date.isEmpty()) {
            long time;
            try {
                // Parsing through BigDecimal first accepts exponent forms. For example, "1.5E12"
                // becomes "1500000000000", which parses. A value with a fraction, such as
                // "1500000000000.5", keeps its fraction in toPlainString, so parseLong throws and
                // the method returns "".
                time = Long.parseLong(new BigDecimal(date).toPlainString());
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }
            // The timestamp is treated as milliseconds and formatted in the device's default time
            // zone and locale.
            result = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(time);
        }
        return result;
    }

}
