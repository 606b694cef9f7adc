/*
 * Receives WeChat's reply to a login request and turns it into third-party login data for
 * LoginActivity. A successful SendAuth response goes through three steps. First, the app secret is
 * fetched from the backend. Next, the authorization code is exchanged with WeChat for an openid
 * and access token on an OkHttp thread. Finally, back on the UI thread, onAccessToken stores a
 * ThirdLogin in the static LoginActivity.thirdLogin field. Success, cancel and the failures
 * handled here all end in finish(), and those failures leave thirdLogin untouched.
 */
package com.jr.bookstore.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.jr.bookstore.R;
import com.jr.bookstore.model.Other;
import com.jr.bookstore.model.ThirdLogin;
import com.jr.bookstore.personal.LoginActivity;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.request.OtherRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 微信登录的回调页：授权成功后向服务器要 AppSecret，用 code 换取 openid 与 access_token，
 * 设置 LoginActivity.thirdLogin 后再关闭，LoginActivity.onResume 接着登录
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The false argument turns off signature checking.
        api = WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID, false);
        // handleIntent dispatches to onReq or onResp on this object.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery when the activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // 微信发来的请求本应用不处理
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only an authorization response with ERR_OK proceeds; any other response type shows the
        // failure toast.
        if (baseResp instanceof SendAuth.Resp && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            getAppSecret(((SendAuth.Resp) baseResp).code);
        } else {
            Toast.makeText(this, baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL
                    ? R.string.user_canceled : R.string.third_login_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The code is carried through the callbacks, and this activity stays open until the chain
     * ends.
     */
    private void getAppSecret(final String code) {
        RetrofitHelper.create(OtherRequest.class)
                .getAppSecret(new RequestEntity.Builder().setType(ThirdLogin.TYPE_WX).build().toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Other>(this) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Other> responseEntity) {
                        getAccessToken(code, responseEntity.getData(Other.class).getAppSecret());
                    }

                    @Override
                    public void onResponseWrongOrError(String msg) {
                        // If the backend rejects or fails the request, the page closes without a
                        // toast from this method.
                        finish();
                    }
                });
    }

    /**
     * 地址取系统属性 bookstore.wechat.url，没有时为微信的正式地址
     */
    private void getAccessToken(String code, String appSecret) {
        // HttpUrl.get throws IllegalArgumentException if the property is not a valid http or https
        // URL.
        HttpUrl url = HttpUrl.get(System.getProperty("bookstore.wechat.url", "https://api.weixin.qq.com/")).newBuilder()
                .addPathSegments("sns/oauth2/access_token")
                .addQueryParameter("appid", Constants.WX_APP_ID)
                .addQueryParameter("secret", appSecret)
                .addQueryParameter("code", code)
                .addQueryParameter("grant_type", "authorization_code")
                .build();
        // Builds a new OkHttpClient per call. The callbacks run on an OkHttp background thread, so
        // both switch to the UI thread with runOnUiThread before touching the activity.
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> onAccessToken(null, null));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                String openId = null, accessToken = null;
                try (ResponseBody body = response.body()) {
                    // Non-2xx replies and missing bodies leave both values null.
                    if (response.isSuccessful() && body != null) {
                        JSONObject json = new JSONObject(body.string());
                        // optString returns "" for a missing key, so a JSON reply without openid
                        // counts as a failure below.
                        openId = json.optString("openid");
                        accessToken = json.optString("access_token");
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                // The lambda needs effectively final copies of the values.
                final String finalOpenId = openId, finalAccessToken = accessToken;
                runOnUiThread(() -> onAccessToken(finalOpenId, finalAccessToken));
            }
        });
    }

    private void onAccessToken(String openId, String accessToken) {
        // isEmpty covers both null from the failure paths and "" from a missing key.
        if (TextUtils.isEmpty(openId)) {
            Toast.makeText(this, R.string.third_login_failed, Toast.LENGTH_SHORT).show();
        } else {
            // Only openid is checked, so the access token may be "" if the reply lacked it.
            LoginActivity.thirdLogin = new ThirdLogin(ThirdLogin.TYPE_WX, openId, accessToken);
        }
        finish();
    }
}
