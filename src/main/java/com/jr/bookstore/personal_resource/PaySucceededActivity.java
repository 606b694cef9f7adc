/*
 * Shows the screen after a successful payment and routes the user on from it. onCreate reads the
 * order id from the intent extra, and onClick does one of three things: it opens that order's
 * detail, brings back the main screen on its shelf tab, or simply closes. Every button path
 * finishes this activity, so it never stays on the back stack.
 */
package com.jr.bookstore.personal_resource;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.main.MainActivity;

/**
 * 支付成功：可查看订单（"orderId"）或去书架
 */
public class PaySucceededActivity extends BaseActivity implements View.OnClickListener {
    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_succeeded);

        // May be null if the launcher passed no extra; it is forwarded unchanged to the order
        // detail screen.
        orderId = getIntent().getStringExtra("orderId");

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_view_order).setOnClickListener(this);
        findViewById(R.id.btn_bookshelf).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_view_order:
                Intent orderIntent = new Intent(this, OrderDetailActivity.class);
                orderIntent.putExtra(OrderDetailActivity.EXTRA_STRING_ORDER_ID, orderId);
                startActivity(orderIntent);
                finish();
                break;
            case R.id.btn_bookshelf:
                // 回到已有的主页并切到书架
                Intent mainIntent = new Intent(this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP removes the activities above an existing main screen
                // and delivers the intent to that instance instead of creating a new one.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Static field shared with MainActivity, set before the main screen is brought
                // forward; per the comment above, index 1 is the bookshelf.
                MainActivity.targetTabIndex = 1;
                startActivity(mainIntent);
                finish();
                break;
            // The back button and any other clicked view end up here.
            default:
                finish();
                break;
        }
    }
}
