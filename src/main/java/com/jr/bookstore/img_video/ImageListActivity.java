/*
 * Shows a two-column grid of images fetched page by page from ImageAndVideoRequest.getImages. The
 * grid supports pull-to-refresh, an endless load-more and a keyword search. Refresh, search result
 * and first display all reset dataPage to 1 and call getData. Load-more increments dataPage first.
 * getData's callback replaces or appends the adapter data, turns load-more on or off by comparing
 * the loaded count with the server's total row count, and clears the refresh indicator. Tapping an
 * image opens ViewImageActivity with its id.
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
import com.jr.bookstore.model.Image;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.SearchActivity;
import com.jr.bookstore.request.ImageAndVideoRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

/*
Activity: 返回图片列表
 */

public class ImageListActivity extends BaseActivity
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        ImageAdapter.OnImageClickListener {
    /**
     * Request code matched in onActivityResult to recognise the search screen's answer.
     */
    private static final int REQUEST_SEARCH = 77;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadMoreAdapterWrapper<ImageAdapter> adapterWrapper;
    /**
     * Page number of the next or latest request, 1-based. It is shared by refresh, search,
     * load-more and the error rollback in getData.
     */
    private int dataPage = 1;
    /**
     * Holds the current search keyword. getData reads its text, so setting it here changes what
     * every later page request filters by.
     */
    private TextView searchTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_with_search);

        searchTv = findViewById(R.id.tv_search); // 输入框
        searchTv.setHint(R.string.search_image);
        findViewById(R.id.tv_search).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(ImageListActivity.this, 2));
        recyclerView.addOnScrollListener(onLoadMoreListener);
        // The wrapper adds load-more behaviour around the ImageAdapter. Data is set through
        // getSrcAdapter, not the wrapper.
        recyclerView.setAdapter(adapterWrapper = new LoadMoreAdapterWrapper<>(new ImageAdapter(this)));
        // Posted so it runs once the layout is attached, which lets the initial spinner show while
        // the first page loads.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                dataPage = 1;
                getData();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.tv_search) {
            Intent searchIntent = new Intent(ImageListActivity.this,
                    SearchActivity.class);
            searchIntent.putExtra("searchType", SearchActivity.TYPE_IMAGE);
            searchIntent.putExtra("searchHint",
                    getString(R.string.search_image));
            startActivityForResult(searchIntent, REQUEST_SEARCH);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search returns a different result code and leaves the list as it was.
        if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK) {
            String searchContent = data.getStringExtra("searchContent");
            // The keyword is stored in the search box, and getData reads it from there, so refresh
            // and load-more keep using it.
            searchTv.setText(searchContent);
            dataPage = 1;
            getData();
        }
    }

    // 当Swipe更新时调用此函数
    @Override
    public void onRefresh() {
        dataPage = 1;
        getData();
    }

    // 加载更多的监听函数
    private LoadMoreAdapterWrapper.OnLoadMoreListener onLoadMoreListener =
            new LoadMoreAdapterWrapper.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // The indicator is cleared in getData's callbacks.
                    swipeRefreshLayout.setRefreshing(true);
                    dataPage++;
                    getData();
                }
            };

    // 当点击某一项时调用
    @Override
    public void onImageClick(Image image) {
        Intent intent = new Intent(this, ViewImageActivity.class);
        // Only the id is passed on, so the next screen works from "imageId" rather than the Image
        // object.
        intent.putExtra("imageId", image.getId());
        // 打开图片
        startActivity(intent);
    }

    /**
     * Loads page dataPage with Constants.DATA_NUM_PER_PAGE rows, adding the keyword filter only
     * when the search box is non-empty. The response either starts the list over or extends it.
     */
    private void getData() {
        // The page is captured when the request is sent, so the callback decides between replace
        // and append by the page that was asked for, even if dataPage changes meanwhile.
        final int page = dataPage;
        RequestEntity.Builder builder = new RequestEntity.Builder()
                .setPageIndex(dataPage)
                .setPageSize(Constants.DATA_NUM_PER_PAGE);
        String keyword = searchTv.getText().toString();
        if (!keyword.isEmpty()) {
            builder.setKeyword(keyword);
        }
        // 获取图片
        RetrofitHelper.create(ImageAndVideoRequest.class)
                .getImages(builder.build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Image>() {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Image> responseEntity) {
                        swipeRefreshLayout.setRefreshing(false);
                        ArrayList<Image> data = responseEntity.getDatas(Image.class);
                        if (page == 1) {
                            adapterWrapper.getSrcAdapter().setData(data);
                        } else {
                            adapterWrapper.getSrcAdapter().addData(data);
                        }
                        // Load-more stays on while fewer rows are shown than the server reports.
                        // Example: with 40 rows shown and a total of 45 it stays enabled, and once
                        // 45 are shown it is disabled.
                        if (adapterWrapper.getSrcAdapter().getItemCount()
                                < responseEntity.getTotalRow()) {
                            adapterWrapper.enableLoadMore(true);
                        } else {
                            // 数据都加载完成，就关闭这个功能
                            adapterWrapper.enableLoadMore(false);
                        }
                    }

                    @Override
                    public void onResponseWrongOrError(String msg) {
                        swipeRefreshLayout.setRefreshing(false);
                        // Rolling back after a failed load-more makes the next attempt ask for the
                        // same page again. Page 1 is never decremented below 1.
                        if (dataPage > 1) dataPage--;
                    }
                });
    }
}
