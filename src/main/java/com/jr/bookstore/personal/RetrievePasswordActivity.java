/*
 * First step of password recovery: the user enters a phone number, requests an SMS code and
 * submits both. A successful retrievePassword call returns the user's id, which is passed to
 * SetNewPasswordActivity started for a result. When that screen reports RESULT_OK, this one
 * finishes too. The code button follows the same 60 second cooldown, resumed from the timestamp
 * stored in shared preferences and driven by a java.util.Timer that is cleared on destroy.
 */
package com.jr.bookstore.personal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.model.UserEntity;
import com.jr.bookstore.pub.SpNames;
import com.jr.bookstore.request.PersonalRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.Timer;
import java.util.TimerTask;

public class RetrievePasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code that lets onActivityResult recognise the result of the new-password screen.
     */
    private static final int REQUEST_SET_NEW_PASSWORD = 77;

    private Button getCodeBtn;
    private EditText phoneEt;
    private EditText vfCodeEt;

    /**
     * Countdown timer for the code button; null while idle.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_password);

        findViewById(R.id.btn_back).setOnClickListener(this);

        getCodeBtn = findViewById(R.id.btn_get_vf_code);
        getCodeBtn.setOnClickListener(this);

        phoneEt = findViewById(R.id.et_phone);
        vfCodeEt = findViewById(R.id.et_vf_code);
        findViewById(R.id.btn_next).setOnClickListener(this);

        // Seconds left are 60 minus the seconds since the stored request time; for example, a
        // request 50 s ago leaves 10. The registration screen writes the same key, so a code
        // requested there also counts here.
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
            case R.id.btn_get_vf_code:
                getVfCode();
                break;
            case R.id.btn_next:
                nextStep();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes this screen only after the new password was set; backing out of the next screen
        // returns here with the fields kept.
        if (requestCode == REQUEST_SET_NEW_PASSWORD && resultCode == RESULT_OK) {
            finish();
        }
    }

    private void getVfCode() {
        String phone = phoneEt.getText().toString();
        // Empty input is flagged on the field itself with setError and focus, and no request is
        // sent.
        if (phone.length() == 0) {
            phoneEt.setError(getString(R.string.prompt_input_phone));
            phoneEt.requestFocus();
            return;
        }
        RetrofitHelper.create(PersonalRequest.class)
                .getVfCode(new RequestEntity.Builder()
                        .setPhoneNumber(phone)
                        .build()
                        .toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Object>(this) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Object> responseEntity) {
                        Toast.makeText(RetrievePasswordActivity.this, R.string.prompt_vf_code_sent,
                                        Toast.LENGTH_SHORT)
                                .show();
                        SharedPreferences.Editor editor = getSharedPreferences(SpNames.SP_NAME.getName(), MODE_PRIVATE).edit();
                        // Stores the send time so the cooldown survives leaving and reopening the
                        // screen.
                        editor.putLong(SpNames.L_VF_CODE_TIME.getName(), System.currentTimeMillis());
                        editor.apply();

                        checkCodeCd(60);
                    }
                });
    }

    /**
     * 检查获取验证码的CD时间并设置CD时间
     */
    private void checkCodeCd(int leftSecond) {
        // A value of 1 or below means the cooldown has expired, so the button is simply enabled.
        if (leftSecond > 1) {
            getCodeBtn.setEnabled(false);
            clearTimer();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                int secondsLeft = leftSecond;

                @Override
                public void run() {
                    // Runs on the Timer thread every 1000 ms, starting immediately. Once the
                    // counter reaches 0, the next tick cancels the timer and restores the label
                    // and the button on the UI thread.
                    if (secondsLeft > 0) {
                        runOnUiThread(() -> getCodeBtn.setText(getString(R.string.action_get_vf_code_with_param, secondsLeft)));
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

    private void clearTimer() {
        // Does nothing when idle. cancel and purge stop the timer thread and drop the task, and
        // null lets checkCodeCd create a fresh one.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void nextStep() {
        String phone = phoneEt.getText().toString();
        // The phone and then the code must be non-empty; the first empty one gets the error and
        // focus.
        if (phone.length() == 0) {
            phoneEt.setError(getString(R.string.prompt_input_phone));
            phoneEt.requestFocus();
            return;
        }
        String vfCode = vfCodeEt.getText().toString();
        if (vfCode.length() == 0) {
            vfCodeEt.setError(getString(R.string.prompt_input_vf_code));
            vfCodeEt.requestFocus();
            return;
        }
        RetrofitHelper.create(PersonalRequest.class)
                .retrievePassword(new RequestEntity.Builder()
                        .setPhoneNumber(phone)
                        .setSmsCheckCode(vfCode)
                        .build()
                        .toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<UserEntity>(this, true) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<UserEntity> responseEntity) {
                        Intent intent = new Intent(RetrievePasswordActivity.this, SetNewPasswordActivity.class);
                        // The user id from the response data is the only value handed to the next
                        // screen, which closes at once without it.
                        intent.putExtra(SetNewPasswordActivity.EXTRA_STRING_USER_ID,
                                responseEntity.getData(UserEntity.class).getUserId());
                        RetrievePasswordActivity.this.startActivityForResult(intent, REQUEST_SET_NEW_PASSWORD);
                    }
                });
    }
}
