// Stand-in for the QQ sign-in screen (the QQ app, which the QQ SDK com.tencent.tauth hands over to; not here):
// plain sign-in stand-in that asks for a QQ account.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks for a QQ account. Confirm returns RESULT_OK with it in EXTRA_ACCOUNT; cancel and back return
 * RESULT_CANCELED. Either way the result Intent is not null and carries the app id it was started with.
 * Views: the account field is android.R.id.edit, confirm android.R.id.button1, cancel android.R.id.button2.
 */
public class LoginStandInActivity extends Activity {
    static final String EXTRA_APP_ID = "appId";
    static final String EXTRA_ACCOUNT = "account";

    private EditText accountEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, resultIntent());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleTv = new TextView(this);
        titleTv.setText("QQ登录");
        titleTv.setTextSize(20);
        layout.addView(titleTv);

        accountEt = new EditText(this);
        accountEt.setId(android.R.id.edit);
        accountEt.setHint("QQ号");
        accountEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(accountEt);

        Button confirmBtn = new Button(this);
        confirmBtn.setId(android.R.id.button1);
        confirmBtn.setText("授权并登录");
        confirmBtn.setOnClickListener(v -> confirm());
        layout.addView(confirmBtn);

        Button cancelBtn = new Button(this);
        cancelBtn.setId(android.R.id.button2);
        cancelBtn.setText("取消");
        cancelBtn.setOnClickListener(v -> finish());
        layout.addView(cancelBtn);

        setContentView(layout);
    }

    private void confirm() {
        String account = accountEt.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            accountEt.setError("请输入QQ号");
            return;
        }
        setResult(RESULT_OK, resultIntent().putExtra(EXTRA_ACCOUNT, account));
        finish();
    }

    private Intent resultIntent() {
        return new Intent().putExtra(EXTRA_APP_ID, getIntent().getStringExtra(EXTRA_APP_ID));
    }
}
