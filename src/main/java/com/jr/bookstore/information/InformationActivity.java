/*
 * Shows an information centre with two previews. Each preview is filled by its own request for the
 * first three items of a programa, "water" or "publish", and shown in its own RecyclerView. Each
 * type button opens InformationListActivity for that programa. Tapping a preview item opens
 * InformationDetailActivity with the item's id. The two requests are independent, so either list
 * may appear first.
 */
package com.jr.bookstore.information;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.model.Information;
import com.jr.bookstore.request.InformationRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

/**
 * 信息中心
 */

public class InformationActivity extends BaseActivity
        implements View.OnClickListener, InformationAdapter.OnInformationClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_information_type_0).setOnClickListener(this);
        // Both previews are requested while the screen is created. The response callback looks up
        // the RecyclerView, so the content view must already be set here.
        getData("water");
        findViewById(R.id.btn_information_type_1).setOnClickListener(this);
        getData("publish");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_information_type_0) {
            // "water" and "publish" match InformationListActivity.TYPE_WATER and TYPE_PUBLISH, so each
            // button opens the full list for the type it previews.
            Intent intent = new Intent(this, InformationListActivity.class);
            intent.putExtra(InformationListActivity.EXTRA_STRING_TYPE, "water");
            startActivity(intent);
        } else if (v.getId() == R.id.btn_information_type_1) {
            Intent intent = new Intent(this, InformationListActivity.class);
            intent.putExtra(InformationListActivity.EXTRA_STRING_TYPE, "publish");
            startActivity(intent);
        }
    }

    @Override
    public void onInformationClick(Information information) {
        // InformationDetailActivity needs a non-empty id; without one it shows a toast and closes.
        Intent intent = new Intent(this, InformationDetailActivity.class);
        intent.putExtra(InformationDetailActivity.EXTRA_STRING_ID, information.getId());
        startActivity(intent);
    }

    /**
     * Requests page 1 with a page size of 3 for the given programa. On a good response, "water"
     * fills rv_information_type_0 and any other type fills rv_information_type_1. Each response
     * sets a new layout manager and adapter.
     */
    private void getData(final String type) {
        RequestEntity requestEntity = new RequestEntity.Builder()
                .setPrograma(type)
                .setPageIndex(1)
                .setPageSize(3)
                .build();
        RetrofitHelper.create(InformationRequest.class)
                .getInformationList(requestEntity.toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Information>() {
            @Override
            public void onResponseRight(@NonNull ResponseEntity<Information> responseEntity) {
                // A null list is accepted, because InformationAdapter replaces null with an empty
                // list.
                ArrayList<Information> list = responseEntity.getDatas(Information.class);
                RecyclerView recyclerView = findViewById(TextUtils.equals(type, "water") ?
                        R.id.rv_information_type_0 : R.id.rv_information_type_1);
                recyclerView.setLayoutManager(new LinearLayoutManager(InformationActivity.this));
                recyclerView.setAdapter(new InformationAdapter(list, InformationActivity.this));
            }
        });
    }
}
