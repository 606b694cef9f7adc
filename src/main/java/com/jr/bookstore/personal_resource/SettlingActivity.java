/*
 * Runs checkout either for a list of cart items passed in the intent or for an existing order
 * identified by its id, then sends payment to Alipay or WeChat Pay and reports the result.
 * onCreate picks the mode and fills in the amount. The create button, after the phone-state
 * permission check, either creates an order from the cart or looks up the existing one; both paths
 * pass the order number to getPayInfo. Alipay finishes in an AsyncTask callback, while a WeChat
 * result is picked up in onResume through the static result code. Either success runs
 * updateOrderState, which marks the order paid, returns the order id and closes the screen.
 */
package com.jr.bookstore.personal_resource;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.main.PersonalFragment;
import com.jr.bookstore.model.CartItem;
import com.jr.bookstore.model.Order;
import com.jr.bookstore.model.Other;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.OtherRequest;
import com.jr.bookstore.request.PersonalResourceRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.AliPayResult;
import com.jr.bookstore.util.RetrofitHelper;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettlingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Result code set as soon as the server creates an order, so the caller learns of the new
     * order even if payment then fails or is abandoned; a successful payment replaces it with
     * RESULT_OK.
     */
    public static final int RESULT_ORDER_CREATED = 998;

    /**
     * At least one of the cart list and the order id must be in the intent, or onCreate shows an
     * error and finishes.
     */
    public static final String EXTRA_PARCELABLE_ARRAY_LIST_CART_ITEM = "cartList";
    public static final String EXTRA_STRING_ORDER_ID = "orderId";
    /**
     * Key for the order id in the result intent returned with RESULT_OK.
     */
    public static final String DATA_STRING_ORDER_ID = "orderId";
    private ArrayList<CartItem> list;
    private RadioGroup paymentRg;
    private View titleInfoLo;
    private RadioGroup invoiceRg, invoiceTypeRg;
    private EditText invoiceTitleEt, invoiceNoEt;
    private EditText phoneEt, addressEt;

    /**
     * Comes from the intent in existing-order mode, or is set from the createOrder response;
     * updateOrderState sends it, so it must be set before a payment completes.
     */
    private String orderId;
    // WeChat pay result, checked on resume; ERR_OK means the payment went through
    public static int wxPayResultCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settling);
        list = getIntent().getParcelableArrayListExtra(EXTRA_PARCELABLE_ARRAY_LIST_CART_ITEM);
        orderId = getIntent().getStringExtra(EXTRA_STRING_ORDER_ID);
        // With neither an order id nor a non-empty cart there is nothing to settle, so the screen
        // closes at once.
        if (TextUtils.isEmpty(orderId) && (list == null || list.isEmpty())) {
            Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            findViewById(R.id.btn_back).setOnClickListener(this);
            findViewById(R.id.btn_create_order).setOnClickListener(this);
            paymentRg = findViewById(R.id.rg_payment);
            titleInfoLo = findViewById(R.id.lo_invoice_info);
            invoiceRg = findViewById(R.id.rg_invoice);
            invoiceTypeRg = findViewById(R.id.rg_invoice_title_type);
            invoiceTitleEt = findViewById(R.id.et_invoice_title_name);
            invoiceNoEt = findViewById(R.id.et_invoice_title_no);
            // The invoice details block (title type, title, tax number) is shown only while
            // invoicing is switched on.
            invoiceRg.setOnCheckedChangeListener((group, checkedId) -> {
                titleInfoLo.setVisibility(checkedId == R.id.rb_invoice_on ?
                        View.VISIBLE : View.GONE);
            });
            View titleLo = findViewById(R.id.lo_invoice_title);
            View noLo = findViewById(R.id.lo_invoice_no);
            // The title and tax-number fields appear only for title type 0, which createOrder maps
            // to invoice type "1" and validates.
            invoiceTypeRg.setOnCheckedChangeListener((group, checkedId) -> {
                titleLo.setVisibility(checkedId == R.id.rb_invoice_title_type_0 ?
                        View.VISIBLE : View.GONE);
                noLo.setVisibility(checkedId == R.id.rb_invoice_title_type_0 ?
                        View.VISIBLE : View.GONE);
            });
            phoneEt = findViewById(R.id.et_phone);
            addressEt = findViewById(R.id.et_address);

            // Cart mode: the total is summed locally from item prices, e.g. "12.5" and "7.3" give
            // 19.8 for the money format string; a price that is not numeric makes Float.parseFloat
            // throw here.
            if (list != null && !list.isEmpty()) {
                float totalPrice = 0f;
                for (CartItem item : list) {
                    totalPrice += Float.parseFloat(item.getProPrice());
                }
                SpannableStringBuilder sb = new SpannableStringBuilder(
                        getString(R.string.money_symbol__, totalPrice));
                // Shrinks the first character of the formatted amount to 60% of the text size.
                sb.setSpan(new RelativeSizeSpan(0.6f),
                        0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ((TextView) findViewById(R.id.tv_amount)).setText(sb);
            } else {
                // Existing-order mode: the invoice choice is hidden because no new order is
                // created, and the amount comes from the server.
                findViewById(R.id.rg_invoice).setVisibility(View.GONE);
                findViewById(R.id.tv_invoice_label).setVisibility(View.GONE);

                getOrderAmount();
            }
            // The tip text is loaded in both modes.
            getTip();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            finish();
        } else if (view.getId() == R.id.btn_create_order) {
            // On Android 6.0 and later, READ_PHONE_STATE must be granted before ordering; if it is
            // not, the permission is requested and the flow continues in
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
                for (String p : permissions) {
                    if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(permissions, PERMISSION_REQUEST);
                        return;
                    }
                }
            }
            // An empty orderId means cart mode; payment code 0 is Alipay and 1 is WeChat, read
            // from the radio group at click time.
            if (TextUtils.isEmpty(orderId)) {
                createOrder(paymentRg.getCheckedRadioButtonId() == R.id.rb_ali ? 0 : 1);
            } else {
                // For an existing order, the details are fetched only to get the order number that
                // the pay-info requests need; an empty result does nothing.
                RetrofitHelper.create(PersonalResourceRequest.class)
                        .getOrderDetail(new RequestEntity.Builder()
                                .setUserId(User.getInstance().getUserId())
                                .setToken(User.getInstance().getToken())
                                .setOrderId(orderId)
                                .build().toEncodedString())
                        .enqueue(new RetrofitHelper.ResponseRightCallback<Order>(this,
                                true) {
                            @Override
                            public void onResponseRight(@NonNull ResponseEntity<Order> responseEntity) {
                                ArrayList<Order> orders = responseEntity.getDatas(Order.class);
                                if (!orders.isEmpty()) {
                                    getPayInfo(paymentRg.getCheckedRadioButtonId() == R.id.rb_ali ?
                                            0 : 1, orders.get(0).getOrderNumber());
                                }
                            }
                        });
            }
        }
    }

    /**
     * Request code that links the permission request in onClick to its result callback.
     */
    private static final int PERMISSION_REQUEST = 77;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            // Any denied permission stops the flow with a dialog; the user must tap the button
            // again to retry.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(this).setMessage(R.string.prompt_permission_denied)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    return;
                }
            }
            // Same branching as onClick, reached once every requested permission is granted.
            if (TextUtils.isEmpty(orderId)) {
                createOrder(paymentRg.getCheckedRadioButtonId() == R.id.rb_ali ? 0 : 1);
            } else {
                RetrofitHelper.create(PersonalResourceRequest.class)
                        .getOrderDetail(new RequestEntity.Builder()
                                .setUserId(User.getInstance().getUserId())
                                .setToken(User.getInstance().getToken())
                                .setOrderId(orderId)
                                .build().toEncodedString())
                        .enqueue(new RetrofitHelper.ResponseRightCallback<Order>(this, true) {
                            @Override
                            public void onResponseRight(@NonNull ResponseEntity<Order> responseEntity) {
                                ArrayList<Order> orders = responseEntity.getDatas(Order.class);
                                if (!orders.isEmpty()) {
                                    getPayInfo(paymentRg.getCheckedRadioButtonId() == R.id.rb_ali ?
                                            0 : 1, orders.get(0).getOrderNumber());
                                }
                            }
                        });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the stored WeChat result to -1 so a later resume does not mark the order paid a
        // second time; the argument 1 selects the "Wechat" pay type.
        if (wxPayResultCode == BaseResp.ErrCode.ERR_OK) {
            wxPayResultCode = -1;
            updateOrderState(1);
        }
    }

    /**
     * Sums proPrice over every order returned for orderId and shows it the same way as the cart
     * total; an empty list leaves the amount view unchanged.
     */
    private void getOrderAmount() {
        RetrofitHelper.create(PersonalResourceRequest.class)
                .getOrderDetail(new RequestEntity.Builder()
                        .setUserId(User.getInstance().getUserId())
                        .setToken(User.getInstance().getToken())
                        .setOrderId(orderId)
                        .build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Order>(this, true) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Order> responseEntity) {
                        ArrayList<Order> orders = responseEntity.getDatas(Order.class);
                        if (!orders.isEmpty()) {
                            float totalPrice = 0f;
                            for (Order o : orders) {
                                totalPrice += Float.parseFloat(o.getProPrice());
                            }
                            SpannableStringBuilder sb = new SpannableStringBuilder(
                                    getString(R.string.money_symbol__, totalPrice));
                            sb.setSpan(new RelativeSizeSpan(0.6f),
                                    0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            ((TextView) findViewById(R.id.tv_amount)).setText(sb);
                        }
                    }
                });
    }

    /**
     * Validates the form, builds the create-order request from the cart and starts payment on
     * success. Each failed check sets an error on its field, focuses it and returns without
     * sending a request. The cart must not be null, which holds whenever orderId is empty.
     */
    private void createOrder(final int payment) {
        RequestEntity.Builder builder = new RequestEntity.Builder();
        // With invoicing off, only status "0" is sent and the contact phone and address checks are
        // skipped.
        if (invoiceRg.getCheckedRadioButtonId() == R.id.rb_invoice_off) {
            builder.setInvoiceStatus("0");
        } else {
            String type = invoiceTypeRg.getCheckedRadioButtonId() == R.id.rb_invoice_title_type_0 ?
                    "1" : "0";
            if ("1".equals(type)) {
                String invoiceTitle = invoiceTitleEt.getText().toString();
                if (invoiceTitle.isEmpty()) {
                    invoiceTitleEt.setError(getString(R.string.input_invoice_title));
                    invoiceTitleEt.requestFocus();
                    return;
                }
                String invoiceNo = invoiceNoEt.getText().toString();
                if (invoiceNo.isEmpty()) {
                    invoiceNoEt.setError(getString(R.string.input_invoice_no));
                    invoiceNoEt.requestFocus();
                    return;
                }
                // The tax number must be 15 to 20 characters: 14 to 19 digits followed by a digit
                // or x/X. For example, "123456789012345" passes, while 14 digits alone fail.
                if (!invoiceNo.matches("\\d{14,19}[0-9xX]")) {
                    invoiceNoEt.setError(getString(R.string.input_correct_invoice_no));
                    invoiceNoEt.requestFocus();
                    return;
                }
                builder.setCompanyName(invoiceTitle);
                builder.setTaxNumber(invoiceNo);
            }
            // Type "1" (title fields shown) also carries the company name and tax number; type "0"
            // sends only the status and the type.
            builder.setInvoiceStatus("1")
                    .setInvoiceType(type);

            String phone = phoneEt.getText().toString();
            if (phone.isEmpty()) {
                phoneEt.setError(getString(R.string.input_contact_phone));
                phoneEt.requestFocus();
                return;
            }
            // The phone number must be 11 digits starting with 1, e.g. "13800000000".
            if (!phone.matches("1\\d{10}")) {
                phoneEt.setError(getString(R.string.input_correct_contact_phone));
                phoneEt.requestFocus();
                return;
            }
            String address = addressEt.getText().toString();
            if (address.isEmpty()) {
                addressEt.setError(getString(R.string.input_contact_address));
                addressEt.requestFocus();
                return;
            }
            builder.setPhone(phone).setAddress(address);
        }
        // The pay type string comes from the radio group; the payment argument only selects the
        // getPayInfo branch.
        builder.setUserId(User.getInstance().getUserId())
                .setToken(User.getInstance().getToken())
                .setPayType(paymentRg.getCheckedRadioButtonId() == R.id.rb_ali
                        ? "Alipay" : "Wechat");
        // BigDecimal keeps the sum exact: "12.50" and "7.30" give "19.80" through toPlainString.
        // Each item's id is added to the request in the same loop.
        BigDecimal totalPrice = BigDecimal.ZERO;
        for (CartItem item : list) {
            totalPrice = totalPrice.add(new BigDecimal(item.getProPrice()));
            builder.addCarId(item.getId());
        }
        builder.setPriceSum(totalPrice.toPlainString());
        RetrofitHelper.create(PersonalResourceRequest.class).createOrder(builder.build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Order>(this,
                        true) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Order> responseEntity) {
                        Order order = responseEntity.getData(Order.class);
                        // Stores the new order id for updateOrderState before payment starts.
                        orderId = order.getOrderId();
                        setResult(RESULT_ORDER_CREATED);
                        getPayInfo(payment, order.getOrderNumber());
                    }
                });
    }

    /**
     * Payment 0 requests Alipay order info with pay type "Alipay"; any other value requests WeChat
     * prepay data. In both branches, a missing body or an empty payInfo shows a toast and stops.
     */
    private void getPayInfo(int payment, String orderNo) {
        if (payment == 0) {
            RetrofitHelper.create(PersonalResourceRequest.class)
                    .getOrderPayInfo(new RequestEntity.Builder()
                            .setUserId(User.getInstance().getUserId())
                            .setToken(User.getInstance().getToken())
                            .setPayType("Alipay")
                            .setOrderNumber(orderNo)
                            .build().toEncodedString())
                    .enqueue(new RetrofitHelper.ResponseRightCallback<Other>(this,
                            true) {
                        @Override
                        public void onResponseRight(@NonNull ResponseEntity<Other> responseEntity) {
                            Other other = responseEntity.getData(Other.class);
                            if (other == null || TextUtils.isEmpty(other.getPayInfo())) {
                                Toast.makeText(SettlingActivity.this, "支付数据错误", Toast.LENGTH_SHORT).show();
                            } else {
                                payByAli(other.getPayInfo());
                            }
                        }
                    });
        } else {
            RetrofitHelper.create(PersonalResourceRequest.class)
                    .getWxPayInfo(new RequestEntity.Builder()
                            .setUserId(User.getInstance().getUserId())
                            .setToken(User.getInstance().getToken())
                            .setOrderNumber(orderNo)
                            .build().toEncodedString())
                    .enqueue(new RetrofitHelper.ResponseRightCallback<Other>(this,
                            true) {
                        @Override
                        public void onResponseRight(@NonNull ResponseEntity<Other> responseEntity) {
                            Other other = responseEntity.getData(Other.class);
                            if (other == null || TextUtils.isEmpty(other.getPayInfo())) {
                                Toast.makeText(SettlingActivity.this, "支付数据错误", Toast.LENGTH_SHORT).show();
                            } else {
                                payByWx(other.getPayInfo());
                            }
                        }
                    });
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void payByAli(final String orderInfo) {
        // payV2 blocks, so it runs in doInBackground; onPostExecute then runs on the main thread
        // to update the UI.
        new AsyncTask<Void, Void, AliPayResult>() {
            @Override
            protected AliPayResult doInBackground(Void... voids) {
                PayTask alipay = new PayTask(SettlingActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                return new AliPayResult(result);
            }

            @Override
            protected void onPostExecute(AliPayResult aliPayResult) {
                super.onPostExecute(aliPayResult);
                // Only result status "9000" counts as success; any other status shows the
                // payment-failed dialog and leaves the order unpaid.
                if (TextUtils.equals(aliPayResult.getResultStatus(), "9000")) {
                    updateOrderState(0);
                } else {
                    new AlertDialog.Builder(SettlingActivity.this)
                            .setMessage(R.string.prompt_pay_failed)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            }
        }.execute();
    }

    /**
     * payInfo must be a JSON object with appid, partnerid, prepayid, package, noncestr, timestamp
     * and sign. getString throws on any missing key, which ends in the format-error toast and no
     * payment request.
     */
    private void payByWx(String payInfo) {
        try {
            JSONObject infoObj = new JSONObject(payInfo);
            String appId = infoObj.getString("appid");
            PayReq request = new PayReq();
            request.appId = appId;
            request.partnerId = infoObj.getString("partnerid");
            request.prepayId = infoObj.getString("prepayid");
            request.packageValue = infoObj.getString("package");
            request.nonceStr = infoObj.getString("noncestr");
            request.timeStamp = infoObj.getString("timestamp");
            request.sign = infoObj.getString("sign");
            // The request goes through an API instance built with the app id from the payload; the
            // outcome is not returned here but is checked later through wxPayResultCode in
            // onResume.
            IWXAPI api = WXAPIFactory.createWXAPI(this, appId,
                    true);
            api.sendReq(request);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(SettlingActivity.this, "支付数据格式错误", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports a successful payment for orderId; payment 0 maps to "Alipay" and any other value to
     * "Wechat".
     */
    private void updateOrderState(int payment) {
        RetrofitHelper.create(PersonalResourceRequest.class)
                .updateOrderState(new RequestEntity.Builder()
                        .setUserId(User.getInstance().getUserId())
                        .setToken(User.getInstance().getToken())
                        .setOrderId(orderId)
                        .setPayType(payment == 0 ? "Alipay" : "Wechat")
                        .setPayStatus("success")
                        .build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Order>(this,
                        true) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Order> responseEntity) {
                        // On success it opens the success screen, returns RESULT_OK with the order
                        // id, closes this screen and flags PersonalFragment to fetch points again.
                        Toast.makeText(SettlingActivity.this, R.string.prompt_order_finished,
                                Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(SettlingActivity.this,
                                PaySucceededActivity.class);
                        intent.putExtra("orderId", orderId);
                        startActivity(intent);
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(DATA_STRING_ORDER_ID, orderId);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                        PersonalFragment.reGetPoint = true;
                    }
                });
    }

    /**
     * The invoice-tip request is sent only after the service-phone request succeeds; the tip shows
     * both contents joined by two spaces after the attention prefix.
     */
    private void getTip() {
        RetrofitHelper.create(OtherRequest.class).getServicePhone()
                .enqueue(new RetrofitHelper.ResponseRightCallback<Other>() {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Other> responseEntity) {
                        RetrofitHelper.create(OtherRequest.class)
                                .getInvoiceTip(new RequestEntity.Builder()
                                        .setUserId(User.getInstance().getUserId())
                                        .setToken(User.getInstance().getToken())
                                        .build().toEncodedString())
                                .enqueue(new RetrofitHelper.ResponseRightCallback<Other>() {
                                    @Override
                                    public void onResponseRight(@NonNull ResponseEntity<Other> tipResponseEntity) {
                                        String text = getString(R.string.attention_) +
                                                responseEntity.getData(Other.class).getContent()
                                                + "  " + tipResponseEntity.getData(Other.class).getContent();
                                        ((TextView) findViewById(R.id.tv_tip)).setText(text);
                                    }
                                });
                    }
                });
    }
}
