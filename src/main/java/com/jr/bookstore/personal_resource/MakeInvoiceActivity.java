/*
 * Collects invoice details for one order, submits an invoice request and returns RESULT_OK when it
 * succeeds. The order id arrives as an intent extra, and without it the screen closes at once. On
 * start it chains two requests, service phone and then invoice tip, to build one notice line.
 * Confirming first reloads the order detail to get the order number. makeInvoice then checks the
 * form fields in order and stops at the first bad one; the invoice request goes out only when
 * every check passes.
 */
package com.jr.bookstore.personal_resource;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.model.Order;
import com.jr.bookstore.model.Other;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.OtherRequest;
import com.jr.bookstore.request.PersonalResourceRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.ArrayList;

/**
 * 申请发票界面
 */

public class MakeInvoiceActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key for the order id; callers must supply a non-empty value, or onCreate shows
     * an error and finishes.
     */
    public static final String EXTRA_STRING_ORDER_ID = "orderId";

    private EditText invoiceTitleEt;
    private EditText invoiceNoEt;
    private EditText phoneEt;
    private EditText addressEt;
    private RadioGroup invoiceTypeRg;

    /**
     * Order id taken from the intent; used on confirm to look up the order number, because the
     * invoice request takes the number rather than the id.
     */
    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_invoice);
        orderId = getIntent().getStringExtra(EXTRA_STRING_ORDER_ID);
        // With an empty or missing id nothing else is wired up, so no listener or request runs on
        // this finishing screen.
        if (TextUtils.isEmpty(orderId)) {
            Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            findViewById(R.id.btn_back).setOnClickListener(this);
            findViewById(R.id.btn_confirm).setOnClickListener(this);
            invoiceTypeRg = findViewById(R.id.rg_invoice_title_type);
            invoiceTitleEt = findViewById(R.id.et_invoice_title_name);
            invoiceNoEt = findViewById(R.id.et_invoice_title_no);
            phoneEt = findViewById(R.id.et_phone);
            addressEt = findViewById(R.id.et_address);
            final View invoiceTitleLo = findViewById(R.id.lo_invoice_title);
            final View invoiceNoLo = findViewById(R.id.lo_invoice_no);
            // The title and tax number inputs show only for radio button type_0; any other checked
            // id hides both, and makeInvoice then skips their checks.
            invoiceTypeRg.setOnCheckedChangeListener((group, checkedId) -> {
                invoiceTitleLo.setVisibility(checkedId == R.id.rb_invoice_title_type_0 ?
                        View.VISIBLE : View.GONE);
                invoiceNoLo.setVisibility(checkedId == R.id.rb_invoice_title_type_0 ?
                        View.VISIBLE : View.GONE);
            });
            // The tip request is sent only inside the phone callback, so the tip line appears only
            // when both requests succeed and can combine both results.
            RetrofitHelper.create(OtherRequest.class).getServicePhone()
                    .enqueue(new RetrofitHelper.ResponseRightCallback<Other>() {
                        @Override
                        public void onResponseRight(@NonNull final ResponseEntity<Other> phoneResponse) {
                            RetrofitHelper.create(OtherRequest.class)
                                    .getInvoiceTip(new RequestEntity.Builder()
                                            .setUserId(User.getInstance().getUserId())
                                            .setToken(User.getInstance().getToken())
                                            .build().toEncodedString())
                                    .enqueue(new RetrofitHelper.ResponseRightCallback<Other>() {
                                        @Override
                                        public void onResponseRight(@NonNull ResponseEntity<Other> tipResponse) {
                                            // Text is the attention label, the service phone
                                            // content, one space, then the tip content.
                                            String tip = getString(R.string.attention_) +
                                                    phoneResponse.getData(Other.class).getContent() + " " +
                                                    tipResponse.getData(Other.class).getContent();
                                            ((TextView) findViewById(R.id.tv_tip)).setText(tip);
                                        }
                                    });
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_confirm) {
            // The order detail is fetched again here to obtain the order number the invoice
            // request needs.
            RetrofitHelper.create(PersonalResourceRequest.class)
                    .getOrderDetail(new RequestEntity.Builder()
                            .setUserId(User.getInstance().getUserId())
                            .setToken(User.getInstance().getToken())
                            .setOrderId(orderId).build().toEncodedString())
                    .enqueue(new RetrofitHelper.ResponseRightCallback<Order>(this, true) {
                        @Override
                        public void onResponseRight(@NonNull ResponseEntity<Order> responseEntity) {
                            ArrayList<Order> orders = responseEntity.getDatas(Order.class);
                            // An empty result list leaves the form untouched and sends no invoice
                            // request.
                            if (!orders.isEmpty()) {
                                makeInvoice(orders.get(0).getOrderNumber());
                            }
                        }
                    });
        }
    }

    /**
     * Fills a request from the form and sends it. Each failed check sets an error on its field,
     * focuses that field and returns, so nothing is sent until all required fields are valid;
     * checks run title, tax number, phone, address.
     */
    private void makeInvoice(String orderNo) {
        RequestEntity.Builder builder = new RequestEntity.Builder();
        builder.setUserId(User.getInstance().getUserId());
        builder.setToken(User.getInstance().getToken());
        builder.setOrderNumber(orderNo);
        // The same checked id that shows the company fields selects type 1, so the company fields
        // are required exactly when they are visible.
        final String type = invoiceTypeRg.getCheckedRadioButtonId() == R.id.rb_invoice_title_type_0 ?
                "1" : "2";  // 发票抬头类型：1企业2个人
        builder.setInvoiceType(type);
        if ("1".equals(type)) {
            String invoiceTitle;
            String invoiceNo;
            invoiceTitle = invoiceTitleEt.getText().toString();
            if (invoiceTitle.isEmpty()) {
                invoiceTitleEt.setError(getString(R.string.input_invoice_title));
                invoiceTitleEt.requestFocus();
                return;
            } else {
                invoiceNo = invoiceNoEt.getText().toString();
                if (invoiceNo.isEmpty()) {
                    invoiceNoEt.setError(getString(R.string.input_invoice_no));
                    invoiceNoEt.requestFocus();
                    return;
                }
                // The whole input must be 15 to 20 characters: 14 to 19 digits, then one digit or
                // x/X. A 15-digit value passes; a 14-digit value fails.
                if (!invoiceNo.matches("\\d{14,19}[0-9xX]")) {
                    invoiceNoEt.setError(getString(R.string.input_correct_invoice_no));
                    invoiceNoEt.requestFocus();
                    return;
                } else {
                    builder.setCompanyName(invoiceTitle);
                    builder.setTaxNumber(invoiceNo);
                }
            }
        }
        String contactPhone = phoneEt.getText().toString();
        if (contactPhone.isEmpty()) {
            phoneEt.setError(getString(R.string.input_contact_phone));
            phoneEt.requestFocus();
            return;
        }
        // Requires exactly 11 digits starting with 1; ten digits, or a leading 2, fails.
        if (!contactPhone.matches("1\\d{10}")) {
            phoneEt.setError(getString(R.string.input_correct_contact_phone));
            phoneEt.requestFocus();
            return;
        }
        String contactAddress = addressEt.getText().toString();
        if (contactAddress.isEmpty()) {
            addressEt.setError(getString(R.string.input_contact_address));
            addressEt.requestFocus();
            return;
        }
        // Phone and address are added only after every check has passed.
        builder.setPhone(contactPhone);
        builder.setAddress(contactAddress);
        RetrofitHelper.create(OtherRequest.class)
                .makeInvoice(builder.build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Object>(MakeInvoiceActivity.this, true) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Object> responseEntity) {
                        // Shows the server message; RESULT_OK then lets the opening screen mark
                        // the order as invoiced.
                        Toast.makeText(MakeInvoiceActivity.this, responseEntity.getMsg(), Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }
}
