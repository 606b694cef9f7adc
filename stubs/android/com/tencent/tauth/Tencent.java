// Stand-in for the QQ SDK's Tencent (com.tencent.tauth, not served here): plain sign-in stand-in. There is no QQ
// here: login asks for a QQ account in LoginStandInActivity and signs it in as is, with an openid derived from it.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** QQ sign-in: login starts the sign-in screen; its result comes back through onActivityResultData. */
public class Tencent {
    /** The request code login starts the sign-in screen with. */
    public static final int REQUEST_LOGIN = 11101;

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Starts the sign-in screen for activity's onActivityResult, which hands the result to onActivityResultData. */
    public void login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(activity, LoginStandInActivity.class);
        intent.putExtra(LoginStandInActivity.EXTRA_APP_ID, mAppId);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
    }

    /**
     * Tells listener how the sign-in screen ended: onComplete with {ret 0, openid, access_token} for a confirmed
     * account, onCancel when cancelled, onError when no account came back.
     * @return false when the result is not the sign-in screen's
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) return false;
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
            return true;
        }
        String account = data == null ? null : data.getStringExtra(LoginStandInActivity.EXTRA_ACCOUNT);
        if (account == null || account.isEmpty()) {
            listener.onError(new UiError(-1, "没有QQ账号", null));
            return true;
        }
        String appId = data.getStringExtra(LoginStandInActivity.EXTRA_APP_ID);
        try {
            JSONObject response = new JSONObject();
            response.put("ret", 0);
            // the same account always gets the same openid for the same app
            String openId = md5Hex(appId + ":" + account);
            response.put("openid", openId);
            response.put("access_token", md5Hex(openId + ":" + System.currentTimeMillis()));
            listener.onComplete(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
        }
        return true;
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
