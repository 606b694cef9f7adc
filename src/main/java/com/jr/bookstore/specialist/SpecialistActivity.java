/*
 * Builds a landing screen with three previews: a horizontal strip of specialists plus short
 * vertical lists of viewpoints and Q&A entries, each filled by its own asynchronous request
 * started in onCreate. The section buttons open the matching full-list activity. Item taps come
 * back through the three adapter listener interfaces this activity implements, and each opens a
 * detail activity with the tapped item's id as an extra. The requests do not depend on one
 * another; each callback finds its RecyclerView and installs a layout manager and adapter only
 * when onResponseRight runs, so a section shows nothing until then.
 */
package com.jr.bookstore.specialist;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.model.Specialist;
import com.jr.bookstore.model.SpecialistQa;
import com.jr.bookstore.model.SpecialistViewpoint;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.request.SpecialistRequest;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

public class SpecialistActivity extends BaseActivity implements View.OnClickListener,
        SpecialistAdapter.OnSpecialistClickListener, SpecialistViewpointAdapter.OnSpecialistViewpointClickListener,
        SpecialistQaAdapter.OnSpecialistQaClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specialist);

        // 返回按钮
        findViewById(R.id.btn_back).setOnClickListener(this);

        // 专家和写作团队
        findViewById(R.id.btn_specialist_and_writer).setOnClickListener(this);
        // The request is sent before the other sections are wired; since each callback touches
        // only its own RecyclerView, the three responses may arrive in any order.
        getSpecialistData();

        // 专家观点
        findViewById(R.id.btn_specialist_viewpoint).setOnClickListener(this);
        getSpecialistViewpointData();

        // 专家问答
        findViewById(R.id.btn_specialist_qa).setOnClickListener(this);
        getSpecialistQaData();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view id; the three section buttons start their list activities
        // without extras, and any other id does nothing.
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_specialist_and_writer:
                startActivity(new Intent(this, SpecialistListActivity.class));
                break;

            case R.id.btn_specialist_qa:
                startActivity(new Intent(this, SpecialistQaListActivity.class));
                break;

            case R.id.btn_specialist_viewpoint:
                startActivity(new Intent(this, SpecialistViewpointListActivity.class));
                break;

            default:
                break;
        }
    }

    @Override
    public void onSpecialistClick(Specialist specialist) {
        Intent intent = new Intent(this, SpecialistDetailActivity.class);
        // SpecialistDetailActivity reads the id under this key and finishes with an error toast if
        // it is missing or empty.
        intent.putExtra(SpecialistDetailActivity.EXTRA_STRING_ID, specialist.getId());
        startActivity(intent);
    }

    @Override
    public void onSpecialistViewpointClick(SpecialistViewpoint specialistViewpoint) {
        Intent intent = new Intent(this, SpecialistViewpointDetailActivity.class);
        // The viewpoint and Q&A detail screens get the id under the literal key "id" rather than a
        // shared constant.
        intent.putExtra("id", specialistViewpoint.getId());
        startActivity(intent);
    }

    @Override
    public void onSpecialistQaClick(SpecialistQa specialistQa) {
        Intent intent = new Intent(this, SpecialistQaDetailActivity.class);
        intent.putExtra("id", specialistQa.getId());
        startActivity(intent);
    }

    private void getSpecialistData() {
        // Asks for page 1 with 10 items; this screen never requests further pages, because the
        // full list lives in SpecialistListActivity.
        RetrofitHelper.create(SpecialistRequest.class)
                .getSpecialist(new RequestEntity.Builder().setPageIndex(1).setPageSize(10).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Specialist>() {

                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Specialist> responseEntity) {
                        RecyclerView specialistRecyclerView = findViewById(R.id.rv_specialist_and_writer);
                        // The horizontal manager must be set before setAdapter: SpecialistAdapter
                        // reads the orientation in onAttachedToRecyclerView, which setAdapter
                        // triggers, and uses it to inflate the horizontal item layout.
                        specialistRecyclerView.setLayoutManager(new LinearLayoutManager(SpecialistActivity.this, LinearLayoutManager.HORIZONTAL, false));
                        specialistRecyclerView.setAdapter(new SpecialistAdapter(responseEntity.getDatas(Specialist.class), SpecialistActivity.this));
                    }
                });
    }

    private void getSpecialistViewpointData() {
        // Only three viewpoints are fetched as a preview; the section button opens the full list.
        RetrofitHelper.create(SpecialistRequest.class)
                .getSpecialistViewpoint(new RequestEntity.Builder().setPageIndex(1).setPageSize(3).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<SpecialistViewpoint>() {

                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<SpecialistViewpoint> responseEntity) {
                        ArrayList<SpecialistViewpoint> viewpoints = responseEntity.getDatas(SpecialistViewpoint.class);
                        RecyclerView viewpointRecyclerView = findViewById(R.id.rv_specialist_viewpoint);
                        // The single-argument LinearLayoutManager is vertical, so the preview
                        // items stack.
                        viewpointRecyclerView.setLayoutManager(new LinearLayoutManager(SpecialistActivity.this));
                        viewpointRecyclerView.setAdapter(new SpecialistViewpointAdapter(viewpoints, SpecialistActivity.this));
                    }
                });
    }

    private void getSpecialistQaData() {
        // Mirrors the viewpoint request: first page, three Q&A entries, shown in a vertical list
        // whose taps go to onSpecialistQaClick.
        RetrofitHelper.create(SpecialistRequest.class)
                .getSpecialistQa(new RequestEntity.Builder().setPageIndex(1).setPageSize(3).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<SpecialistQa>() {

                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<SpecialistQa> responseEntity) {
                        ArrayList<SpecialistQa> qas = responseEntity.getDatas(SpecialistQa.class);
                        RecyclerView qaRecyclerView = findViewById(R.id.rv_specialist_qa);
                        qaRecyclerView.setLayoutManager(new LinearLayoutManager(SpecialistActivity.this));
                        qaRecyclerView.setAdapter(new SpecialistQaAdapter(qas, SpecialistActivity.this));
                    }
                });
    }
}
