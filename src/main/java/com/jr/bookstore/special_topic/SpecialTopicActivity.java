/*
 * Shows one topic's contents as five tabbed lists (books, standards, chapters, dissertations and
 * items), fetched page by page from the server and filtered by the topic id from the launching
 * intent. Tab selection, pull-to-refresh and scrolling to the end all lead into getData, which
 * picks a loader by tab position. The loaders share dataPage as the page to request and share the
 * single RecyclerView, swapping in their own wrapped adapter when another type is showing. A first
 * page replaces the list and later pages append to it. Load-more stays on while fewer rows are
 * shown than the server's total, and row taps come back through the adapters' listener interfaces
 * to open detail screens.
 */
package com.jr.bookstore.special_topic;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.book.BookAdapter;
import com.jr.bookstore.book.BookDetailActivity;
import com.jr.bookstore.book.StandardDetailActivity;
import com.jr.bookstore.custom.LoadMoreAdapterWrapper;
import com.jr.bookstore.custom.LoadingDialog;
import com.jr.bookstore.model.Book;
import com.jr.bookstore.model.Chapter;
import com.jr.bookstore.model.Dissertation;
import com.jr.bookstore.model.SpecialTopicItem;
import com.jr.bookstore.model.Standard;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.request.BookRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.request.SpecialTopicRequest;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

