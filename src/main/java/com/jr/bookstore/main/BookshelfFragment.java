/*
 * Loads the signed-in user's books page by page into a RecyclerView wrapped with load-more
 * support. Pull-to-refresh and returning from a book detail screen with a download result reset to
 * page 1, while scrolling to the end requests the next page. getBookData sends the request and
 * replaces or appends rows, depending on the page it asked for. It then turns load-more on or off
 * by comparing the rows shown with the server's total. The shared dataPage counter is stepped
 * forward by load-more, reset by refreshes and stepped back on failure.
 */
package com.jr.bookstore.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jr.bookstore.R;
import com.jr.bookstore.book.BookDetailActivity;
import com.jr.bookstore.book.StandardDetailActivity;
import com.jr.bookstore.custom.LoadMoreAdapterWrapper;
import com.jr.bookstore.model.Book;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.PubMethods;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.PersonalResourceRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

public class BookshelfFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        BookShelfAdapter.OnBookClickListener {

    /**
     * Wraps the shelf adapter to add load-more behavior; getSrcAdapter gives access to the inner
     * adapter for data changes.
     */
    private LoadMoreAdapterWrapper<BookShelfAdapter> adapterWrapper;

    /**
     * One-based index of the page most recently requested.
     */
    private int dataPage = 1;

    private SwipeRefreshLayout bookSrl;

    /**
     * Request codes that let onActivityResult tell a login result from a detail result.
     */
    private static final int REQUEST_LOGIN = 77;
    private static final int REQUEST_BOOK_DETAIL = 7;

    public BookshelfFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bookshelf, container, false);
        RecyclerView bookRv = v.findViewById(R.id.rv_books);
        bookRv.setLayoutManager(new LinearLayoutManager(getActivity()));
        bookRv.setAdapter(adapterWrapper =
                new LoadMoreAdapterWrapper<>(new BookShelfAdapter(this)));

        bookRv.addOnScrollListener(onLoadMoreListener);

        bookSrl = v.findViewById(R.id.srl_books);
        bookSrl.setOnRefreshListener(this);

        // Posting waits until the layout is attached, so the refresh spinner can show before the
        // first load starts.
        bookSrl.post(() -> {
            bookSrl.setRefreshing(true);
            getBookData();
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful login the load is retried with the current dataPage.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            bookSrl.setRefreshing(true);
            getBookData();
        } else if (requestCode == REQUEST_BOOK_DETAIL &&
                resultCode == BookDetailActivity.RESULT_DOWNLOADED) {
            // the detail screen asks for the shelf to be reloaded
            bookSrl.setRefreshing(true);
            // Resets to page 1 so the reply replaces the list instead of appending to it.
            dataPage = 1;
            getBookData();
        }
    }

    @Override
    public void onRefresh() {
        dataPage = 1;
        getBookData();
    }

    @Override
    public void onBookClick(Book book) {
        // Only the book detail screen is started for a result, so only it can trigger the reload
        // in onActivityResult.
        if (TextUtils.equals(book.getResourceType(), Constants.ResourceType.BOOK.getValue())) {
            Intent intent = new Intent(getActivity(), BookDetailActivity.class);
            intent.putExtra("id", book.getBookProId());
            startActivityForResult(intent, REQUEST_BOOK_DETAIL);
        } else if (TextUtils.equals(book.getResourceType(), Constants.ResourceType.STANDARD.getValue())) {
            Intent intent = new Intent(getActivity(), StandardDetailActivity.class);
            intent.putExtra("id", book.getBookProId());
            startActivity(intent);
        } else {
            // Any other resource type opens nothing and shows a short toast.
            Toast.makeText(getActivity(), "返回类型错误", Toast.LENGTH_SHORT).show();
        }
    }

    private LoadMoreAdapterWrapper.OnLoadMoreListener onLoadMoreListener =
            new LoadMoreAdapterWrapper.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // Shows the spinner and asks for the next page; the reply appends its rows.
                    bookSrl.setRefreshing(true);
                    dataPage++;
                    getBookData();
                }
            };

    private void getBookData() {
        // Captures the requested page so the callback decides replace-or-append by the page
        // actually sent, even if dataPage changes before the reply arrives.
        final int page = dataPage;
        // When the login check fails, the spinner stops and no request is sent; REQUEST_LOGIN is
        // the code onActivityResult handles to retry after login.
        if (!PubMethods.checkLoginState(getActivity(), REQUEST_LOGIN)) {
            bookSrl.setRefreshing(false);
            return;
        }
        RetrofitHelper.create(PersonalResourceRequest.class)
                .myBooks(new RequestEntity.Builder().setUserId(User.getInstance().getUserId())
                        .setToken(User.getInstance().getToken())
                        .setPageIndex(dataPage).setPageSize(Constants.DATA_NUM_PER_PAGE).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Book>(getActivity()) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Book> responseEntity) {
                        ArrayList<Book> list = responseEntity.getDatas(Book.class);
                        // Page 1 replaces all rows; later pages are appended.
                        if (page == 1) {
                            adapterWrapper.getSrcAdapter().setData(list);
                        } else {
                            adapterWrapper.getSrcAdapter().addData(list);
                        }
                        // Load-more stays on while fewer rows are shown than the total: 20 of 35
                        // enables it, and 35 of 35 disables it.
                        if (adapterWrapper.getSrcAdapter().getItemCount() <
                                responseEntity.getTotalRow())
                            adapterWrapper.enableLoadMore(true);
                        else adapterWrapper.enableLoadMore(false);
                        bookSrl.setRefreshing(false);
                    }

                    @Override
                    public void onResponseWrongOrError(String msg) {
                        bookSrl.setRefreshing(false);
                        // A failed later page steps dataPage back so the next load-more asks for
                        // the same page again; page 1 is never decremented.
                        if (dataPage > 1) dataPage--;
                    }
                });

    }
}
