/*
 * Shows one information article fetched by the id in the intent: its title, an optional image
 * loaded with Glide, the posting date and HTML content with tappable links. A missing id closes
 * the screen with a toast before any request is sent. The content is set twice. It is set once
 * right away from transHtmlContent, then again on the UI thread when the converter reports loading
 * finished, this time with a null listener so no further callback is registered.
 */
package com.jr.bookstore.information;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.model.Information;
import com.jr.bookstore.pub.Tools;
import com.jr.bookstore.request.InformationRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 信息文章详情
 */

public class InformationDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Extra key for the article id; the value must be non-empty or the activity closes at once.
     */
    public static final String EXTRA_STRING_ID = "id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_detail);
        String id = getIntent().getStringExtra(EXTRA_STRING_ID);
        if (TextUtils.isEmpty(id)) {
            Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        findViewById(R.id.btn_back).setOnClickListener(this);
        getData(id);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    private void getData(String id) {
        RequestEntity requestEntity = new RequestEntity.Builder()
                .setId(id)
                .build();
        RetrofitHelper.create(InformationRequest.class)
                .getInformationDetail(requestEntity.toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Information>() {
            @Override
            public void onResponseRight(@NonNull ResponseEntity<Information> responseEntity) {
                final Information data = responseEntity.getData(Information.class);
                ((TextView) findViewById(R.id.tv_title)).setText(data.getTitle());
                // A null or empty image URL hides the image view. Otherwise Glide shows
                // img_default while loading and img_fail if the load fails.
                if (TextUtils.isEmpty(data.getImgUrl())) {
                    findViewById(R.id.iv_image).setVisibility(View.GONE);
                } else {
                    Glide.with(InformationDetailActivity.this)
                            .setDefaultRequestOptions(new RequestOptions()
                                    .error(R.drawable.img_fail)
                                    .placeholder(R.drawable.img_default))
                            .load(data.getImgUrl())
                            .into((ImageView) findViewById(R.id.iv_image));
                }
                ((TextView) findViewById(R.id.tv_date)).setText(formatDate(data.getCreateDate()));
                final TextView contentTv = findViewById(R.id.tv_content);
                // LinkMovementMethod makes link spans in the converted text respond to taps.
                contentTv.setMovementMethod(LinkMovementMethod.getInstance());
                contentTv.setText(Tools.transHtmlContent(
                        InformationDetailActivity.this
                        , data.getContent()
                        , new Tools.OnHtmlLoadListener() {
                            @Override
                            public void onHtmlLoaded(Object htmlContent) {
                                // View updates belong on the main thread; runOnUiThread runs the
                                // code at once if it is already there and posts it otherwise.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The null listener means this second conversion registers
                                        // no callback, which ends the reload cycle.
                                        contentTv.setText(Tools.transHtmlContent(
                                                InformationDetailActivity.this
                                                , data.getContent()
                                                , null));
                                    }
                                });
                            }
                        }));
            }
        });
    }

    /**
     * Uses the same parsing as the list adapter, prefixed with label_posting_date. On any failure,
     * including a null or fractional timestamp, only the label is returned.
     */
    private String formatDate(String dateStr) {
        String strDate;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            long timeInMillis = Long.parseLong(new BigDecimal(dateStr).toPlainString());
            strDate = getString(R.string.label_posting_date) + dateFormat.format(timeInMillis);
        } catch (Exception e) {
            strDate = getString(R.string.label_posting_date);
        }

        return strDate;
    }
}
