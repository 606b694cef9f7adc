/*
 * Links a third-party sign-in that has no account yet to a phone account, using the ThirdLogin
 * passed in the intent. The user requests an SMS code, then submits phone, password and code
 * together with the third-party openid, access token and type. On success the phone and password
 * are handed back to the caller as the result. A one-minute resend countdown is kept in the
 * L_VF_CODE_TIME preference, so reopening the screen resumes the remaining wait. One Timer field
 * drives the button label until it is cleared here or in onDestroy.
 */
package com.jr.bookstore.personal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.model.Other;
import com.jr.bookstore.model.ThirdLogin;
import com.jr.bookstore.pub.SpNames;
import com.jr.bookstore.request.PersonalRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.Timer;
import java.util.TimerTask;

public class BindThirdLoginActivity extends BaseActivity implements View.OnClickListener {

  /**
   * The caller must put a ThirdLogin under this key; without it the screen shows an error and
   * closes.
   */
  public static final String EXTRA_PARCELABLE_THIRD_LOGIN = "thirdLogin";
  /**
   * Result extras holding the bound phone and password, which the caller reads back to sign in
   * with them.
   */
  public static final String RESULT_DATA_ACCOUNT = "account";
  public static final String RESULT_DATA_PASSWORD = "password";

  private ThirdLogin thirdLogin;
  private Button getCodeBtn;
  private EditText phoneEt;
  private EditText passwordEt;
  private EditText vfCodeEt;
  private Timer timer;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bind_third_login);

    thirdLogin = getIntent().getParcelableExtra(EXTRA_PARCELABLE_THIRD_LOGIN);
    if (thirdLogin == null) {
      Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    findViewById(R.id.btn_back).setOnClickListener(this);
    getCodeBtn = findViewById(R.id.btn_get_vf_code);
    getCodeBtn.setOnClickListener(this);
    phoneEt = findViewById(R.id.et_phone);
    passwordEt = findViewById(R.id.et_password);
    vfCodeEt = findViewById(R.id.et_vf_code);
    findViewById(R.id.btn_confirm).setOnClickListener(this);

    // Remaining cooldown is 60 minus the whole seconds since the last code was sent, so a code
    // sent 25 s ago gives 35. With no stored time the default 0 makes the value far below 1, so
    // the button is simply enabled.
    checkCodeCd(60 - (int) ((System.currentTimeMillis() - getSharedPreferences(SpNames.SP_NAME.getName(), MODE_PRIVATE).getLong(SpNames.L_VF_CODE_TIME.getName(), 0)) / 1000));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    clearTimer();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_back:
        finish();
        break;
      case R.id.btn_confirm:
        register();
        break;
      case R.id.btn_get_vf_code:
        getVfCode();
        break;
    }
  }

  private void getVfCode() {
    String phone = phoneEt.getText().toString();
    if (phone.length() == 0) {
      phoneEt.setError(getString(R.string.prompt_input_phone));
      phoneEt.requestFocus();
    } else {
      RetrofitHelper.create(PersonalRequest.class).getVfCode(new RequestEntity.Builder().setPhoneNumber(phone).build().toEncodedString()).enqueue(new RetrofitHelper.ResponseRightCallback<Object>(this) {
        @Override
        public void onResponseRight(@NonNull ResponseEntity<Object> responseEntity) {
          Toast.makeText(BindThirdLoginActivity.this, R.string.prompt_vf_code_sent, Toast.LENGTH_SHORT).show();
          // The send time is stored only on success, so a failed request leaves both the button
          // and the saved cooldown as they were.
          SharedPreferences.Editor editor = getSharedPreferences(SpNames.SP_NAME.getName(), MODE_PRIVATE).edit();
          editor.putLong(SpNames.L_VF_CODE_TIME.getName(), System.currentTimeMillis());
          editor.apply();
          checkCodeCd(60);
        }
      });
    }
  }

  /**
   * Starts a per-second countdown from leftSecond; values of 1 or less just enable the button. The
   * task runs on the Timer's own thread, so every view change is posted with runOnUiThread. With
   * delay 0 it shows leftSecond at once, counts down to 1, and on the tick after reaching 0
   * restores the label and re-enables the button.
   */
  private void checkCodeCd(final int leftSecond) {
    if (leftSecond > 1) {
      getCodeBtn.setEnabled(false);
      // Cancels any running countdown first, so two tasks never update the button at once.
      clearTimer();
      timer = new Timer();
      timer.schedule(new TimerTask() {
        int secondsLeft = leftSecond;

        @Override
        public void run() {
          if (secondsLeft > 0) {
            runOnUiThread(() -> {
              getCodeBtn.setText(getString(R.string.action_get_vf_code_with_param, secondsLeft));
            });
            secondsLeft--;
          } else {
            clearTimer();
            runOnUiThread(() -> {
              getCodeBtn.setText(getString(R.string.action_get_vf_code));
              getCodeBtn.setEnabled(true);
            });
          }
        }
      }, 0, 1000);
    } else {
      getCodeBtn.setEnabled(true);
    }
  }

  /**
   * Does nothing when no timer exists, so it can be called from onDestroy, before rescheduling,
   * and from the finishing task itself.
   */
  private void clearTimer() {
    if (timer != null) {
      timer.cancel();
      timer.purge();
      timer = null;
    }
  }

  /**
   * Checks phone, password and code in that order and flags only the first empty field before
   * sending the bind request.
   */
  private void register() {
    String phone = phoneEt.getText().toString();
    if (phone.length() == 0) {
      phoneEt.setError(getString(R.string.prompt_input_phone));
      phoneEt.requestFocus();
    } else {
      String password = passwordEt.getText().toString();
      if (password.length() == 0) {
        passwordEt.setError(getString(R.string.prompt_input_password));
        passwordEt.requestFocus();
      } else {
        String vfCode = vfCodeEt.getText().toString();
        if (vfCode.length() == 0) {
          vfCodeEt.setError(getString(R.string.prompt_input_vf_code));
          vfCodeEt.requestFocus();
        } else {
          RetrofitHelper.create(PersonalRequest.class).bindThirdLogin(new RequestEntity.Builder().setPhoneNumber(phone).setSmsCheckCode(vfCode).setPassword(password).setAccessToken(thirdLogin.getAccessToken()).setOpenid(thirdLogin.getOpenId()).setType(String.valueOf(thirdLogin.getType())).build().toEncodedString()).enqueue(new RetrofitHelper.ResponseRightCallback<Other>(this, true) {
            @Override
            public void onResponseRight(@NonNull ResponseEntity<Other> responseEntity) {
              // Returns the credentials so the caller can run an ordinary account login with them.
              Intent intent = new Intent();
              intent.putExtra(RESULT_DATA_ACCOUNT, phone);
              intent.putExtra(RESULT_DATA_PASSWORD, password);
              setResult(RESULT_OK, intent);
              finish();
            }
          });
        }
      }
    }
  }

}