public class SpecialTopicActivity extends BaseActivity implements View.OnClickListener,
        TabLayout.OnTabSelectedListener, SwipeRefreshLayout.OnRefreshListener, SpecialTopicItemAdapter
        .OnSpecialTopicItemClickListener, SpecialTopicStandardAdapter.OnStandardClickListener,
        SpecialTopicChapterAdapter.OnChapterClickListener, SpecialTopicDissertationAdapter.OnDissertationClickListener,
        BookAdapter.OnBookClickListener {
    /**
     * Intent extra key under which a caller passes the topic id; it is read once in onCreate and
     * sent as the special type id in every page request.
     */
    public final static String EXTRA_TOPIC_ID = "topicId";
    private String topicId;

    private TabLayout tabLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    /**
     * 1-based number of the next page to request, shared by all five loaders; tab changes and
     * refresh reset it to 1, load-more raises it, and the failure callbacks lower it only while it
     * is above 1.
     */
    private int dataPage = 1;
    /**
     * Added below as the RecyclerView's scroll listener; each onLoadMore call raises the page
     * before getData, so the active tab's loader asks for the next page, e.g. page 2 becomes page
     * 3.
     */
    private LoadMoreAdapterWrapper.OnLoadMoreListener onLoadMoreListener = new LoadMoreAdapterWrapper
            .OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            dataPage++;
            getData();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_topic);

        // No default is supplied, so a missing extra leaves topicId null and it is handed to the
        // request builder as is.
        topicId = getIntent().getStringExtra(EXTRA_TOPIC_ID);

        findViewById(R.id.btn_back).setOnClickListener(this);

        tabLayout = findViewById(R.id.tl_special_topic);
        tabLayout.addOnTabSelectedListener(this);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Each page after the first is requested from this listener.
        recyclerView.addOnScrollListener(onLoadMoreListener);

        // Posting runs the first load from the message queue after onCreate has returned, and
        // getData then reads whichever tab is selected at that moment.
        swipeRefreshLayout.post(() -> getData());
    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered with this listener, so any other id falls through and
        // does nothing.
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Resetting to page 1 makes the response replace the list; the loader for the new tab also
        // swaps in its own adapter type if another tab's adapter is showing.
        dataPage = 1;
        getData();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Reselecting the current tab does not reload; only a change of tab does.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onRefresh() {
        // The swipe indicator is cleared at once and the loader's dialog marks progress instead;
        // page 1 makes the result replace the list rather than append to it.
        swipeRefreshLayout.setRefreshing(false);
        dataPage = 1;
        getData();
    }

    @Override
    public void onBookClick(Book book) {
        // Books and standards each open their own detail screen and pass the id under the extra
        // key "id".
        Intent intent = new Intent(SpecialTopicActivity.this, BookDetailActivity.class);
        intent.putExtra("id", book.getId());
        startActivity(intent);
    }

    @Override
    public void onStandardClick(Standard standard) {
        Intent intent = new Intent(SpecialTopicActivity.this, StandardDetailActivity.class);
        intent.putExtra("id", standard.getId());
        startActivity(intent);
    }

    @Override
    public void onChapterClick(Chapter chapter) {
        // Chapters, dissertations and topic items all open SpecialDetailActivity and differ only
        // in the extra key that carries the id.
        Intent intent = new Intent(SpecialTopicActivity.this, SpecialDetailActivity.class);
        intent.putExtra("chapterId", chapter.getId());
        startActivity(intent);
    }

    @Override
    public void onDissertationClick(Dissertation dissertation) {
        Intent intent = new Intent(SpecialTopicActivity.this, SpecialDetailActivity.class);
        intent.putExtra("dissertationId", dissertation.getId());
        startActivity(intent);
    }

    @Override
    public void onSpecialTopicItemClick(SpecialTopicItem specialTopicItem) {
        Intent intent = new Intent(SpecialTopicActivity.this, SpecialDetailActivity.class);
        intent.putExtra("itemId", specialTopicItem.getId());
        startActivity(intent);
    }

    /**
     * Positions 0 to 4 map to books, standards, chapters, dissertations and items; any other
     * position, including -1 when no tab is selected, sends no request.
     */
    private void getData() {
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                getBookData();
                break;
            case 1:
                getStandardData();
                break;
            case 2:
                getChapterData();
                break;
            case 3:
                getDissertationData();
                break;
            case 4:
                getItemData();
                break;
            default:
                break;
        }
    }

    private void getBookData() {
        // The page is captured now because dataPage can change before the response arrives, for
        // example when a refresh resets it to 1; the callback chooses replace or append from this
        // request's own page.
        final int page = dataPage;
        // A dialog is shown for each request and dismissed in both callbacks. On failure the
        // current list and load-more state stay as they were, and a raised page goes back.
        final LoadingDialog loadingDialog = LoadingDialog.show(getFragmentManager());
        // Topic id, page index and page size go through the shared request builder and travel as
        // one encoded string; enqueue runs the call asynchronously and one of the two callbacks
        // below handles the outcome.
        RetrofitHelper.create(BookRequest.class).getBooks(new RequestEntity.Builder().setSpecialTypeId(topicId)
                .setPageIndex(dataPage).setPageSize(Constants.DATA_NUM_PER_PAGE).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Book>(this) {
                    @Override
                    public void onResponseWrongOrError(String msg) {
                        loadingDialog.dismiss();
                        if (dataPage > 1) dataPage--;
                    }

                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Book> responseEntity) {
                        loadingDialog.dismiss();
                        ArrayList<Book> list = responseEntity.getDatas(Book.class);
                        LoadMoreAdapterWrapper<BookAdapter> adapterWrapper;
                        // Every adapter this activity sets is a LoadMoreAdapterWrapper, so the raw
                        // cast holds; the existing wrapper is kept only if it already wraps a
                        // BookAdapter, otherwise a fresh one replaces whatever the previous tab
                        // showed.
                        if (recyclerView.getAdapter() != null && ((LoadMoreAdapterWrapper) recyclerView.getAdapter())
                                .getSrcAdapter() instanceof BookAdapter) {
                            //noinspection unchecked
                            adapterWrapper = (LoadMoreAdapterWrapper<BookAdapter>) recyclerView.getAdapter();
                        } else {
                            adapterWrapper = new LoadMoreAdapterWrapper<>(new BookAdapter(SpecialTopicActivity.this));
                            recyclerView.setAdapter(adapterWrapper);
                        }

                        // With 10 rows shown, a page-2 response of 10 more is appended and the
                        // list grows to 20, while a page-1 response replaces the list entirely.
                        if (page == 1) {
                            adapterWrapper.getSrcAdapter().setData(list);
                        } else {
                            adapterWrapper.getSrcAdapter().addData(list);
                        }
                        // Load-more stays on only while the shown count is below the server's
                        // total: 20 shown of 25 keeps it on, and 25 of 25 turns it off.
                        if (adapterWrapper.getSrcAdapter().getItemCount() < responseEntity.getTotalRow()) {
                            adapterWrapper.enableLoadMore(true);
                        } else {
                            adapterWrapper.enableLoadMore(false);
                        }
                        // Clears any swipe indicator still visible once the list has been updated.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Same flow as the book loader, but requested through SpecialTopicRequest and shown in a
     * SpecialTopicStandardAdapter, whose rows report taps to onStandardClick.
     */
    private void getStandardData() {
        final int page = dataPage;
        final LoadingDialog loadingDialog = LoadingDialog.show(getFragmentManager());
        RetrofitHelper.create(SpecialTopicRequest.class).getStandards(new RequestEntity.Builder().setSpecialTypeId
                (topicId).setPageIndex(dataPage).setPageSize(Constants.DATA_NUM_PER_PAGE).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Standard>(this) {
                    @Override
                    public void onResponseWrongOrError(String msg) {
                        loadingDialog.dismiss();
                        // A failed first page leaves dataPage at 1, since only a page above 1 is
                        // lowered.
                        if (dataPage > 1) dataPage--;
                    }

                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Standard> responseEntity) {
                        loadingDialog.dismiss();
                        ArrayList<Standard> list = responseEntity.getDatas(Standard.class);
                        LoadMoreAdapterWrapper<SpecialTopicStandardAdapter> adapterWrapper;
                        // A wrapper left over from another tab fails this instanceof check and is
                        // replaced rather than reused.
                        if (recyclerView.getAdapter() != null && ((LoadMoreAdapterWrapper) recyclerView.getAdapter())
                                .getSrcAdapter() instanceof SpecialTopicStandardAdapter) {
                            //noinspection unchecked
                            adapterWrapper = (LoadMoreAdapterWrapper<SpecialTopicStandardAdapter>) recyclerView
                                    .getAdapter();
                        } else {
                            adapterWrapper = new LoadMoreAdapterWrapper<>(new SpecialTopicStandardAdapter
                                    (SpecialTopicActivity.this));
                            recyclerView.setAdapter(adapterWrapper);
                        }

                        if (page == 1) {
                            adapterWrapper.getSrcAdapter().setData(list);
                        } else {
                            adapterWrapper.getSrcAdapter().addData(list);
                        }
                        if (adapterWrapper.getSrcAdapter().getItemCount() < responseEntity.getTotalRow()) {
                            adapterWrapper.enableLoadMore(true);
                        } else {
                            adapterWrapper.enableLoadMore(false);
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Loads chapter pages into a SpecialTopicChapterAdapter created with this activity as its
     * listener, so row taps reach onChapterClick.
     */
    private void getChapterData() {
        final int page = dataPage;
        final LoadingDialog loadingDialog = LoadingDialog.show(getFragmentManager());
        RetrofitHelper.create(SpecialTopicRequest.class).getChapters(new RequestEntity.Builder().setSpecialTypeId
                (topicId).setPageIndex(dataPage).setPageSize(Constants.DATA_NUM_PER_PAGE).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Chapter>(this) {
                    @Override
                    public void onResponseWrongOrError(String msg) {
                        loadingDialog.dismiss();
                        if (dataPage > 1) dataPage--;
                    }

                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Chapter> responseEntity) {
                        loadingDialog.dismiss();
                        ArrayList<Chapter> list = responseEntity.getDatas(Chapter.class);
                        LoadMoreAdapterWrapper<SpecialTopicChapterAdapter> adapterWrapper;
                        if (recyclerView.getAdapter() != null && ((LoadMoreAdapterWrapper) recyclerView.getAdapter())
                                .getSrcAdapter() instanceof SpecialTopicChapterAdapter) {
                            //noinspection unchecked
                            adapterWrapper = (LoadMoreAdapterWrapper<SpecialTopicChapterAdapter>) recyclerView
                                    .getAdapter();
                        } else {
                            adapterWrapper = new LoadMoreAdapterWrapper<>(new SpecialTopicChapterAdapter
                                    (SpecialTopicActivity.this));
                            recyclerView.setAdapter(adapterWrapper);
                        }

                        // A page-1 result goes to setData, which keeps the response list itself as
                        // the adapter's backing list.
                        if (page == 1) {
                            adapterWrapper.getSrcAdapter().setData(list);
                        } else {
                            adapterWrapper.getSrcAdapter().addData(list);
                        }
                        if (adapterWrapper.getSrcAdapter().getItemCount() < responseEntity.getTotalRow()) {
                            adapterWrapper.enableLoadMore(true);
                        } else {
                            adapterWrapper.enableLoadMore(false);
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Loads dissertation pages for the fourth tab into a SpecialTopicDissertationAdapter,
     * following the same replace-or-append and load-more rules as the other loaders.
     */
    private void getDissertationData() {
        final int page = dataPage;
        final LoadingDialog loadingDialog = LoadingDialog.show(getFragmentManager());
        RetrofitHelper.create(SpecialTopicRequest.class).getDissertations(new RequestEntity.Builder()
                .setSpecialTypeId(topicId).setPageIndex(dataPage).setPageSize(Constants.DATA_NUM_PER_PAGE).build()
                .toEncodedString()).enqueue(new RetrofitHelper.ResponseRightCallback<Dissertation>(this) {
            @Override
            public void onResponseWrongOrError(String msg) {
                loadingDialog.dismiss();
                if (dataPage > 1) dataPage--;
            }

            @Override
            public void onResponseRight(@NonNull ResponseEntity<Dissertation> responseEntity) {
                loadingDialog.dismiss();
                ArrayList<Dissertation> list = responseEntity.getDatas(Dissertation.class);
                LoadMoreAdapterWrapper<SpecialTopicDissertationAdapter> adapterWrapper;
                if (recyclerView.getAdapter() != null && ((LoadMoreAdapterWrapper) recyclerView.getAdapter())
                        .getSrcAdapter() instanceof SpecialTopicDissertationAdapter) {
                    //noinspection unchecked
                    adapterWrapper = (LoadMoreAdapterWrapper<SpecialTopicDissertationAdapter>) recyclerView
                            .getAdapter();
                } else {
                    adapterWrapper = new LoadMoreAdapterWrapper<>(new SpecialTopicDissertationAdapter
                            (SpecialTopicActivity.this));
                    recyclerView.setAdapter(adapterWrapper);
                }

                if (page == 1) {
                    adapterWrapper.getSrcAdapter().setData(list);
                } else {
                    adapterWrapper.getSrcAdapter().addData(list);
                }
                // The total row count comes from this response, so each page re-evaluates whether
                // more can be loaded.
                if (adapterWrapper.getSrcAdapter().getItemCount() < responseEntity.getTotalRow()) {
                    adapterWrapper.enableLoadMore(true);
                } else {
                    adapterWrapper.enableLoadMore(false);
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Loads the fifth tab's topic items; the adapter receives this activity as its click listener,
     * so taps reach onSpecialTopicItemClick.
     */
    private void getItemData() {
        final int page = dataPage;
        final LoadingDialog loadingDialog = LoadingDialog.show(getFragmentManager());
        RetrofitHelper.create(SpecialTopicRequest.class).getItems(new RequestEntity.Builder().setSpecialTypeId
                (topicId).setPageIndex(dataPage).setPageSize(Constants.DATA_NUM_PER_PAGE).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<SpecialTopicItem>(this) {
                    @Override
                    public void onResponseWrongOrError(String msg) {
                        loadingDialog.dismiss();
                        if (dataPage > 1) dataPage--;
                    }

                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<SpecialTopicItem> responseEntity) {
                        loadingDialog.dismiss();
                        ArrayList<SpecialTopicItem> list = responseEntity.getDatas(SpecialTopicItem.class);
                        LoadMoreAdapterWrapper<SpecialTopicItemAdapter> adapterWrapper;
                        if (recyclerView.getAdapter() != null && ((LoadMoreAdapterWrapper) recyclerView.getAdapter())
                                .getSrcAdapter() instanceof SpecialTopicItemAdapter) {
                            //noinspection unchecked
                            adapterWrapper = (LoadMoreAdapterWrapper<SpecialTopicItemAdapter>) recyclerView
                                    .getAdapter();
                        } else {
                            // A new wrapper is built when the list shows no adapter yet or one of
                            // a different type.
                            adapterWrapper = new LoadMoreAdapterWrapper<>(new SpecialTopicItemAdapter
                                    (SpecialTopicActivity.this));
                            recyclerView.setAdapter(adapterWrapper);
                        }

                        if (page == 1) {
                            adapterWrapper.getSrcAdapter().setData(list);
                        } else {
                            adapterWrapper.getSrcAdapter().addData(list);
                        }
                        if (adapterWrapper.getSrcAdapter().getItemCount() < responseEntity.getTotalRow()) {
                            adapterWrapper.enableLoadMore(true);
                        } else {
                            adapterWrapper.enableLoadMore(false);
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }
}
