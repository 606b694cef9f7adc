/*
 * Shows the signed-in user's orders page by page in a pull-to-refresh list. getData requests the
 * page held in dataPage and folds the returned item rows into one Order per order id. It then
 * either replaces the list (page 1) or appends to it, and keeps load-more on while fewer rows than
 * the server total have arrived. Refresh resets the page to 1, the scroll listener's load-more
 * advances it, and a failed request steps it back. Tapping an order not flagged isUnder opens its
 * detail screen, and a successful result marks that order paid in the adapter.
 */
package com.jr.bookstore.personal_resource;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.custom.LoadMoreAdapterWrapper;
import com.jr.bookstore.model.Order;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.PersonalResourceRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

public class OrdersActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, OrderAdapter.OnOrderClickListener {

    /**
     * Request code that links the detail screen's result back to onActivityResult.
     */
    private static final int REQUEST_PAY = 77;

    private SwipeRefreshLayout swipeRefreshLayout;
    private LoadMoreAdapterWrapper<OrderAdapter> adapterWrapper;
    /**
     * 1-based page index sent to the server. It is moved by refresh, load-more and the failure
     * rollback.
     */
    private int dataPage = 1;
    /**
     * Counts raw rows received so far, not merged orders, because it is compared with the server's
     * getTotalRow.
     */
    private int totalCount;

    private LoadMoreAdapterWrapper.OnLoadMoreListener onLoadMoreListener = new LoadMoreAdapterWrapper.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            swipeRefreshLayout.setRefreshing(true);
            // The page is advanced before the request is sent. onResponseWrongOrError undoes this
            // if the request fails.
            dataPage++;
            getData();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        findViewById(R.id.btn_back).setOnClickListener(this);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnScrollListener(onLoadMoreListener);
        recyclerView.setAdapter(adapterWrapper = new LoadMoreAdapterWrapper<>(new OrderAdapter(this)));

        // Posted to the view's queue so the spinner is set once the view is attached. The page is
        // reset to 1 so the first response replaces the list instead of appending.
        swipeRefreshLayout.post(() -> {
            swipeRefreshLayout.setRefreshing(true);
            dataPage = 1;
            getData();
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void onOrderClick(Order order) {
        // Orders flagged isUnder do not open. Any other order starts the detail screen and expects
        // a result under REQUEST_PAY.
        if (!order.isUnder()) {
            Intent intent = new Intent(this, OrderDetailActivity.class);
            intent.putExtra("orderId", order.getOrderId());
            startActivityForResult(intent, REQUEST_PAY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PAY && resultCode == RESULT_OK) {
            // On RESULT_OK the returned Intent is read without a null check, and its orderId extra
            // names the order to mark paid.
            adapterWrapper.getSrcAdapter().orderPaid(data.getStringExtra("orderId"));
        }
    }

    @Override
    public void onRefresh() {
        dataPage = 1;
        getData();
    }

    private void getData() {
        // Snapshot of the page this request is for, so the response is filed as replace or append
        // even if dataPage changes while the request is in flight.
        final int page = dataPage;
        RetrofitHelper.create(PersonalResourceRequest.class)
                .getOrders(new RequestEntity.Builder()
                        .setUserId(User.getInstance().getUserId())
                        .setToken(User.getInstance().getToken())
                        .setPageIndex(dataPage)
                        .setPageSize(Constants.DATA_NUM_PER_PAGE)
                        .build()
                        .toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Order>(this) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Order> responseEntity) {
                        final ArrayList<Order> rows = responseEntity.getDatas(Order.class);
                        final ArrayList<Order> list = new ArrayList<>();
                        boolean exist;
                        // Each row is one item; merge rows sharing an order id into a single order
                        for (Order src : rows) {
                            exist = false;

                            // Linear scan of the orders built so far. Example: rows A1, B1, A2
                            // give two orders, with A holding items A1 and A2 and B holding B1.
                            for (Order order : list) {
                                if (TextUtils.equals(src.getOrderId(), order.getOrderId())) {
                                    order.addItem(src);
                                    exist = true;
                                    break;
                                }
                            }

                            if (!exist) {
                                // A new order adds itself as its first item, so each merged
                                // order's items include the row it was built from.
                                src.addItem(src);
                                list.add(src);
                            }

                        }

                        if (page == 1) {
                            adapterWrapper.getSrcAdapter().setData(list);
                            totalCount = rows.size();
                        } else {
                            adapterWrapper.getSrcAdapter().addData(list);
                            totalCount += rows.size();
                        }

                        // Example with ten rows per page and a total of 25: after pages 1 and 2,
                        // totalCount is 20, which is below 25, so load-more stays on. Page 3
                        // brings 5 rows, making 25, which is not below 25, so load-more is turned
                        // off.
                        if (totalCount < responseEntity.getTotalRow()) {
                            adapterWrapper.enableLoadMore(true);
                        } else {
                            adapterWrapper.enableLoadMore(false);
                        }

                        // Cleared here, after a response handled by onResponseRight, and on a failure.
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onResponseWrongOrError(String msg) {
                        swipeRefreshLayout.setRefreshing(false);
                        // Rolls back the load-more increment so the next attempt asks for the same
                        // page. Page 1 is never stepped below 1.
                        if (dataPage > 1) dataPage--;
                    }
                });
    }
}
