/*
 * Receives WeChat's callback after a payment request, records the payment response code in the
 * static SettlingActivity.wxPayResultCode field, and closes. Other response types and incoming
 * requests just close the page. The code is handed over through shared static state, so the
 * settling screen sees it only when it reads that field.
 */
package com.jr.bookstore.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jr.bookstore.personal_resource.SettlingActivity;
import com.jr.bookstore.pub.Constants;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付的回调页：把结果码（0 成功，-1 错误，-2 取消）交给 SettlingActivity.wxPayResultCode 后关闭
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same app id as the login callback; false turns off signature checking.
        api = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A reused instance also handles each new callback intent.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // 微信发来的请求本应用不处理
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Non-payment responses leave the stored code unchanged.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            SettlingActivity.wxPayResultCode = baseResp.errCode;
        }
        finish();
    }
}
