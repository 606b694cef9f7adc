/*
 * Pages through the expert viewpoint list inside a pull-to-refresh RecyclerView, backed by
 * SpecialistViewpointAdapter inside a load-more wrapper. dataPage tracks the page to fetch.
 * Pulling down resets it to 1, and scrolling to the end through the wrapper's listener advances
 * it; both paths then call getData. The request callback uses the page captured at send time to
 * choose setData or addData. It then enables load-more only while the shown count is below the
 * server's total. A failed request rolls the counter back one page, and tapping a row opens the
 * detail screen with that viewpoint's id.
 */
package com.jr.bookstore.specialist;

import android.content.Intent;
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
import com.jr.bookstore.model.SpecialistViewpoint;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.request.SpecialistRequest;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

public class SpecialistViewpointListActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, SpecialistViewpointAdapter.OnSpecialistViewpointClickListener {

    /**
     * The spinner is shared by the first load, pull-to-refresh and load-more. Both request
     * callbacks hide it.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The callbacks reach the wrapped adapter through getSrcAdapter and switch load-more on and
     * off on the wrapper.
     */
    private LoadMoreAdapterWrapper<SpecialistViewpointAdapter> adapterWrapper;

    /**
     * This is a 1-based page index changed by onLoadMore, onRefresh and the failure callback.
     */
    private int dataPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_refresh_layout_recycler_title_bar);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.title_specialist_viewpoint_list);
        findViewById(R.id.btn_back).setOnClickListener(this);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // Assigned as a scroll listener. When the wrapper decides the end is reached, it shows the
        // spinner and requests the next page.
        RecyclerView.OnScrollListener loadMoreListener = new LoadMoreAdapterWrapper.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                swipeRefreshLayout.setRefreshing(true);
                dataPage++;
                getData();
            }
        };
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The activity itself is the row click listener, so taps come back to
        // onSpecialistViewpointClick.
        recyclerView.setAdapter(adapterWrapper = new LoadMoreAdapterWrapper<>(new SpecialistViewpointAdapter(this)));
        recyclerView.addOnScrollListener(loadMoreListener);
        // The first load runs in a post, so it starts after the view is attached and the spinner
        // set here is visible.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                getData();
            }
        });
        // Swipe gestures call onRefresh, which reloads from page 1.
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void onSpecialistViewpointClick(SpecialistViewpoint specialistViewpoint) {
        Intent intent = new Intent(this, SpecialistViewpointDetailActivity.class);
        intent.putExtra(SpecialistViewpointDetailActivity.EXTRA_STRING_ID, specialistViewpoint.getId());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Going back to 1 makes the reply replace the rows rather than add to them.
        dataPage = 1;
        getData();
    }

    private void getData() {
        // The value is captured because dataPage can move before the reply comes back. The branch
        // below must follow the page that was actually requested.
        final int page = dataPage;
        RetrofitHelper.create(SpecialistRequest.class)
                .getSpecialistViewpoint(
                        new RequestEntity.Builder()
                                .setPageIndex(dataPage)
                                .setPageSize(Constants.DATA_NUM_PER_PAGE)
                                .build()
                                .toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<SpecialistViewpoint>() {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<SpecialistViewpoint> responseEntity) {
                        ArrayList<SpecialistViewpoint> data = responseEntity.getDatas(SpecialistViewpoint.class);
                        // A page-1 reply replaces all rows. Any later page is appended, and an
                        // empty later page adds nothing.
                        if (page == 1) {
                            adapterWrapper.getSrcAdapter().setData(data);
                        } else {
                            adapterWrapper.getSrcAdapter().addData(data);
                        }
                        // For example, with 30 rows shown and a total of 30, load-more is switched
                        // off. With 20 of 30 shown, it stays on.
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
                        // The rollback uses the live counter. A failed page-2 load returns
                        // dataPage to 1, so the next scroll retries page 2, and page 1 never goes
                        // below 1.
                        if (dataPage > 1) dataPage--;
                    }
                });
    }

}
