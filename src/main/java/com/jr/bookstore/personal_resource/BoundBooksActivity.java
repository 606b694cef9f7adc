/*
 * Shows the user's bound books in a paged list with pull-to-refresh, load-more on scroll and
 * swipe-to-delete. Every load goes through getData, which sends the current dataPage. Its callback
 * replaces the list for page 1 or appends for later pages, then turns load-more on or off by
 * comparing the item count with the server's total. The shared dataPage counter is reset to 1 by
 * the first load and by refresh, raised by load-more, and lowered again when a later page fails.
 * Deleting asks for confirmation, sends the unbind request and removes the book locally only after
 * a successful response.
 */
package com.jr.bookstore.personal_resource;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.custom.LoadMoreAdapterWrapper;
import com.jr.bookstore.custom.SwipeItemLayout;
import com.jr.bookstore.model.Book;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.PersonalResourceRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

/**
 * bound books
 */
public class BoundBooksActivity extends BaseActivity
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        BoundBookAdapter.OnBookClickListener {

    /**
     * Wraps the BoundBookAdapter so load-more can be switched on and off; callbacks reach the real
     * list through getSrcAdapter().
     */
    private LoadMoreAdapterWrapper<BoundBookAdapter> adapterWrapper;
    private SwipeRefreshLayout swipeRefreshLayout;
    // data pager
    private int dataPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_refresh_layout_recycler_title_bar);

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.fun_my_bound_book);
        findViewById(R.id.btn_back).setOnClickListener(this);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // onLoadMoreListener is a field initializer, so it already exists when onCreate runs even
        // though it is declared further down.
        recyclerView.addOnScrollListener(onLoadMoreListener);
        recyclerView.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(this));
        recyclerView.setAdapter(adapterWrapper =
                new LoadMoreAdapterWrapper<>(new BoundBookAdapter(this)));

        // getting data
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posting runs the first load after onCreate returns. The spinner is turned on by
                // hand because setRefreshing does not call onRefresh, so getData must be called
                // directly.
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
        }
    }

    private LoadMoreAdapterWrapper.OnLoadMoreListener onLoadMoreListener = new LoadMoreAdapterWrapper.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // A swipe shows the spinner on its own, which is why onRefresh does not set it but a
            // scroll-triggered load does.
            swipeRefreshLayout.setRefreshing(true);
            dataPage++;
            getData();
        }
    };

    @Override
    public void onRefresh() {
        dataPage = 1;
        getData();
    }

    @Override
    public void onDeleteClick(final Book book) {
        // Nothing is sent until the user confirms; cancel only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.prompt_confirm_to_remove)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        RequestEntity requestEntity = new RequestEntity.Builder()
                                .setUserId(User.getInstance().getUserId())
                                .setToken(User.getInstance().getToken())
                                .setKey(book.getId())
                                .build();
                        RetrofitHelper.create(PersonalResourceRequest.class)
                                .unbindBook(requestEntity.toEncodedString())
                                .enqueue(new RetrofitHelper.ResponseRightCallback<Book>(BoundBooksActivity.this, true) {
                                    @Override
                                    public void onResponseRight(@NonNull ResponseEntity<Book> responseEntity) {
                                        // removeData matches by id and drops only the first match,
                                        // so the row disappears without reloading the list.
                                        adapterWrapper.getSrcAdapter().removeData(book);
                                        Toast.makeText(BoundBooksActivity.this, R.string.prompt_delete_succeeded, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
                    }
                }).show();
    }

    /**
     * get bound books from the server
     */
    private void getData() {
        // Copied at send time because dataPage can change before the response arrives, for example
        // after another load-more or a refresh.
        final int page = dataPage;
        RequestEntity requestEntity = new RequestEntity.Builder()
                .setUserId(User.getInstance().getUserId())
                .setToken(User.getInstance().getToken())
                .setPageIndex(dataPage)
                .setPageSize(Constants.DATA_NUM_PER_PAGE)
                .build();
        RetrofitHelper.create(PersonalResourceRequest.class)
                .getBoundBooks(requestEntity.toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Book>(BoundBooksActivity.this) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Book> responseEntity) {
                        ArrayList<Book> datas = responseEntity.getDatas(Book.class);
                        // page is the one this request was sent for. Page 1 replaces the list and
                        // later pages append to it.
                        if (page == 1) {
                            // reset data
                            adapterWrapper.getSrcAdapter().setData(datas);
                        } else {
                            // append data
                            adapterWrapper.getSrcAdapter().addData(datas);
                        }
                        // Load-more stays on while fewer items are shown than the server reports.
                        // With totalRow 25, holding 20 items leaves it on and holding 25 turns it
                        // off.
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
                        // Undoes the increment made by onLoadMore, so the next load-more asks for
                        // the failed page again; page 1 is never lowered.
                        if (dataPage > 1) dataPage--;
                    }
                });
    }
}
