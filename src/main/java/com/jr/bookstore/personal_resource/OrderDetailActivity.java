/*
 * Shows one order's detail, loaded by order id, and lets the user pay it or apply for an invoice.
 * getData fills in the number, date, item list and total. From the payment and invoice statuses it
 * also picks the status text and decides which of the pay and invoice buttons show. Paying and
 * invoicing open other screens for a result, and onActivityResult then updates the status text and
 * buttons locally without reloading. getData sets the invoiceMade flag and onActivityResult reads
 * it, so a paid order that already has an invoice is not offered invoicing again. Tapping an item
 * opens a viewer chosen by its resource type.
 */
package com.jr.bookstore.personal_resource;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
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
import com.jr.bookstore.book.BookDetailActivity;
import com.jr.bookstore.book.StandardDetailActivity;
import com.jr.bookstore.custom.DividerItemDecoration;
import com.jr.bookstore.img_video.ViewImageActivity;
import com.jr.bookstore.img_video.ViewVideoActivity;
import com.jr.bookstore.model.Order;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.PersonalResourceRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 订单详情界面
 */

public class OrderDetailActivity extends BaseActivity implements View.OnClickListener,
        OrderItemAdapter.OnOrderItemClickListener {
    /**
     * Intent extra key for the order id; it is also the key under which the id is returned to the
     * caller after payment.
     */
    public static final String EXTRA_STRING_ORDER_ID = "orderId";
    /**
     * Request codes that tell the payment and invoice results apart in onActivityResult.
     */
    private static final int REQUEST_PAY = 77;
    private static final int REQUEST_MAKE_INVOICE = 7;

    private String orderId;
    /**
     * True when the loaded invoice status is 1 or 2; stays false until the getData response
     * arrives.
     */
    private boolean invoiceMade;
    private TextView invoiceStateTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        orderId = getIntent().getStringExtra(EXTRA_STRING_ORDER_ID);
        if (TextUtils.isEmpty(orderId)) {
            Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Listeners and the status view are set up only for a valid id, and getData runs once
            // per creation.
            findViewById(R.id.btn_back).setOnClickListener(this);
            findViewById(R.id.btn_pay).setOnClickListener(this);
            findViewById(R.id.btn_make_invoice).setOnClickListener(this);
            invoiceStateTv = findViewById(R.id.tv_invoice_state);
            getData();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_pay) {
            // The payment screen receives the id under a literal "orderId" key, the same text as
            // EXTRA_STRING_ORDER_ID.
            Intent intent = new Intent(this, SettlingActivity.class);
            intent.putExtra("orderId", orderId);
            startActivityForResult(intent, REQUEST_PAY);
        } else if (v.getId() == R.id.btn_make_invoice) {
            Intent intent = new Intent(this, MakeInvoiceActivity.class);
            intent.putExtra(MakeInvoiceActivity.EXTRA_STRING_ORDER_ID, orderId);
            startActivityForResult(intent, REQUEST_MAKE_INVOICE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful payment the pay button hides and this screen's result carries the
        // order id back to its caller. Invoicing is offered only if getData found no invoice.
        if (requestCode == REQUEST_PAY && resultCode == RESULT_OK) {
            findViewById(R.id.btn_pay).setVisibility(View.GONE);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_STRING_ORDER_ID, orderId));
            if (!invoiceMade) {
                findViewById(R.id.btn_make_invoice).setVisibility(View.VISIBLE);
                invoiceStateTv.setText(R.string.invoice_status_0);
                invoiceStateTv.setTextColor(ContextCompat.getColor(this,
                        R.color.colorSecondary));
            }
        } else if (requestCode == REQUEST_MAKE_INVOICE && resultCode == RESULT_OK) {
            // After an invoice is submitted, the status shows as status 1 and the invoice button
            // hides; invoiceMade is not changed here.
            invoiceStateTv.setText(R.string.invoice_status_1);
            invoiceStateTv.setTextColor(ContextCompat.getColor(this,
                    R.color.colorPrimary));
            findViewById(R.id.btn_make_invoice).setVisibility(View.GONE);
        }
    }

    private void getData() {
        RetrofitHelper.create(PersonalResourceRequest.class)
                .getOrderDetail(new RequestEntity.Builder()
                        .setUserId(User.getInstance().getUserId())
                        .setToken(User.getInstance().getToken())
                        .setOrderId(orderId).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Order>(this, true) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Order> responseEntity) {
                        // The first entry supplies order-wide fields such as the number, date and
                        // statuses; every entry is listed as a line item.
                        ArrayList<Order> list = responseEntity.getDatas(Order.class);
                        if (!list.isEmpty()) {
                            final Order mainInfoOrder = list.get(0);
                            // Statuses 2 and 1 count as invoiced; any other value, including null,
                            // resets the flag and shows status 0.
                            invoiceMade = true;
                            if ("2".equals(mainInfoOrder.getInvoiceStatus())) {
                                invoiceStateTv.setText(R.string.invoice_status_2);
                                invoiceStateTv.setTextColor(ContextCompat.getColor(OrderDetailActivity.this,
                                        R.color.textTertiary));
                            } else if ("1".equals(mainInfoOrder.getInvoiceStatus())) {
                                invoiceStateTv.setText(R.string.invoice_status_1);
                                invoiceStateTv.setTextColor(ContextCompat.getColor(OrderDetailActivity.this,
                                        R.color.colorPrimary));
                            } else {
                                invoiceMade = false;
                                invoiceStateTv.setText(R.string.invoice_status_0);
                                invoiceStateTv.setTextColor(ContextCompat.getColor(OrderDetailActivity.this,
                                        R.color.colorSecondary));
                            }
                            // An unpaid order overrides the invoice text chosen above with the
                            // unpaid label, while invoiceMade keeps its value.
                            if (!TextUtils.equals(mainInfoOrder.getPayStatus(), Constants.PayStatus.PAID.getValue())) {
                                invoiceStateTv.setText(R.string.un_paid);
                                invoiceStateTv.setTextColor(ContextCompat.getColor(OrderDetailActivity.this,
                                        R.color.colorSecondary));
                            }
                            String orderNo = getString(R.string.label_order_no) + mainInfoOrder.getOrderNumber();
                            ((TextView) findViewById(R.id.tv_order_no)).setText(orderNo);
                            ((TextView) findViewById(R.id.tv_date)).setText(formatDate(mainInfoOrder.getOrderDate()));
                            RecyclerView recyclerView = findViewById(R.id.rv_order_items);
                            recyclerView.setLayoutManager(new LinearLayoutManager(OrderDetailActivity.this));
                            recyclerView.addItemDecoration(new DividerItemDecoration.Builder()
                                    .setHeight(getResources().getDimensionPixelOffset(R.dimen.dp5))
                                    .setColor(Color.TRANSPARENT)
                                    .build());
                            recyclerView.setAdapter(new OrderItemAdapter(list, OrderDetailActivity.this));
                            // The total is the sum of each entry's price, with an empty or null
                            // price counted as 0; prices "10.5" and "" give 10.5, shown with a
                            // count of 2.
                            float totalPrice = 0;
                            for (Order o : list) {
                                totalPrice += TextUtils.isEmpty(o.getProPrice()) ? 0f : Float.parseFloat(o.getProPrice());
                            }
                            String amount = getString(R.string.text_total_count_and_price, String.valueOf(list.size()), totalPrice);
                            SpannableStringBuilder ssb = new SpannableStringBuilder(amount);
                            // Red starts three characters after the start of the marker text, as
                            // in OrderAdapter; without the marker it starts at index 2.
                            ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(
                                    OrderDetailActivity.this, R.color.colorRed)), amount.indexOf("合计") + 3, ssb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            ((TextView) findViewById(R.id.tv_total)).setText(ssb);
                            // The pay button hides when any entry has isUnder set, and also when
                            // the order is paid.
                            boolean haveUnder = false;
                            for (Order o : list) {
                                if (o.isUnder()) {
                                    haveUnder = true;
                                    break;
                                }
                            }
                            findViewById(R.id.btn_pay).setVisibility(haveUnder || TextUtils.equals(mainInfoOrder.getPayStatus(), Constants.PayStatus.PAID.getValue()) ?
                                    View.GONE : View.VISIBLE);
                            // The invoice button is only ever made visible here, never hidden, so
                            // otherwise it keeps the visibility the layout gives it.
                            if (TextUtils.equals(mainInfoOrder.getPayStatus(), Constants.PayStatus.PAID.getValue())
                                    && !invoiceMade) {
                                findViewById(R.id.btn_make_invoice).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    /**
     * Same conversion as OrderAdapter.formatDate: takes a millisecond timestamp string, allows
     * exponent forms, and returns an empty string when parsing fails. A new formatter is created
     * on each call.
     */
    private String formatDate(String timestamp) {
        String date = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            long time = Long.parseLong(new BigDecimal(timestamp).toPlainString());
            date = dateFormat.format(time);
        } catch (Exception ignored) {
        }
        return date;
    }

    @Override
    public void onOrderItemClick(Order item) {
        // Entries with isUnder set do nothing when tapped; others open a viewer by resource type,
        // and unknown types do nothing.
        if (!item.isUnder()) {
            if (TextUtils.equals(item.getResourceType(), Constants.ResourceType.BOOK.getValue())) {
                Intent intent = new Intent(OrderDetailActivity.this, BookDetailActivity.class);
                // Each target screen reads the product id under its own key: "id" for books and
                // standards, "imageId" for images, "videoId" for videos.
                intent.putExtra("id", item.getProId());
                startActivity(intent);
            } else if (TextUtils.equals(item.getResourceType(), Constants.ResourceType.STANDARD.getValue())) {
                Intent intent = new Intent(OrderDetailActivity.this, StandardDetailActivity.class);
                intent.putExtra("id", item.getProId());
                startActivity(intent);
            } else if (TextUtils.equals(item.getResourceType(), Constants.ResourceType.IMAGE.getValue())) {
                Intent intent = new Intent(OrderDetailActivity.this, ViewImageActivity.class);
                intent.putExtra("imageId", item.getProId());
                startActivity(intent);
            } else if (TextUtils.equals(item.getResourceType(), Constants.ResourceType.VIDEO.getValue())) {
                Intent intent = new Intent(OrderDetailActivity.this, ViewVideoActivity.class);
                intent.putExtra("videoId", item.getProId());
                startActivity(intent);
            }
        }
    }
}
