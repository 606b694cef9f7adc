/*
 * Shows the user's cart as a paged, refreshable list whose items can be checked, deleted or
 * opened, with a running count and total price of the checked items. The ids in checkedIds carry
 * the selection across reloads. getData marks incoming items whose id is in that list, and
 * resetCountAndTotalPrice recomputes count and price and, when asked, rebuilds the list from the
 * items now checked. Paging uses the same dataPage counter scheme as the bound-books list.
 * Settling hands the items to SettlingActivity and reloads from page 1 when it reports payment or
 * a created order.
 */
package com.jr.bookstore.personal_resource;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.book.BookDetailActivity;
import com.jr.bookstore.book.StandardDetailActivity;
import com.jr.bookstore.custom.LoadMoreAdapterWrapper;
import com.jr.bookstore.custom.SwipeItemLayout;
import com.jr.bookstore.img_video.ViewImageActivity;
import com.jr.bookstore.img_video.ViewVideoActivity;
import com.jr.bookstore.model.CartItem;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.PersonalResourceRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

/**
 * cart
 */
public class CartActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, CartAdapter.OnCartClickListener {

    /**
     * Request code for SettlingActivity; onActivityResult matches it before looking at the result
     * code.
     */
    private final int REQUEST_SETTLING = 77;

    private CheckBox checkBox;
    private TextView checkedCountTv;
    private TextView checkedPriceTv;

    private LoadMoreAdapterWrapper<CartAdapter> adapterWrapper;
    private SwipeRefreshLayout swipeRefreshLayout;

    // data pager
    private int dataPage = 1;

