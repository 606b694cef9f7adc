// Stand-in for the QQ SDK's IUiListener (com.tencent.tauth, not served here): plain sign-in stand-in.
package com.tencent.tauth;

/** Hears how a QQ sign-in ended. */
public interface IUiListener {
    /** @param response a JSONObject {ret, openid, access_token} */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
