// Stand-in for the QQ SDK's UiError (com.tencent.tauth, not served here): plain sign-in stand-in.
package com.tencent.tauth;

/** Why a QQ sign-in failed. */
public class UiError {
    public final int errorCode;
    public final String errorMessage;
    public final String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
