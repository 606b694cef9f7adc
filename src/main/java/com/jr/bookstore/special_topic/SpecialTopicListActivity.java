/*
 * Lists special topics by name in a two-column grid, fetched page by page from the server. A swipe
 * refresh reloads page 1 and replaces the list. Scrolling to the end loads the next page and
 * appends it, for as long as the server's total says more remain. After each first page, a
 * separately fetched custom entry is appended. Tapping that entry opens the custom keyword list,
 * and tapping any other topic opens its detail screen.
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

/**
 * 专题列表
 */
public class SpecialTopicListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, TopicNameAdapter.OnTopicClickListener {
    private LoadMoreAdapterWrapper<TopicNameAdapter> adapterWrapper;
    /**
     * The page number is 1-based. Load-more raises it before each request, and a failed request
     * lowers it again.
     */
    private int dataPage = 1;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * This object is both the wrapper's load-more hook and the RecyclerView scroll listener. It
     * shows the spinner and asks for the next page.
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
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_topic_list);
        findViewById(R.id.btn_back).setOnClickListener(this);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // The topic adapter is wrapped so that the wrapper can add load-more handling around its
        // rows; getSrcAdapter reaches the inner adapter again.
        adapterWrapper = new LoadMoreAdapterWrapper<>(new TopicNameAdapter(this));
        recyclerView.setAdapter(adapterWrapper);
        recyclerView.addOnScrollListener(onLoadMoreListener);

        // The first load runs from a posted message, after onCreate returns, and shows the refresh
        // spinner before it starts.
        swipeRefreshLayout.post(() -> {
            swipeRefreshLayout.setRefreshing(true);
            getData();
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 makes the response replace the list instead of appending to it.
        dataPage = 1;
        getData();
    }

    private void getData() {
        // The page is copied so the response is handled as the page it asked for, even if dataPage
        // changes while the request is in flight.
        final int page = dataPage;
        RetrofitHelper.create(SpecialTopicRequest.class).getSpecialTopics(new RequestEntity.Builder()
                .setPageIndex(dataPage).setPageSize(Constants.DATA_NUM_PER_PAGE).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<SpecialTopic>(this) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<SpecialTopic> responseEntity) {
                        ArrayList<SpecialTopic> data = responseEntity.getDatas(SpecialTopic.class);
                        if (page == 1) {
                            adapterWrapper.getSrcAdapter().setData(data);
                            // The custom entry is fetched only after a first page, so it sits
                            // after the first page's topics. Topics from later pages are appended
                            // after it.
                            getCustomTitle();
                        } else adapterWrapper.getSrcAdapter().addData(data);
                        // Load more stays enabled while fewer topics are loaded than the server's
                        // total. Pages are counted, as the adapter also holds the custom entry. For
                        // example, 40 topics of 57 keeps it on, and page 3 of 57 turns it off.
                        if (page * Constants.DATA_NUM_PER_PAGE < responseEntity.getTotalRow())
                            adapterWrapper.enableLoadMore(true);
                        else adapterWrapper.enableLoadMore(false);
                        // The spinner is stopped only after the list and the load-more state are
                        // updated.
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onResponseWrongOrError(String msg) {
                        swipeRefreshLayout.setRefreshing(false);
                        // Only load-more pages are rolled back, so the next scroll asks for the
                        // same page again. For example, a failed page 3 sets dataPage back to 2,
                        // and the next load-more requests page 3 again.
                        if (dataPage > 1) dataPage--;
                    }
                });
    }

    private void getCustomTitle() {
        RetrofitHelper.create(SpecialTopicRequest.class).getCustomSpecialTopicTitle()
                .enqueue(new RetrofitHelper.ResponseRightCallback<Other>(this) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Other> responseEntity) {
                        // The custom entry is built with only its name set, and onTopicClick uses
                        // a null id to tell it apart from server topics.
                        SpecialTopic specialTopic = new SpecialTopic();
                        specialTopic.setName(responseEntity.getData(Other.class).getName());
                        adapterWrapper.getSrcAdapter().addData(specialTopic);
                    }
                });
    }

    @Override
    public void onTopicClick(SpecialTopic specialTopic) {
        // An entry without an id is the custom entry added by getCustomTitle.
        if (specialTopic.getId() == null)
            startActivity(new Intent(SpecialTopicListActivity.this, CustomKeywordListActivity.class));
        else {
            Intent intent = new Intent(SpecialTopicListActivity.this, SpecialTopicActivity.class);
            // The detail screen receives the topic id under the extra key "topicId".
            intent.putExtra("topicId", specialTopic.getId());
            startActivity(intent);
        }
    }
}
