/*
 * Second step of password recovery: takes the user id passed in the intent and lets the user enter
 * a new password twice. done validates the entries and sends setNewPassword with the id and
 * password. On success it reports RESULT_OK to the caller, closes, and stores the new password in
 * shared preferences.
 */
package com.jr.bookstore.personal;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.pub.SpNames;
import com.jr.bookstore.request.PersonalRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

public class SetNewPasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key for the user id; the caller must supply a non-empty value or the screen
     * closes.
     */
    public static final String EXTRA_STRING_USER_ID = "userId";

    private EditText passwordEt;
    private EditText passwordAgainEt;

    private String userId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_new_password);

        userId = getIntent().getStringExtra(EXTRA_STRING_USER_ID);
        // Without an id the screen shows an error and closes before binding any views or
        // listeners, so done can never run with a missing id.
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this, R.string.prompt_params_error, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            findViewById(R.id.btn_back).setOnClickListener(this);
            passwordEt = findViewById(R.id.et_password);
            passwordAgainEt = findViewById(R.id.et_password_again);
            findViewById(R.id.btn_done).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            finish();
        } else if (view.getId() == R.id.btn_done) {
            done();
        }
    }

    private void done() {
        String password = passwordEt.getText().toString();
        // Both fields must be non-empty and identical; the first failing check puts an error on
        // the relevant field and focuses it.
        if (password.length() == 0) {
            passwordEt.setError(getString(R.string.prompt_input_password));
            passwordEt.requestFocus();
            return;
        }
        String passwordAgain = passwordAgainEt.getText().toString();
        if (passwordAgain.length() == 0) {
            passwordAgainEt.setError(getString(R.string.prompt_input_password_again));
            passwordAgainEt.requestFocus();
            return;
        }
        if (!TextUtils.equals(password, passwordAgain)) {
            passwordAgainEt.setError(getString(R.string.prompt_diff_password));
            passwordAgainEt.requestFocus();
            return;
        }
        RetrofitHelper.create(PersonalRequest.class)
                .setNewPassword(new RequestEntity.Builder()
                        .setUserId(userId)
                        .setNewPwd(password)
                        .build()
                        .toEncodedString())
                .enqueue(new RetrofitHelper.ResponseRightCallback<Object>(this) {
                    @Override
                    public void onResponseRight(@NonNull ResponseEntity<Object> responseEntity) {
                        Toast.makeText(SetNewPasswordActivity.this, R.string.prompt_set_succeeded,
                                        Toast.LENGTH_SHORT)
                                .show();
                        // RESULT_OK is what tells the calling recovery screen to close as well.
                        SetNewPasswordActivity.this.setResult(RESULT_OK);
                        SetNewPasswordActivity.this.finish();

                        // Saves the entered password under the S_PASSWORD key of the shared
                        // preferences file.
                        SharedPreferences.Editor editor = getSharedPreferences(SpNames.SP_NAME.getName(), MODE_PRIVATE).edit();
                        editor.putString(SpNames.S_PASSWORD.getName(), passwordEt.getText().toString());
                        editor.apply();
                    }
                });
    }
}
