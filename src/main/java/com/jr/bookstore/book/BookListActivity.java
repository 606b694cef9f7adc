/*
 * Shows a paged, pull-to-refresh list of books whose query depends on a byte type passed in the
 * launching intent, along with an optional string parameter and root classification name. onCreate
 * validates the type, picks a title and starts the first load. A refresh resets to page 1 and
 * load-more advances the page, and both go through getData. getData builds the request filters for
 * the type and chooses the endpoint. Its callback then replaces or appends the adapter data and
 * turns load-more on or off by comparing the shown count with the server's total. Tapping a book
 * opens a standard or book detail screen according to its classify value.
 */
package com.jr.bookstore.book;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.custom.LoadMoreAdapterWrapper;
import com.jr.bookstore.model.Book;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.request.BookRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

public class BookListActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, BookAdapter.OnBookClickListener {
    /**
     * Intent extra keys: the type is read as a byte and the other two as strings. param is used as
     * the keyword for TYPE_SEARCH and as the classification id for TYPE_CLASSIFICATION.
     */
    public static final String EXTRA_BYTE_TYPE = "type", EXTRA_STRING_PARAM = "param", EXTRA_STRING_ROOT_CLASSIFICATION_NAME = "param2";
    /**
     * All type codes are positive, because onCreate treats a negative type as missing.
     * TYPE_CLASSIFICATION has no title case and falls through to the generic list title.
     */
    public static final byte TYPE_AT_DISCOUNT = 1, TYPE_NEW = 2, TYPE_RECOMMEND = 3, TYPE_SEARCH = 4, TYPE_CLASSIFICATION = 5, TYPE_HOME_PAGE_HOT = 6, TYPE_HOME_PAGE_SPECIAL = 7;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadMoreAdapterWrapper<BookAdapter> adapterWrapper;
    private TextView tipTv;
    private byte type;
    private String param, rootClassificationName;
    /**
     * One-based index of the page to request. It is reset to 1 on refresh, raised by load-more and
     * lowered again when a later page fails.
     */
    private int dataPage = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);

        // A missing type extra reads back as -1, which the check below rejects.
        type = getIntent().getByteExtra(EXTRA_BYTE_TYPE, (byte) -1);
        param = getIntent().getStringExtra(EXTRA_STRING_PARAM);
        rootClassificationName = getIntent().getStringExtra(EXTRA_STRING_ROOT_CLASSIFICATION_NAME);
        if (type < 0) {
            Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT).show();
            // finish() does not end onCreate, so the else branch is what keeps the view setup and
            // first load from running.
            finish();
        } else {
            int titleResId;
            switch (type) {
                case TYPE_AT_DISCOUNT:
                    titleResId = R.string.module_today_s_special;
                    break;
                case TYPE_NEW:
                    titleResId = R.string.module_new_book_discount;
                    break;
                case TYPE_RECOMMEND:
                    titleResId = R.string.module_recommended;
                    break;
                case TYPE_SEARCH:
                    titleResId = R.string.title_search_book;
                    break;
                case TYPE_HOME_PAGE_HOT:
                    titleResId = R.string.column_recommended_hot;
                    break;
                case TYPE_HOME_PAGE_SPECIAL:
                    titleResId = R.string.column_recommended_special;
                    break;
                default:
                    titleResId = R.string.title_book_list;
            }
            ((TextView) findViewById(R.id.tv_title)).setText(titleResId);
            findViewById(R.id.btn_back).setOnClickListener(this);

            tipTv = findViewById(R.id.tv_tip);

            swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setOnRefreshListener(this);
            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addOnScrollListener(onLoadMoreListener);
            recyclerView.setAdapter(adapterWrapper = new LoadMoreAdapterWrapper<>(new BookAdapter(this)));//can actively load next page

            swipeRefreshLayout.post(() -> {//要在视图显示出来之后执行更新
                // Setting refreshing from code does not call onRefresh, so the page reset and
                // getData are invoked directly here.
                swipeRefreshLayout.setRefreshing(true);
                dataPage = 1;
                getData();
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // A pull to refresh always restarts from page 1, which makes the callback replace the list
        // rather than append to it.
        dataPage = 1;
        getData();
    }

    /**
     * Books whose classify value equals the STANDARD resource type open StandardDetailActivity;
     * all others open BookDetailActivity. Both receive the book id under the key "id".
     */
    @Override
    public void onBookClick(Book book) {
        //goto proper page according to type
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

    /**
     * Registered as a scroll listener on the RecyclerView in onCreate. Each trigger shows the
     * spinner and requests the next page, for example moving from page 2 to page 3.
     */
    private LoadMoreAdapterWrapper.OnLoadMoreListener onLoadMoreListener = new LoadMoreAdapterWrapper.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            swipeRefreshLayout.setRefreshing(true);
            dataPage++;
            getData();
        }
    };

    private void getData() {
        // The page is captured here so the callback decides between replacing and appending by the
        // page this request asked for, even if dataPage changes before the response arrives.
        final int page = dataPage;
        RequestEntity.Builder builder = new RequestEntity.Builder().setPageIndex(dataPage).setPageSize(Constants.DATA_NUM_PER_PAGE);
        switch (type) {
            case TYPE_AT_DISCOUNT:
                builder.setIsDiscount("1");
                break;
            case TYPE_NEW:
                // The new-books list sets two filters at once: the new-book flag and the
                // periodical flag.
                builder.setNewBook("1");
                builder.setIsPeriodical("1");
                break;
            case TYPE_RECOMMEND:
                builder.setIsRecommend("1");
                break;
            case TYPE_SEARCH:
                builder.setKeyword(param);
                break;
            case TYPE_CLASSIFICATION:
                //if the type is "中图类" ,the click list should use cnBookTypeId
                if ("中图类".equals(rootClassificationName)) {
                    builder.setCnBookTypeId(param);
                    break;
                }
                builder.setTypeId(param);
                break;
            default:
                break;
        }

        RetrofitHelper.ResponseRightCallback<Book> responseRightCallback = new RetrofitHelper.ResponseRightCallback<Book>(this) {
            @Override
            public void onResponseRight(@NonNull ResponseEntity<Book> responseEntity) {
                swipeRefreshLayout.setRefreshing(false);
                ArrayList<Book> list = responseEntity.getDatas(Book.class);
                if (type == TYPE_SEARCH) {
                    // Search results carry their text in content, so it is copied into the
                    // introduction field of each book before display.
                    for (Book b : list) {
                        b.setBookIntroduction(b.getContent());
                    }
                    if (tipTv.getVisibility() == View.GONE) {
                        tipTv.setVisibility(View.VISIBLE);
                    }
                    SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.search_book_tip__, responseEntity.getTotalRow()));
                    // Colours the tip text from index 5 up to five characters before its end,
                    // leaving the first five and last five characters in the default colour.
                    ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(BookListActivity.this, R.color.colorRed)), 5, ssb.length() - 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tipTv.setText(ssb);
                }
                if (page == 1) {
                    adapterWrapper.getSrcAdapter().setData(list);
                } else {
                    adapterWrapper.getSrcAdapter().addData(list);
                }
                // Load-more stays on while fewer rows are shown than the server's total. With 25
                // in total and 20 shown it stays enabled; at 25 shown it is turned off.
                if (adapterWrapper.getSrcAdapter().getItemCount() < responseEntity.getTotalRow()) {
                    adapterWrapper.enableLoadMore(true);
                } else {
                    adapterWrapper.enableLoadMore(false);
                }
                adapterWrapper.setNoDataText(getString(R.string.prompt_no_data));
            }

            @Override
            public void onResponseWrongOrError(String msg) {
                swipeRefreshLayout.setRefreshing(false);
                // Undoing the increment made by load-more lets the next load-more ask for the same
                // page again. Page 1 is never lowered.
                if (dataPage > 1) dataPage--;
                adapterWrapper.setNoDataText(getString(R.string.prompt_no_data));
            }
        };

        // The empty-state text is blanked while a request is in flight and restored when it ends,
        // so it is not shown during loading.
        adapterWrapper.setNoDataText("");
        // Search and the two home-page types use their own endpoints, while every other type goes
        // to getBooks with the filters set above. The home-page hot and special types add no
        // filters beyond paging.
        if (type == TYPE_SEARCH) {
            RetrofitHelper.create(BookRequest.class).searchBooks(builder.build().toEncodedString()).enqueue(responseRightCallback);
        } else if (type == TYPE_HOME_PAGE_HOT) {
            RetrofitHelper.create(BookRequest.class).getRecommendedHot(builder.build().toEncodedString()).enqueue(responseRightCallback);
        } else if (type == TYPE_HOME_PAGE_SPECIAL) {
            RetrofitHelper.create(BookRequest.class).getRecommendedSpecial(builder.build().toEncodedString()).enqueue(responseRightCallback);
        } else {
            RetrofitHelper.create(BookRequest.class).getBooks(builder.build().toEncodedString()).enqueue(responseRightCallback);
        }
    }
}