    // ids of checked items
    private ArrayList<String> checkedIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        // Must exist before any load, since both getData's callback and resetCountAndTotalPrice
        // read it.
        checkedIds = new ArrayList<>();

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_settling).setOnClickListener(this);

        checkBox = findViewById(R.id.cb_check_all);
        checkBox.setOnClickListener(this);

        // count of checked items
        checkedCountTv = findViewById(R.id.tv_checked_count);
        checkedCountTv.setText(getString(R.string.text_total_count_with_param, 0));

        // total price of checked items
        checkedPriceTv = findViewById(R.id.tv_checked_price);
        // Initial total of 0.0 is built with the same red span that resetCountAndTotalPrice uses.
        // Characters from index 3 to the end are red, and the first three keep the default color.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
                getString(R.string.label_total_price_with_param, 0.0F)
        );
        spannableStringBuilder.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorRed)),
                3, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        checkedPriceTv.setText(spannableStringBuilder);

        // refresh layout
        swipeRefreshLayout = findViewById(R.id.srl_cart);
        swipeRefreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = findViewById(R.id.rv_cart);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(this));
        // onLoadMoreListener is a field initializer, so it is already set when onCreate runs.
        recyclerView.addOnScrollListener(onLoadMoreListener);
        recyclerView.setAdapter(adapterWrapper = new LoadMoreAdapterWrapper<>(
                new CartAdapter(this)));

        // auto-refresh and get data
        swipeRefreshLayout.post(() -> {
            // setRefreshing does not call onRefresh, so the first page is requested directly.
            swipeRefreshLayout.setRefreshing(true);
            dataPage = 1;
            getData();
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            finish();
        } else if (view.getId() == R.id.cb_check_all) {
            // A checkbox toggles itself before its click listener runs, so isChecked() is already
            // the new state. The following call then saves the new selection into checkedIds.
            adapterWrapper.getSrcAdapter().checkAll(checkBox.isChecked());
            resetCountAndTotalPrice(true);
        } else if (view.getId() == R.id.btn_settling) {
            settling();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTLING) {
            // A payment and a newly created order both reload from page 1.
            if (resultCode == RESULT_OK || resultCode == SettlingActivity.RESULT_ORDER_CREATED) {
                // reload data
                dataPage = 1;
                // checkedIds is left untouched, so items still in the cart come back checked.
                getData();
            }
        }
    }

    @Override
    public void onRefresh() {
        dataPage = 1;
        getData();
        // Runs before the response arrives and recomputes from the items still shown. Passing
        // false keeps checkedIds, so the reloaded items regain their checks.
        resetCountAndTotalPrice(false);
    }

    @Override
    public void onDeleteClick(final CartItem cartItem) {
        // The delete request is sent only after the user confirms.
        new AlertDialog.Builder(this)
                .setMessage(R.string.prompt_confirm_to_remove)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    RequestEntity requestEntity = new RequestEntity.Builder()
                            .setUserId(User.getInstance().getUserId())
                            .setToken(User.getInstance().getToken())
                            .addCarId(cartItem.getId())
                            .build();
                    RetrofitHelper.create(PersonalResourceRequest.class)
                            .deleteFromCart(requestEntity.toEncodedString())
                            .enqueue(new RetrofitHelper.ResponseRightCallback<CartItem>(CartActivity.this, true) {
                                @Override
                                public void onResponseRight(@NonNull ResponseEntity<CartItem> responseEntity) {
                                    adapterWrapper.getSrcAdapter().removeData(cartItem);
                                    Toast.makeText(CartActivity.this,
                                            R.string.prompt_delete_succeeded, Toast.LENGTH_SHORT).show();
                                    // Recomputing with true rebuilds checkedIds, so the removed
                                    // item's id no longer counts.
                                    resetCountAndTotalPrice(true);
                                    // The select-all box is then synced to the remaining items,
                                    // both its checked state and whether it can be clicked.
                                    checkBox.setChecked(adapterWrapper.getSrcAdapter().allChecked());
                                    checkBox.setClickable(adapterWrapper.getSrcAdapter().checkable());
                                }
                            });
                }).show();
    }

    @Override
    public void onCheckChange(CartItem cartItem) {
        // Syncs select-all with the adapter first, then saves the new selection and totals.
        checkBox.setChecked(adapterWrapper.getSrcAdapter().allChecked());
        resetCountAndTotalPrice(true);
    }

    @Override
    public void onCartItemClick(CartItem cartItem) {
        // Items flagged isUnder ignore taps. Other items open the screen for their resource type,
        // and the product id is passed under a key that differs by screen: id, imageId or videoId.
        // An unmatched type does nothing.
        if (!cartItem.isUnder()) {
            if (TextUtils.equals(cartItem.getResourceType(), Constants.ResourceType.BOOK.getValue())) {
                Intent intent = new Intent(this, BookDetailActivity.class);
                intent.putExtra("id", cartItem.getProId());
                startActivity(intent);
            } else if (TextUtils.equals(cartItem.getResourceType(), Constants.ResourceType.STANDARD.getValue())) {
                Intent intent = new Intent(this, StandardDetailActivity.class);
                intent.putExtra("id", cartItem.getProId());
                startActivity(intent);
            } else if (TextUtils.equals(cartItem.getResourceType(), Constants.ResourceType.IMAGE.getValue())) {
                Intent intent = new Intent(this, ViewImageActivity.class);
                intent.putExtra("imageId", cartItem.getProId());
                startActivity(intent);
            } else if (TextUtils.equals(cartItem.getResourceType(), Constants.ResourceType.VIDEO.getValue())) {
                Intent intent = new Intent(this, ViewVideoActivity.class);
                intent.putExtra("videoId", cartItem.getProId());
                startActivity(intent);
            }
        }
    }

    /**
     * reset counts and total prices of checked items
     *
     * @param needSaveChecked flag if need to save ids of current checked item
     */
    private void resetCountAndTotalPrice(boolean needSaveChecked) {
        int count = 0;
        float totalPrice = 0;

        // Only items that are not isUnder and are checked are counted, whatever checkItems()
        // returns.
        ArrayList<CartItem> cartItems = adapterWrapper.getSrcAdapter().checkItems();
        if (needSaveChecked) {
            // Rebuilt from scratch so unchecked or removed items drop out. With false the list is
            // kept, which preserves ids of items on pages not loaded yet.
            checkedIds.clear();
        }
        for (CartItem cartItem : cartItems) {
            if (!cartItem.isUnder() && cartItem.isChecked()) {
                count++;
                // Prices arrive as strings, and Float.parseFloat throws on null or non-numeric
                // text. Example: two checked items priced 12.5 and 7.5 give count 2 and total
                // 20.0.
                totalPrice += Float.parseFloat(cartItem.getProPrice());

                if (needSaveChecked) {
                    checkedIds.add(cartItem.getId());
                }
            }
        }

        checkedCountTv.setText(getString(R.string.text_total_count_with_param, count));
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(
                getString(R.string.label_total_price_with_param, totalPrice)
        );
        // Same red span as in onCreate, from index 3 to the end of the formatted label.
        spannableStringBuilder.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorRed)),
                3, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        checkedPriceTv.setText(spannableStringBuilder);
    }

    /**
     * load more
     */
    private LoadMoreAdapterWrapper.OnLoadMoreListener onLoadMoreListener =
            new LoadMoreAdapterWrapper.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // Shows the spinner for the page load, which a swipe would otherwise show on
                    // its own.
                    swipeRefreshLayout.setRefreshing(true);
                    dataPage++;
                    getData();
                }
            };

    /**
     * get cart list
     */
    private void getData() {
        // Copied at send time so the callback replaces or appends by the page this request asked
        // for, even if dataPage changes meanwhile.
        final int page = dataPage;
        RequestEntity requestEntity = new RequestEntity.Builder()
                .setUserId(User.getInstance().getUserId())
                .setToken(User.getInstance().getToken())
                .setPageIndex(dataPage)
                .setPageSize(Constants.DATA_NUM_PER_PAGE)
                .build();
        RetrofitHelper.create(PersonalResourceRequest.class)
                .getCartData(requestEntity.toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<CartItem>(CartActivity.this) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<CartItem> responseEntity) {
                        ArrayList<CartItem> datas = responseEntity.getDatas(CartItem.class);
                        // keep checked
                        for (CartItem cartItem : datas) {
                            // Items selected before the reload are re-checked before they reach
                            // the adapter, so they render checked.
                            if (checkedIds.contains(cartItem.getId())) {
                                cartItem.setChecked(true);
                            }
                        }
                        if (page == 1) {
                            adapterWrapper.getSrcAdapter().setData(datas);
                        } else {
                            adapterWrapper.getSrcAdapter().addData(datas);
                        }
                        // Passing false recomputes the totals without rebuilding checkedIds, so
                        // ids selected on pages not yet reloaded stay saved.
                        resetCountAndTotalPrice(false);
                        // Load-more stays on while fewer items are shown than totalRow. With
                        // totalRow 25, holding 20 items leaves it on and holding 25 turns it off.
                        if (adapterWrapper.getSrcAdapter().getItemCount()
                                < responseEntity.getTotalRow()) {
                            adapterWrapper.enableLoadMore(true);
                        } else {
                            adapterWrapper.enableLoadMore(false);
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        // Select-all follows the new list: clickable per checkable(), checked per
                        // allChecked().
                        checkBox.setClickable(adapterWrapper.getSrcAdapter().checkable());
                        checkBox.setChecked(adapterWrapper.getSrcAdapter().allChecked());
                    }

                    @Override
                    public void onResponseWrongOrError(String msg) {
                        swipeRefreshLayout.setRefreshing(false);
                        // Undoes the onLoadMore increment so the failed page is requested again;
                        // page 1 is never lowered.
                        if (dataPage > 1) dataPage--;
                    }
                });
    }

    /**
     * settling
     */
    private void settling() {
        // An empty result from checkItems() stops with a prompt. Otherwise the list is passed to
        // SettlingActivity as the cartList extra.
        ArrayList<CartItem> cartItems = adapterWrapper.getSrcAdapter().checkItems();
        if (cartItems.isEmpty()) {
            Toast.makeText(this, R.string.prompt_no_item_selected, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, SettlingActivity.class);
            intent.putExtra("cartList", cartItems);
            // The outcome comes back to onActivityResult under REQUEST_SETTLING.
            startActivityForResult(intent, REQUEST_SETTLING);
        }
    }
}
