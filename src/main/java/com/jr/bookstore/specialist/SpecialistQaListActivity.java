/*
 * Pages through the expert question-and-answer list in a pull-to-refresh RecyclerView. dataPage
 * holds the page to request. A pull resets it to 1, and the wrapper's load-more scroll listener
 * increments it; both then call getData. getData remembers the page it asked for, so its callback
 * replaces the rows for page 1 and appends them for later pages. It then keeps load-more on only
 * while fewer rows are shown than the server's total. On failure the counter steps back, and
 * tapping a row opens the detail screen with that entry's id.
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
import com.jr.bookstore.model.SpecialistQa;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.request.SpecialistRequest;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

public class SpecialistQaListActivity extends BaseActivity implements View.OnClickListener,
        SpecialistQaAdapter.OnSpecialistQaClickListener, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadMoreAdapterWrapper<SpecialistQaAdapter> adapterWrapper;

    /**
     * This is a 1-based page index shared by onLoadMore, onRefresh and both request callbacks.
     */
    private int dataPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_refresh_layout_recycler_title_bar);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.title_specialist_qa_list);
        findViewById(R.id.btn_back).setOnClickListener(this);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // The wrapper's listener is a scroll listener. When it fires, it shows the spinner and
        // asks for the next page.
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
        // The wrapper wraps the source adapter, and the callbacks reach the rows through
        // getSrcAdapter.
        recyclerView.setAdapter(adapterWrapper = new LoadMoreAdapterWrapper<>(new SpecialistQaAdapter(this)));
        recyclerView.addOnScrollListener(loadMoreListener);
        // Posting defers the first load until the view has been attached, so the spinner set here
        // actually appears.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                getData();
            }
        });
        // Pulling down calls onRefresh, which restarts from page 1.
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void onSpecialistQaClick(SpecialistQa specialistQa) {
        Intent intent = new Intent(this, SpecialistQaDetailActivity.class);
        intent.putExtra(SpecialistQaDetailActivity.EXTRA_STRING_ID, specialistQa.getId());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Resetting to 1 makes the callback replace the rows instead of appending them.
        dataPage = 1;
        getData();
    }

    private void getData() {
        // The page is captured at send time, because dataPage can change before the reply arrives.
        // A reply to a page-1 request replaces the rows even if a load-more has since bumped the
        // counter.
        final int page = dataPage;
        RetrofitHelper.create(SpecialistRequest.class)
                .getSpecialistQa(
                        new RequestEntity.Builder()
                                .setPageIndex(dataPage)
                                .setPageSize(Constants.DATA_NUM_PER_PAGE)
                                .build()
                                .toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<SpecialistQa>() {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<SpecialistQa> responseEntity) {
                        ArrayList<SpecialistQa> data = responseEntity.getDatas(SpecialistQa.class);
                        if (page == 1) {
                            adapterWrapper.getSrcAdapter().setData(data);
                        } else {
                            adapterWrapper.getSrcAdapter().addData(data);
                        }
                        // For example, with 20 rows shown and a total row count of 25, load-more
                        // stays on. Once 25 rows are shown, it is turned off.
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
                        // This steps back the live counter, not the captured page. For example, a
                        // failed page-3 load drops dataPage from 3 to 2, so the next load-more
                        // asks for page 3 again. Page 1 is never decremented below 1.
                        if (dataPage > 1) dataPage--;
                    }
                });
    }

}
