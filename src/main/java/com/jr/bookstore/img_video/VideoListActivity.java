/*
 * Shows a paged two-column grid of videos, optionally filtered by a keyword chosen in
 * SearchActivity. The dataPage field is the shared cursor: the first load, pull-to-refresh and a
 * returned search reset it to 1, load-more increments it, and getData requests whatever page it
 * holds. Each response either replaces the list (page 1) or appends to it, then turns load-more on
 * or off by comparing the adapter's item count with the server's total row count. Tapping a video
 * opens ViewVideoActivity with that video's id.
 */
package com.jr.bookstore.img_video;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.custom.LoadMoreAdapterWrapper;
import com.jr.bookstore.model.Video;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.SearchActivity;
import com.jr.bookstore.request.ImageAndVideoRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

/**
 * 视频搜索界面和搜索结果界面
 */

public class VideoListActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, VideoAdapter.OnVideoClickListener {

    private TextView searchTv;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadMoreAdapterWrapper<VideoAdapter> adapterWrapper;

    private static final int REQUEST_SEARCH = 77;   // 进入搜索界面的请求码

    private int dataPage = 1;                       // 浏览列表的数据页码
    /**
     * Added to the RecyclerView as a scroll listener; each onLoadMore advances dataPage before
     * calling getData, so getData asks for the next page, and a failed request steps the counter
     * back.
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
        setContentView(R.layout.list_with_search);

        searchTv = findViewById(R.id.tv_search);
        searchTv.setHint(R.string.search_video);
        searchTv.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.addOnScrollListener(onLoadMoreListener);
        recyclerView.setAdapter(adapterWrapper = new LoadMoreAdapterWrapper<>(new VideoAdapter(this)));

        // Posting defers the first load until the layout has been attached, which lets
        // setRefreshing(true) actually show the spinner.
        swipeRefreshLayout.post(() -> {         // 手动刷新一次。刷新完成后RecyclerView显示正在刷新的效果
            swipeRefreshLayout.setRefreshing(true);
            dataPage = 1;
            getData();
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {  // “返回”按钮

            finish();

        } else if (v.getId() == R.id.tv_search) {  // 初始界面的搜索框

            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("searchType", SearchActivity.TYPE_VIDEO);
            intent.putExtra("searchHint", getString(R.string.search_video));
            startActivityForResult(intent, REQUEST_SEARCH);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The keyword is kept as searchTv's text, which getData reads on every request, so later
        // refreshes and load-more pages stay within the same search.
        if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK) {
            // 获取返回的「搜索内容」
            String content = data.getStringExtra("searchContent");
            searchTv.setText(content);

            // 返回后刷新显示新的搜索结果
            dataPage = 1;
            getData();
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts from page 1 with the current search text; the layout shows its
        // own spinner here.
        dataPage = 1;
        getData();
    }

    @Override
    public void onVideoClick(Video video) {
        // 点击了视频条目，则跳转到视频查看、下载界面
        Intent intent = new Intent(this, ViewVideoActivity.class);
        intent.putExtra(ViewVideoActivity.EXTRA_STRING_ID, video.getId());
        startActivity(intent);
    }

    /*****************************************一些私有方法**************************************/

    /**
     * 请求搜索结果一页的视频资源。<br>
     * 第一页则替换列表数据，否则追加到列表之后
     */
    private void getData() {
        // The page is captured because dataPage can change before the callback runs; for example,
        // load-more sets dataPage to 2, then a refresh resets it to 1, and the page-2 response
        // still appends rather than replacing.
        final int page = dataPage;
        RequestEntity.Builder builder = new RequestEntity.Builder()
                .setPageIndex(dataPage).setPageSize(Constants.DATA_NUM_PER_PAGE);
        String searchContent = searchTv.getText().toString();
        // An empty search text sends no keyword, so the unfiltered list is requested.
        if (!searchContent.isEmpty())
            builder.setKeyword(searchContent);
        RetrofitHelper.create(ImageAndVideoRequest.class)
                .getVideos(builder.build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Video>() {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Video> responseEntity) {
                        swipeRefreshLayout.setRefreshing(false);
                        ArrayList<Video> list = responseEntity.getDatas(Video.class);

                        if (page == 1)
                            adapterWrapper.getSrcAdapter().setData(list);
                        else
                            adapterWrapper.getSrcAdapter().addData(list);

                        // Example: if the server reports 25 rows and the adapter holds 25 after
                        // appending, load-more is switched off; with 20 held it stays on.
                        if (adapterWrapper.getSrcAdapter().getItemCount() >= responseEntity.getTotalRow())
                            // 如果没有数据了，则不再加载更多
                            adapterWrapper.enableLoadMore(false);
                        else
                            adapterWrapper.enableLoadMore(true);
                    }

                    @Override
                    public void onResponseWrongOrError(String msg) {
                        swipeRefreshLayout.setRefreshing(false);
                        // Undoes onLoadMore's increment so the next load-more asks for the same
                        // page again; page 1 is never lowered.
                        if (dataPage > 1) dataPage--;
                    }
                });
    }
}
