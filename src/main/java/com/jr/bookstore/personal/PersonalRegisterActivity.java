/*
 * Lets a person register a personal account using a phone number, a password typed twice, an SMS
 * verification code and an agreement checkbox. onCreate wires every button to onClick, which
 * dispatches by view id to navigation, field clearing, getVfCode or register. getVfCode and
 * register each send an encoded RequestEntity through RetrofitHelper and act in the callback's
 * onResponseRight. The time of the last code request is kept in shared preferences, so checkCodeCd
 * can resume a 60 second countdown on the code button when the screen reopens. A java.util.Timer
 * drives the countdown and is cleared on destroy.
 */
package com.jr.bookstore.personal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.model.UserEntity;
import com.jr.bookstore.pub.SpNames;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.PersonalRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.util.Timer;
import java.util.TimerTask;

public class PersonalRegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Button that requests an SMS code; it is disabled and relabelled with the remaining seconds
     * while the cooldown runs.
     */
    private TextView getCodeBtn;
    private EditText phoneEt;
    private EditText passwordEt;
    private EditText passwordAgainEt;
    private EditText vfCodeEt;
    private CheckBox agreeCb;

    /**
     * Countdown timer for the code button; null when no countdown is running, and only replaced
     * after clearTimer, so at most one runs.
     */
    private Timer timer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_register);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_organization_register).setOnClickListener(this);

        getCodeBtn = findViewById(R.id.btn_get_vf_code);
        getCodeBtn.setOnClickListener(this);

        phoneEt = findViewById(R.id.et_phone);
        View clearPhoneBtn = findViewById(R.id.btn_clear_phone);
        clearPhoneBtn.setOnClickListener(this);
        // Each text field gets its own watcher, which shows or hides that field's clear button as
        // the text becomes non-empty or empty.
        phoneEt.addTextChangedListener(new ClearButtonWatcher(clearPhoneBtn));

        passwordEt = findViewById(R.id.et_password);
        View clearPwdBtn = findViewById(R.id.btn_clear_pwd);
        clearPwdBtn.setOnClickListener(this);
        passwordEt.addTextChangedListener(new ClearButtonWatcher(clearPwdBtn));

        passwordAgainEt = findViewById(R.id.et_password_again);
        View clearPwd2Btn = findViewById(R.id.btn_clear_pwd2);
        clearPwd2Btn.setOnClickListener(this);
        passwordAgainEt.addTextChangedListener(new ClearButtonWatcher(clearPwd2Btn));

        vfCodeEt = findViewById(R.id.et_vf_code);
        agreeCb = findViewById(R.id.cb_agreement);
        findViewById(R.id.btn_agreement).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);


        // Resumes any cooldown left from an earlier request by subtracting the seconds elapsed
        // since the stored timestamp from 60. For a request 15 s ago this passes 45 and the
        // countdown continues. With no stored time the default 0 makes the elapsed time huge and
        // the value negative, so the button is simply enabled.
        checkCodeCd(60 - (int) ((System.currentTimeMillis() - getSharedPreferences(SpNames.SP_NAME.getName(), MODE_PRIVATE).getLong(SpNames.L_VF_CODE_TIME.getName(), 0)) / 1000));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so its timer thread stops and no more UI updates are posted to
        // this finished activity.
        clearTimer();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_agreement:
                startActivity(new Intent(this, AgreementActivity.class));
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_clear_phone:
                phoneEt.setText("");
                break;
            case R.id.btn_clear_pwd:
                passwordEt.setText("");
                break;
            case R.id.btn_clear_pwd2:
                passwordAgainEt.setText("");
                break;
            case R.id.btn_confirm:
                register();
                break;
            case R.id.btn_get_vf_code:
                getVfCode();
                break;
            case R.id.btn_organization_register:
                // Finishing here replaces this screen with the organization form rather than
                // stacking it, so back does not return to personal registration.
                startActivity(new Intent(this, OrganizationRegisterActivity.class));
                finish();
                break;
            default:
                break;
        }
    }

    private void getVfCode() {
        String phone = phoneEt.getText().toString();
        // An empty phone number stops here with a prompt; no request is sent and the cooldown does
        // not start.
        if (phone.length() == 0) {
            Toast.makeText(this, R.string.prompt_input_phone, Toast.LENGTH_SHORT).show();
            phoneEt.requestFocus();
        } else {
            RetrofitHelper.create(PersonalRequest.class)
                    .getVfCode(new RequestEntity.Builder()
                            .setPhoneNumber(phone)
                            .build()
                            .toEncodedString())
                    .enqueue(new RetrofitHelper.ResponseRightCallback<Object>(this) {
                        @Override
                        public void onResponseRight(@NonNull ResponseEntity<Object> responseEntity) {
                            Toast.makeText(PersonalRegisterActivity.this, R.string.prompt_vf_code_sent,
                                            Toast.LENGTH_SHORT)
                                    .show();
                            // Records when the code was sent, so this screen, or any other that
                            // reads the same key, can resume the cooldown after being reopened.
                            SharedPreferences.Editor editor = getSharedPreferences(SpNames.SP_NAME.getName(), MODE_PRIVATE).edit();
                            editor.putLong(SpNames.L_VF_CODE_TIME.getName(), System.currentTimeMillis());
                            editor.apply();

                            // A full 60 second cooldown starts only after the request has
                            // succeeded.
                            checkCodeCd(60);
                        }
                    });
        }
    }

    /**
     * 检查获取验证码的CD时间并设置CD时间
     */
    private void checkCodeCd(int leftSecond) {
        // Values of 1 or less count as no cooldown left; for example, 1 enables the button at once
        // rather than running a one-second countdown.
        if (leftSecond > 1) {
            getCodeBtn.setEnabled(false);
            // Cancels any running countdown first so only one task updates the button.
            clearTimer();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                // Per-task counter, decremented on the Timer's own thread once per tick.
                int secondsLeft = leftSecond;

                @Override
                public void run() {
                    // Ticks start at once and repeat every 1000 ms. Starting from 45, the counter
                    // falls to 0 over 45 ticks, and the next tick stops the timer and restores the
                    // plain label. UI changes go through runOnUiThread because TimerTask runs off
                    // the main thread.
                    if (secondsLeft > 0) {
                        runOnUiThread(() ->
                                getCodeBtn.setText(getString(R.string.action_get_vf_code_with_param, secondsLeft)));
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
        // Does nothing when no timer exists, so it can be called before creating one, on destroy
        // and from the final tick.
        if (timer != null) {
            // cancel stops further runs and purge drops the cancelled task; setting null marks the
            // countdown as idle.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void register() {
        String phone = phoneEt.getText().toString();
        // Checks run in a fixed order and stop at the first failure: phone, password, repeated
        // password, matching passwords, verification code, then the agreement box. Each failure
        // shows a toast and, except for the agreement, focuses the failing field.
        if (phone.length() == 0) {
            Toast.makeText(this, R.string.prompt_input_phone, Toast.LENGTH_SHORT).show();
            phoneEt.requestFocus();
            return;
        }
        String password = passwordEt.getText().toString();
        if (password.length() == 0) {
            Toast.makeText(this, R.string.prompt_input_password, Toast.LENGTH_SHORT).show();
            passwordEt.requestFocus();
            return;
        }
        String passwordAgain = passwordAgainEt.getText().toString();
        if (passwordAgain.length() == 0) {
            Toast.makeText(this, R.string.prompt_input_password_again, Toast.LENGTH_SHORT).show();
            passwordAgainEt.requestFocus();
            return;
        }
        // TextUtils.equals compares content, so the two entries must match exactly, including case
        // and spaces.
        if (!TextUtils.equals(password, passwordAgain)) {
            Toast.makeText(this, R.string.prompt_diff_password, Toast.LENGTH_SHORT).show();
            passwordAgainEt.requestFocus();
            return;
        }
        String vfCode = vfCodeEt.getText().toString();
        if (vfCode.length() == 0) {
            Toast.makeText(this, R.string.prompt_input_vf_code, Toast.LENGTH_SHORT).show();
            vfCodeEt.requestFocus();
            return;
        }
        if (!agreeCb.isChecked()) {
            Toast.makeText(this, R.string.prompt_check_agreement, Toast.LENGTH_SHORT).show();
            return;
        }
        RetrofitHelper.create(PersonalRequest.class)
                .personalRegister(new RequestEntity.Builder()
                        .setPhoneNumber(phone)
                        .setPassword(password)
                        .setSmsCheckCode(vfCode)
                        .build()
                        .toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<UserEntity>(this, true) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<UserEntity> responseEntity) {
                        // The returned user data is loaded into the shared User instance before
                        // the screen closes.
                        User.getInstance().fromUserEntity(responseEntity.getData(UserEntity.class));
                        Toast.makeText(PersonalRegisterActivity.this, R.string.prompt_register_succeeded,
                                        Toast.LENGTH_SHORT)
                                .show();
                        PersonalRegisterActivity.this.finish();
                    }
                });

    }

    /**
     * TextWatcher that ties a clear button's visibility to whether its field has text; only
     * afterTextChanged does any work.
     */
    private class ClearButtonWatcher implements TextWatcher {
        private View clearBtn;

        ClearButtonWatcher(View clearBtn) {
            this.clearBtn = clearBtn;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Switches only between GONE and VISIBLE when the state needs to change; a button in
            // any other visibility, such as INVISIBLE, is left untouched.
            if (editable.length() > 0 && clearBtn.getVisibility() == View.GONE) {
                clearBtn.setVisibility(View.VISIBLE);
            } else if (editable.length() == 0 && clearBtn.getVisibility() == View.VISIBLE) {
                clearBtn.setVisibility(View.GONE);
            }
        }
    }
}
