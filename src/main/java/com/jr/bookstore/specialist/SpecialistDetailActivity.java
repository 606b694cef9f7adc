/*
 * Shows one specialist's profile, fetched by the id passed in the intent. onCreate validates the
 * id and wires the back and expand/collapse buttons, then getData requests the detail. The
 * callback fills the avatar, name and introduction, decides whether the show-more button appears,
 * and lists related resources whose taps open BookDetailActivity. The profile toggles between
 * three lines and its full length through the paired show-more and hide-more buttons, and after
 * each toggle exactly one of them is visible.
 */
package com.jr.bookstore.specialist;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.book.BookDetailActivity;
import com.jr.bookstore.model.Specialist;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.request.SpecialistRequest;
import com.jr.bookstore.util.RetrofitHelper;

/**
 * 专家详情页面
 * <p>
 * Required extra data:
 * {@link #EXTRA_STRING_ID id}: 专家ID
 */
public class SpecialistDetailActivity extends BaseActivity implements View.OnClickListener, SpecialistRelatedAdapter.OnItemClickListener {

    /**
     * Required extra key; callers put the specialist id under it.
     */
    public static final String EXTRA_STRING_ID = "id";

    private TextView profileTv;
    private View showMoreBtn, hideMoreBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specialist_detail);

        String id = getIntent().getStringExtra(EXTRA_STRING_ID);
        // A missing or empty id gets a toast, finish and an early return, so no views are wired
        // and no request is sent.
        if (TextUtils.isEmpty(id)) {
            Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        findViewById(R.id.btn_back).setOnClickListener(this);

        profileTv = findViewById(R.id.tv_profile);
        showMoreBtn = findViewById(R.id.btn_show_more);
        hideMoreBtn = findViewById(R.id.btn_hide_more);
        showMoreBtn.setOnClickListener(this);
        hideMoreBtn.setOnClickListener(this);

        getData(id);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            finish();
        } else if (view.getId() == R.id.btn_show_more) {
            showMoreBtn.setVisibility(View.GONE);
            hideMoreBtn.setVisibility(View.VISIBLE);
            // 999 lines works as no practical limit, so the whole introduction is shown.
            profileTv.setMaxLines(999);
        } else if (view.getId() == R.id.btn_hide_more) {
            showMoreBtn.setVisibility(View.VISIBLE);
            hideMoreBtn.setVisibility(View.GONE);
            // Collapses the introduction back to three lines.
            profileTv.setMaxLines(3);
        }
    }

    private void getData(String id) {
        RetrofitHelper.create(SpecialistRequest.class).getSpecialistDetail(
                new RequestEntity.Builder().setId(id).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Specialist>(this, true) {

                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Specialist> responseEntity) {
                        // getData returns a single object here, unlike the list-returning getDatas
                        // used by the list screens.
                        Specialist specialist = responseEntity.getData(Specialist.class);
                        Glide.with(SpecialistDetailActivity.this).setDefaultRequestOptions(
                                new RequestOptions().error(R.drawable.avatar_default).placeholder(R.drawable.avatar_default))
                                .load(specialist.getPhotoUrl()).into((ImageView) findViewById(R.id.iv_avatar));

                        ((TextView) findViewById(R.id.tv_specialist)).setText(specialist.getName());

                        profileTv.setText(specialist.getIntroduce());
                        // Asks the text layout how many characters were replaced by an ellipsis on
                        // the last shown line. For an introduction that needs five lines under a
                        // three-line limit, that count is above zero and the show-more button
                        // appears; otherwise the button stays as the layout set it.
                        if (profileTv.getLayout().getEllipsisCount(profileTv.getLineCount() - 1) > 0) {
                            // 简介字数超过3行
                            showMoreBtn.setVisibility(View.VISIBLE);
                        }

                        RecyclerView relatedRecyclerView = findViewById(R.id.rv_related_resources);
                        relatedRecyclerView.setLayoutManager(new LinearLayoutManager(SpecialistDetailActivity.this));
                        // Related items come straight from the detail response, so no separate
                        // request is needed.
                        relatedRecyclerView.setAdapter(new SpecialistRelatedAdapter(specialist.getRelate(), SpecialistDetailActivity.this));
                    }
                });
    }

    @Override
    public void onItemClick(Specialist.Related related) {
        Intent intent = new Intent(this, BookDetailActivity.class);
        // The related item's relateId is sent as the book id under the key "id".
        intent.putExtra("id", related.getRelateId());
        startActivity(intent);
    }
}
