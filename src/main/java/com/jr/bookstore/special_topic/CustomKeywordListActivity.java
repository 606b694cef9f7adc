/*
 * Shows a two-column, paged list of custom topic keywords fetched with
 * SpecialTopicRequest.getCustomKeywords. Each keyword record is copied into a SpecialTopic holding
 * only its name, so TopicNameAdapter can draw it. Paging works as in the book list: refresh
 * restarts at page one, scroll-driven load-more raises dataPage, and a failure rolls it back.
 * Tapping a keyword opens CustomBookListActivity with that name as the keyword.
 */
package com.jr.bookstore.special_topic;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.custom.LoadMoreAdapterWrapper;
import com.jr.bookstore.model.Other;
import com.jr.bookstore.model.SpecialTopic;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.request.SpecialTopicRequest;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

public class CustomKeywordListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, TopicNameAdapter.OnTopicClickListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadMoreAdapterWrapper<TopicNameAdapter> adapterWrapper;

    /**
     * One-based page index shared by refresh, load-more and the reply callbacks.
     */
    private int dataPage = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_topic_list);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.title_custom_special_topic_keyword_list);
        findViewById(R.id.btn_back).setOnClickListener(this);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // Two columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapterWrapper = new LoadMoreAdapterWrapper<>(new TopicNameAdapter(this)));
        recyclerView.addOnScrollListener(onLoadMoreListener);

        // Posted so the first load and the spinner start after the view is attached.
        swipeRefreshLayout.post(() -> {
            swipeRefreshLayout.setRefreshing(true);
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

    @Override
    public void onRefresh() {
        // Back to page 1 so the reply replaces the shown keywords.
        dataPage = 1;
        getData();
    }

    private void getData() {
        // Keeps the requested page, since dataPage can change while the call is in flight.
        final int page = dataPage;
        RetrofitHelper.create(SpecialTopicRequest.class)
                .getCustomKeywords(new RequestEntity.Builder()
                        .setPageIndex(dataPage)
                        .setPageSize(Constants.DATA_NUM_PER_PAGE)
                        .build()
                        .toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Other>(this){
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Other> responseEntity) {
                        ArrayList<Other> keywords = responseEntity.getDatas(Other.class);
                        // Only the name is copied; every other SpecialTopic field stays at its
                        // default.
                        ArrayList<SpecialTopic> list = new ArrayList<>();
                        for (Other other : keywords) {
                            SpecialTopic topic = new SpecialTopic();
                            topic.setName(other.getName());
                            list.add(topic);
                        }
                        if (page == 1) {
                            adapterWrapper.getSrcAdapter().setData(list);
                        } else {
                            adapterWrapper.getSrcAdapter().addData(list);
                        }
                        // Load-more stays enabled until the adapter holds as many items as the
                        // server's total row count, for example 10 of 30 keeps it on and 30 of 30
                        // turns it off.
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
                        // Reverts the raise from onLoadMore so the failed page is asked for again
                        // next time; page 1 is never lowered.
                        if (dataPage > 1) dataPage--;
                    }
                });
    }

    /**
     * Raises the page before fetching so the request carries the next index.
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
    public void onTopicClick(SpecialTopic specialTopic) {
        Intent intent = new Intent(this, CustomBookListActivity.class);
        intent.putExtra(CustomBookListActivity.EXTRA_STRING_KEYWORD, specialTopic.getName());
        startActivity(intent);
    }
}
