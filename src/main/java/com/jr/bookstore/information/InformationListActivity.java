/*
 * Shows a paged list of information for the programa named in the intent. Page 1 is loaded when
 * the screen starts and on each pull-to-refresh, and it replaces the adapter's rows. Scrolling to
 * the end raises dataPage and appends the next page. After each good response, load-more stays
 * enabled only while fewer rows are shown than the server's total. A failed request rolls dataPage
 * back one, but not below 1.
 */
package com.jr.bookstore.information;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.custom.LoadMoreAdapterWrapper;
import com.jr.bookstore.model.Information;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.request.InformationRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

/**
 * 消息列表
 */
public class InformationListActivity extends BaseActivity
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener
        , InformationAdapter.OnInformationClickListener {
    /**
     * The value is one of TYPE_WATER or TYPE_PUBLISH. It is sent unchanged as the programa of every request.
     */
    public static final String EXTRA_STRING_TYPE = "type";
    public static final String TYPE_WATER = "water";
    public static final String TYPE_PUBLISH = "publish";

    /**
     * Non-empty after onCreate returns normally; it is sent as the programa of each request.
     */
    private String type;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadMoreAdapterWrapper<InformationAdapter> adapterWrapper;
    /**
     * The 1-based index of the page last requested. Refresh resets it, load-more increments it and
     * a failure decrements it.
     */
    private int dataPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_refresh_layout_recycler_title_bar2);
        type = getIntent().getStringExtra(EXTRA_STRING_TYPE);
        if (TextUtils.isEmpty(type)) {
            Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.title_information_list);
        findViewById(R.id.btn_back).setOnClickListener(this);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapterWrapper = new LoadMoreAdapterWrapper<>(new InformationAdapter(this));
        recyclerView.setAdapter(adapterWrapper);
        // The loadMoreListener field is initialised when the activity object is built, so it is
        // non-null by the time onCreate runs.
        recyclerView.addOnScrollListener(loadMoreListener);
        // Posting defers the first load until the layout is attached, so the refresh indicator
        // turned on here is shown during it.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                getData();
            }
        });

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // Back to page 1, so the response replaces the list instead of appending.
        dataPage = 1;
        getData();
    }

    @Override
    public void onInformationClick(Information information) {
        Intent intent = new Intent(this, InformationDetailActivity.class);
        intent.putExtra(InformationDetailActivity.EXTRA_STRING_ID, information.getId());
        startActivity(intent);
    }

    private LoadMoreAdapterWrapper.OnLoadMoreListener loadMoreListener = new LoadMoreAdapterWrapper.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            swipeRefreshLayout.setRefreshing(true);
            // Incremented before the request, so it asks for the next page; after pages 1 and 2,
            // the next load requests page 3.
            ++dataPage;
            getData();
        }
    };

    private void getData() {
        // Captured at send time so the response handler knows which page it answers.
        final int page = dataPage;
        RequestEntity requestEntity = new RequestEntity.Builder()
                .setPrograma(type)
                .setPageIndex(dataPage)
                .setPageSize(Constants.DATA_NUM_PER_PAGE)
                .build();
        RetrofitHelper.create(InformationRequest.class)
                .getInformationList(requestEntity.toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Information>() {
            @Override
            public void onResponseRight(@NonNull ResponseEntity<Information> responseEntity) {
                ArrayList<Information> list = responseEntity.getDatas(Information.class);
                // The page is the one the request was sent for, whatever dataPage is by now.
                if (page == 1) {
                    adapterWrapper.getSrcAdapter().setData(list);
                } else {
                    adapterWrapper.getSrcAdapter().addData(list);
                }
                // For example, 20 rows shown with a totalRow of 25 keeps load-more on, while 25
                // rows shown turns it off.
                if (adapterWrapper.getSrcAdapter().getItemCount() < responseEntity.getTotalRow()) {
                    adapterWrapper.enableLoadMore(true);
                } else {
                    adapterWrapper.enableLoadMore(false);
                }
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponseWrongOrError(String msg) {
                swipeRefreshLayout.setRefreshing(false);
                // Undoes the increment so the next load-more retries the same page. For example,
                // if page 3 fails, dataPage returns to 2 and the next load asks for page 3 again.
                if (dataPage > 1) dataPage--;
            }
        });
    }
}
