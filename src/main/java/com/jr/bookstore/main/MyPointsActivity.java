/*
 * Shows the signed-in user's point history as a paged list with pull-to-refresh and load-more.
 * dataPage holds the page to request: onCreate's posted task and onRefresh reset it to 1, the
 * load-more listener increments it, and getData sends it with the user id, token and page size.
 * The response callback replaces the adapter's rows for page 1 and appends them for later pages.
 * It then turns load-more on or off by comparing the row count with the server's total. A failure
 * rolls dataPage back one step.
 */
package com.jr.bookstore.main;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.custom.LoadMoreAdapterWrapper;
import com.jr.bookstore.model.BonusPoint;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.PersonalRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

public class MyPointsActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * 1-based index of the page most recently requested; it is decremented again on failure, so
     * the next load-more retries that page.
     */
    private int dataPage = 1;
    private LoadMoreAdapterWrapper<PointAdapter> adapterWrapper;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Registered as a scroll listener on the list. The indicator is turned on by hand here because
     * no swipe gesture started this load.
     */
    private LoadMoreAdapterWrapper.OnLoadMoreListener onLoadMoreListener = new LoadMoreAdapterWrapper.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            swipeRefreshLayout.setRefreshing(true);
            dataPage++;
            getData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_refresh_layout_recycler_title_bar);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.fun_my_points);
        findViewById(R.id.btn_back).setOnClickListener(this);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnScrollListener(onLoadMoreListener);
        recyclerView.setAdapter(adapterWrapper = new LoadMoreAdapterWrapper<>(new PointAdapter()));

        // Posting defers the first load until after the current UI pass, so the refresh indicator
        // is set on an attached layout.
        swipeRefreshLayout.post(() -> {
            swipeRefreshLayout.setRefreshing(true);
            dataPage = 1;
            getData();
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * No setRefreshing(true) here, because the swipe gesture that calls this already shows the
     * indicator.
     */
    @Override
    public void onRefresh() {
        dataPage = 1;
        getData();
    }

    private void getData() {
        final int page = dataPage;
        RetrofitHelper.create(PersonalRequest.class)
                .getPoints(new RequestEntity.Builder().setUserId(User.getInstance().getUserId())
                        .setToken(User.getInstance().getToken())
                        .setPageIndex(dataPage).setPageSize(Constants.DATA_NUM_PER_PAGE).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<BonusPoint>() {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<BonusPoint> responseEntity) {
                        final ArrayList<BonusPoint> list = responseEntity.getDatas(BonusPoint.class);
                        // page is the one this request was sent for, whatever dataPage is when
                        // the response arrives.
                        if (page == 1) {
                            adapterWrapper.getSrcAdapter().setData(list);
                        } else {
                            adapterWrapper.getSrcAdapter().addData(list);
                        }
                        // Load-more stays on while fewer rows are shown than the server reports.
                        // With totalRow 25 and 10 rows a page, counts of 10 and 20 enable it and
                        // 25 disables it.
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
                        // Undoes the increment from onLoadMore, so the next scroll asks for the
                        // same page again; a failed page 3 leaves dataPage at 2. Page 1 is never
                        // taken below 1.
                        if (dataPage > 1) dataPage--;
                    }
                });
    }
}
