/*
 * Shows all specialists in a three-column grid with pull-to-refresh and load-more paging. dataPage
 * holds the page to request: onRefresh resets it to 1, the load-more listener increments it, and
 * both call getData. The callback replaces the adapter's list for page 1 and appends for later
 * pages. It then enables load-more only while fewer items are held than the server's total. On
 * failure it stops the spinner and steps the page back, so the next load-more retries that page.
 */
package com.jr.bookstore.specialist;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.custom.LoadMoreAdapterWrapper;
import com.jr.bookstore.model.Specialist;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.request.SpecialistRequest;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

/**
 * 专家列表页面
 */
public class SpecialistListActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, SpecialistAdapter.OnSpecialistClickListener {

    /**
     * 专家列表加载更多封装
     */
    private LoadMoreAdapterWrapper<SpecialistAdapter> adapterWrapper;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * 请求数据加载的页码
     */
    private int dataPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specialist_list);

        findViewById(R.id.btn_back).setOnClickListener(this);

        // 下拉刷新
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // 列表
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The adapter starts with an empty list and is filled only through the wrapper's
        // getSrcAdapter in getData.
        recyclerView.setAdapter(adapterWrapper = new LoadMoreAdapterWrapper<>(new SpecialistAdapter(this)));
        // loadMoreListener is set by a field initializer, so it already exists when onCreate runs
        // even though it is declared further down.
        recyclerView.addOnScrollListener(loadMoreListener);

        // 手动刷新一次
        swipeRefreshLayout.post(() -> {
            swipeRefreshLayout.setRefreshing(true);
            getData();
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void onSpecialistClick(Specialist specialist) {
        Intent intent = new Intent(this, SpecialistDetailActivity.class);
        intent.putExtra(SpecialistDetailActivity.EXTRA_STRING_ID, specialist.getId());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        dataPage = 1;
        getData();
    }

    /**
     * 获取请求数据
     */
    private void getData() {
        final int page = dataPage;
        RetrofitHelper.create(SpecialistRequest.class)
                .getSpecialist(new RequestEntity.Builder().setPageIndex(dataPage).setPageSize(Constants.DATA_NUM_PER_PAGE).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Specialist>() {

                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Specialist> responseEntity) {
                        ArrayList<Specialist> specialists = responseEntity.getDatas(Specialist.class);

                        // page is the one this request was sent for, whatever dataPage is when
                        // the response arrives.
                        if (page == 1) {
                            adapterWrapper.getSrcAdapter().setData(specialists);
                        } else {
                            adapterWrapper.getSrcAdapter().addData(specialists);
                        }

                        // For example, with a server total of 25 rows, holding 20 items keeps
                        // load-more enabled and holding 25 disables it.
                        if (adapterWrapper.getSrcAdapter().getItemCount() < responseEntity.getTotalRow()) {
                            adapterWrapper.enableLoadMore(true);
                        } else {
                            adapterWrapper.enableLoadMore(false);
                        }

                        // Stops the spinner that the pull, the initial post or onLoadMore turned
                        // on.
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onResponseWrongOrError(String msg) {
                        swipeRefreshLayout.setRefreshing(false);
                        // Undoes the increment made by onLoadMore so the next attempt asks for the
                        // same page; page 1 is never decremented.
                        if (dataPage > 1) dataPage--;
                    }
                });
    }

    /**
     * 专家列表加载更多监听器
     */
    private LoadMoreAdapterWrapper.OnLoadMoreListener loadMoreListener =
            new LoadMoreAdapterWrapper.OnLoadMoreListener() {

                @Override
                public void onLoadMore() {
                    swipeRefreshLayout.setRefreshing(true);

                    // The page is advanced before the request; a failed request rolls it back in
                    // onResponseWrongOrError.
                    dataPage++;
                    getData();
                }
            };
}
