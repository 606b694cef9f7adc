/*
 * Shows a book's table of contents as a paged list with pull-to-refresh and load-more. It needs
 * ReadParams with id and proId in the intent and finishes otherwise. getData fetches pages through
 * dataPage: page 1 replaces the list and later pages append. Fetches use the signed-in endpoint
 * with user id and token when signed in, and the public one otherwise. Tapping a chapter first
 * checks login. When opened from the reader it returns the chapter id as a result; otherwise it
 * opens ReadBookActivity at that chapter.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.custom.DividerItemDecoration;
import com.jr.bookstore.custom.LoadMoreAdapterWrapper;
import com.jr.bookstore.model.BookContent;
import com.jr.bookstore.model.ReadParams;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.PubMethods;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.read.ReadBookActivity;
import com.jr.bookstore.request.BookRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

/**
 * @Description: 书籍目录。<br>
 * @Note:
 * <li>需要传入ReadParams对象，其id和proId不能为空；</li>
 * <li>如果isFromRead=true，点击章节后以{@link #DATA_CHAPTER_ID}返回章节id，否则打开阅读页。</li>
 */
public class ContentsActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ContentsAdapter.OnContentClickListener
{
    public static final String EXTRA_PARCELABLE_READ_PARAMS = "readParams";
    public static final String DATA_CHAPTER_ID = "chapterId";

    /**
     * Request code passed to PubMethods.checkLoginState. A RESULT_OK reply for it reloads page 1.
     */
    private static final int REQUEST_LOGIN = 77;

    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadMoreAdapterWrapper<ContentsAdapter> adapterWrapper;

    /**
     * Page to fetch next, counted from 1. It is raised before a load-more and lowered again if
     * that load fails.
     */
    private int dataPage = 1;

    private ReadParams readParams;

    private LoadMoreAdapterWrapper.OnLoadMoreListener onLoadMoreListener = new LoadMoreAdapterWrapper.OnLoadMoreListener()
    {
        @Override
        public void onLoadMore()
        {
            // The refresh spinner also marks a load-more in progress. Both callback paths clear it.
            swipeRefreshLayout.setRefreshing(true);
            // dataPage is raised before the request, and onResponseWrongOrError lowers it again,
            // so the next load-more asks for the same page.
            dataPage++;
            getData();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.swipe_refresh_layout_recycler_title_bar2);

        readParams = getIntent().getParcelableExtra(EXTRA_PARCELABLE_READ_PARAMS);
        // Both ids are needed for the requests, so the screen shows a prompt and closes. The
        // return skips all view setup.
        if (readParams == null || TextUtils.isEmpty(readParams.getId()) || TextUtils.isEmpty(readParams.getProId()))
        {
            Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(TextUtils.isEmpty(readParams.getName()) ? getText(R.string.title_book_contents) : readParams.getName());

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnScrollListener(onLoadMoreListener);
        recyclerView.addItemDecoration(new DividerItemDecoration.Builder().setColor(ContextCompat.getColor(this, R.color.divider)).setHeight(getResources().getDimension(R.dimen.dp1)).setPosition(DividerItemDecoration.MIDDLE | DividerItemDecoration.END).build());
        recyclerView.setAdapter(adapterWrapper = new LoadMoreAdapterWrapper<>(new ContentsAdapter(this)));

        // Posted to the view's message queue, so the first page load and its spinner start after
        // onCreate has returned.
        swipeRefreshLayout.post(() ->
        {
            swipeRefreshLayout.setRefreshing(true);
            dataPage = 1;
            getData();
        });
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.btn_back) finish();
    }

    @Override
    public void onRefresh()
    {
        // The pull gesture already shows the spinner, so only the page is reset here.
        dataPage = 1;
        getData();
    }

    @Override
    public void onContentClick(BookContent bookContent)
    {
        // Continues only when checkLoginState returns true. Otherwise the click ends here and the
        // REQUEST_LOGIN result is handled in onActivityResult.
        if (PubMethods.checkLoginState(this, REQUEST_LOGIN))
        {
            if (readParams.isFromRead())
            {
                Intent intent = new Intent();
                intent.putExtra(DATA_CHAPTER_ID, bookContent.getId());
                setResult(RESULT_OK, intent);
                finish();
            } else
            {
                Intent intent = new Intent(this, ReadBookActivity.class);
                // The value returned by setTargetChapterId is what goes into the extra for
                // ReadBookActivity.
                intent.putExtra(EXTRA_PARCELABLE_READ_PARAMS, readParams.setTargetChapterId(bookContent.getId()));
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // After a successful login the list is fetched again from page 1, now through the
        // signed-in request.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK)
        {
            dataPage = 1;
            getData();
        }
    }

    private void getData()
    {
        // page is captured so the callback knows which page this response answers, even if
        // dataPage changes before it arrives.
        final int page = dataPage;
        RetrofitHelper.ResponseRightCallback<BookContent> callback = new RetrofitHelper.ResponseRightCallback<BookContent>(this)
        {
            @Override
            public void onResponseRight(@NonNull ResponseEntity<BookContent> responseEntity)
            {
                ArrayList<BookContent> bookContents = responseEntity.getDatas(BookContent.class);

                if (page == 1)
                    adapterWrapper.getSrcAdapter().setData(bookContents);
                else
                    adapterWrapper.getSrcAdapter().addData(bookContents);

                // Load-more stays on while fewer items are held than the server's total row count.
                // For example, with pages of 20 and a total of 45, the list holds 20, then 40
                // (still on), then 45 (off).
                if (adapterWrapper.getSrcAdapter().getItemCount() < responseEntity.getTotalRow())
                    adapterWrapper.enableLoadMore(true);
                else
                    adapterWrapper.enableLoadMore(false);

                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponseWrongOrError(String msg)
            {
                swipeRefreshLayout.setRefreshing(false);
                // Uses the field, not the captured page: a failed load-more steps back one page. A
                // failed page 1 is left at 1.
                if (dataPage > 1) dataPage--;
            }
        };

        // Signed-in requests also send proId, type, user id and token. The other request sends
        // only the book id and paging.
        if (User.getInstance().isSignedIn())
            RetrofitHelper.create(BookRequest.class).getBookContentsAfterSignedIn(new RequestEntity.Builder().setBookId(readParams.getId()).setProId(readParams.getProId()).setType(readParams.getType()).setUserId(User.getInstance().getUserId()).setToken(User.getInstance().getToken()).setPageIndex(dataPage).setPageSize(Constants.DATA_NUM_PER_PAGE).build().toEncodedString()).enqueue(callback);
        else
            RetrofitHelper.create(BookRequest.class).getBookContents(new RequestEntity.Builder().setBookId(readParams.getId()).setPageIndex(dataPage).setPageSize(Constants.DATA_NUM_PER_PAGE).build().toEncodedString()).enqueue(callback);
    }
}
