/*
 * Shows the signed-in user's favourites as a paged list that can be pulled to refresh. dataPage is
 * the shared page cursor: the first load and each pull reset it to 1, reaching the end through
 * LoadMoreAdapterWrapper increments it, and getData requests that page. Page 1 replaces the rows
 * and later pages are appended. Tapping a book or a standard opens its detail screen by resource
 * id. Deleting asks for confirmation, sends the favour request, and removes the row only after a
 * successful reply.
 */
package com.jr.bookstore.personal_resource;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.book.BookDetailActivity;
import com.jr.bookstore.book.StandardDetailActivity;
import com.jr.bookstore.custom.LoadMoreAdapterWrapper;
import com.jr.bookstore.custom.SwipeItemLayout;
import com.jr.bookstore.model.Favorite;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.PersonalResourceRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

public class FavoritesActivity extends BaseActivity implements
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, FavoriteAdapter.OnFavorClickListener{

    private SwipeRefreshLayout swipeRefreshLayout;

    private LoadMoreAdapterWrapper<FavoriteAdapter> adapterWrapper;

    /**
     * 1-based index of the page most recently requested.
     */
    private int dataPage = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_refresh_layout_recycler_title_bar);
        ((TextView)findViewById(R.id.tv_title)).setText(R.string.fun_my_favors);
        findViewById(R.id.btn_back).setOnClickListener(this);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnScrollListener(onLoadMoreListener);
        recyclerView.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(this));
        recyclerView.setAdapter(adapterWrapper = new LoadMoreAdapterWrapper<>(new FavoriteAdapter(this)));

        // Posted so the refresh indicator is switched on after the layout is attached; the first
        // page then loads the same way a pull would.
        swipeRefreshLayout.post(() -> {
            swipeRefreshLayout.setRefreshing(true);
            dataPage = 1;
            getData();
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void onRefresh() {
        dataPage = 1;
        getData();
    }

    @Override
    public void onFavorClick(Favorite favorite) {
        // Only book and standard types open a screen; taps on any other type are ignored.
        if (TextUtils.equals(favorite.getResourceTypeId(), Constants.ResourceType.BOOK.getValue())){

            Intent intent = new Intent(this, BookDetailActivity.class);
            intent.putExtra("id", favorite.getResourceId());
            startActivity(intent);
        } else if(TextUtils.equals(favorite.getResourceTypeId(), Constants.ResourceType.STANDARD.getValue())){

            Intent intent = new Intent(this, StandardDetailActivity.class);
            intent.putExtra("id", favorite.getResourceId());
            startActivity(intent);
        }
    }

    @Override
    public void onDeleteClick(Favorite favorite) {
        // The favor request toggles the resource, so it is used here to remove it
        new AlertDialog.Builder(this).setMessage(R.string.prompt_confirm_to_remove).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> RetrofitHelper.create(PersonalResourceRequest.class)
                        .addToFavor(new RequestEntity.Builder().setUserId(User.getInstance().getUserId())
                                .setToken(User.getInstance().getToken()).setResourceId(favorite.getResourceId())
                                .setResourceTypeId(favorite.getResourceTypeId())
                                .setSource("yywz").build().toEncodedString()).enqueue(new RetrofitHelper.ResponseRightCallback<Object>(this, true) {
                            @Override
                            public void onResponseRight(@NonNull ResponseEntity<Object> response) {
                                // Runs only on a successful reply, so the row stays if the request
                                // fails. The row is found by resource id.
                                adapterWrapper.getSrcAdapter().removeData(favorite);
                                Toast.makeText(FavoritesActivity.this, R.string.prompt_delete_succeeded, Toast.LENGTH_SHORT).show();
                            }
                        })).show();
    }

    /**
     * Fires when the wrapper reports the end of the list. The spinner stays on until getData's
     * callback turns it off.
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
        // Captured so the reply is applied according to the page it asked for, not whatever
        // dataPage holds when the reply arrives.
        final int page = dataPage;
        RetrofitHelper.create(PersonalResourceRequest.class)
                .getFavors(new RequestEntity.Builder().setUserId(User.getInstance().getUserId())
                        .setToken(User.getInstance().getToken())
                        .setSource("yywz").setPageIndex(dataPage).setPageSize(Constants.DATA_NUM_PER_PAGE).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Favorite>(this) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Favorite> response) {
                        ArrayList<Favorite> favorites = response.getDatas(Favorite.class);
                        if (page == 1) {
                            adapterWrapper.getSrcAdapter().setData(favorites);
                        } else {
                            adapterWrapper.getSrcAdapter().addData(favorites);
                        }
                        // More pages remain while fewer rows are shown than the total the server
                        // reports. For example, 20 shown of 45 keeps load-more on, and 45 of 45
                        // turns it off.
                        if (adapterWrapper.getSrcAdapter().getItemCount() < response.getTotalRow()) {
                            adapterWrapper.enableLoadMore(true);
                        } else {
                            adapterWrapper.enableLoadMore(false);
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onResponseWrongOrError(String msg) {
                        swipeRefreshLayout.setRefreshing(false);
                        // Steps the cursor back after a failed load-more so the next attempt asks
                        // for the same page again. Page 1 is never decremented.
                        if (dataPage > 1) dataPage--;
                    }
                });
    }
}
