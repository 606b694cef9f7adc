/*
 * Shows a paged, pull-to-refresh list of books that match a keyword passed in the launching
 * intent. Pages come from SpecialTopicRequest.getCustomBooks. A load-more wrapper around
 * BookAdapter asks for the next page on scroll, and a swipe refresh restarts at page one. The
 * dataPage field is shared by refresh, load-more and the reply callbacks, and each reply replaces
 * the list or appends to it according to the page it asked for. Tapping a book opens either the
 * standard detail screen or the book detail screen.
 */
package com.jr.bookstore.special_topic;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.book.BookAdapter;
import com.jr.bookstore.book.BookDetailActivity;
import com.jr.bookstore.book.StandardDetailActivity;
import com.jr.bookstore.custom.DividerItemDecoration;
import com.jr.bookstore.custom.LoadMoreAdapterWrapper;
import com.jr.bookstore.model.Book;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.request.SpecialTopicRequest;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

public class CustomBookListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BookAdapter.OnBookClickListener {

    /**
     * Intent extra key for the search keyword. Callers such as the keyword list screen set it.
     */
    public static final String EXTRA_STRING_KEYWORD = "keyword";

    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadMoreAdapterWrapper<BookAdapter> adapterWrapper;

    private String keyword;
    /**
     * One-based page index. Load-more raises it before a request, refresh resets it to 1, and a
     * failed request steps it back.
     */
    private int dataPage = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_refresh_layout_recycler_title_bar);

        // Read once and reused for every page request and by the adapter.
        keyword = getIntent().getStringExtra(EXTRA_STRING_KEYWORD);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.title_book_list);
        findViewById(R.id.btn_back).setOnClickListener(this);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The wrapper adds load-more behaviour around BookAdapter; getSrcAdapter later returns the
        // inner adapter so its data can be set.
        recyclerView.setAdapter(adapterWrapper = new LoadMoreAdapterWrapper<>(new BookAdapter(keyword, this)));
        recyclerView.addItemDecoration(new DividerItemDecoration.Builder()
                .setColor(ContextCompat.getColor(this, R.color.divider))
                .setHeight(getResources().getDimension(R.dimen.dp1))
                .setPosition(6)
                .build());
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
    public void onBookClick(Book book) {
        // Books whose classify value equals the STANDARD resource type go to
        // StandardDetailActivity; all others go to BookDetailActivity, and both receive the id
        // under "id".
        if (TextUtils.equals(book.getBookClassify(), Constants.ResourceType.STANDARD.getValue())) {
            Intent intent = new Intent(this, StandardDetailActivity.class);
            intent.putExtra("id", book.getId());
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, BookDetailActivity.class);
            intent.putExtra("id", book.getId());
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh() {
        // Resetting to 1 makes the reply replace the list instead of appending to it.
        dataPage = 1;
        getData();
    }

    private void getData() {
        // Captures the page this request asked for, because dataPage may change before the reply
        // arrives.
        final int page = dataPage;
        RetrofitHelper.create(SpecialTopicRequest.class)
                .getCustomBooks(new RequestEntity.Builder()
                        .setKeyword(keyword)
                        .setPageIndex(dataPage)
                        .setPageSize(Constants.DATA_NUM_PER_PAGE)
                        .build()
                        .toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Book>(this){
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Book> responseEntity) {
                        ArrayList<Book> list = responseEntity.getDatas(Book.class);
                        if (page == 1) {
                            adapterWrapper.getSrcAdapter().setData(list);
                        } else {
                            adapterWrapper.getSrcAdapter().addData(list);
                        }
                        // Load-more stays on while fewer items are shown than the server total;
                        // for example, with 20 shown and totalRow 45 it stays on, and once 45 are
                        // shown it turns off.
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
                        // Undoes the raise made by onLoadMore so the next scroll retries the same
                        // page; the guard keeps the index at 1 or above.
                        if (dataPage > 1) dataPage--;
                    }
                });
    }

    /**
     * Raises the page before requesting it; on failure the reply handler lowers it again.
     */
    private LoadMoreAdapterWrapper.OnLoadMoreListener onLoadMoreListener = new LoadMoreAdapterWrapper.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            swipeRefreshLayout.setRefreshing(true);
            dataPage++;
            getData();
        }
    };
}
