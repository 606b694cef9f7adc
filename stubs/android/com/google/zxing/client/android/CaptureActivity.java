// Stand-in for ZXing's barcode scanner screen (com.google.zxing.client.android, not served here): camera
// stand-in. There is no camera here: the user types or pastes the text the code holds.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * "Scans" a code: confirm returns RESULT_OK with the entered text in the String extra "resultContent"; cancel and
 * back return RESULT_CANCELED. Views: the text field is android.R.id.edit, confirm android.R.id.button1, cancel
 * android.R.id.button2.
 */
public class CaptureActivity extends Activity {
    private EditText contentEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleTv = new TextView(this);
        titleTv.setText("扫一扫：输入或粘贴二维码的内容");
        titleTv.setTextSize(20);
        layout.addView(titleTv);

        contentEt = new EditText(this);
        contentEt.setId(android.R.id.edit);
        contentEt.setHint("二维码内容");
        layout.addView(contentEt);

        Button confirmBtn = new Button(this);
        confirmBtn.setId(android.R.id.button1);
        confirmBtn.setText("确定");
        confirmBtn.setOnClickListener(v -> confirm());
        layout.addView(confirmBtn);

        Button cancelBtn = new Button(this);
        cancelBtn.setId(android.R.id.button2);
        cancelBtn.setText("取消");
        cancelBtn.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(cancelBtn);

        setContentView(layout);
    }

    private void confirm() {
        String content = contentEt.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            contentEt.setError("请输入二维码内容");
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("resultContent", content));
        finish();
    }
}
