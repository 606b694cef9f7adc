/*
 * Lets a signed-in user change the password. The OK button checks that the old, new and repeated
 * passwords are filled and that both new entries match, then sends the user id, token and both
 * passwords. On success it closes the screen and overwrites the stored S_PASSWORD, so the saved
 * credentials match the new password.
 */
package com.jr.bookstore.personal;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.pub.SpNames;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.PersonalRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

public class ChangePasswordActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_change_password);

    findViewById(R.id.btn_back).setOnClickListener((v -> finish()));

    EditText oldEt = findViewById(R.id.et_old_password);
    EditText newEt = findViewById(R.id.et_new_password);
    EditText newAgainEt = findViewById(R.id.et_new_password_again);
    // Checks run in order and stop at the first failure, putting the error on that field and
    // focusing it.
    findViewById(R.id.btn_ok).setOnClickListener((v) -> {
      if (oldEt.getText().length() == 0) {
        oldEt.setError(getString(R.string.input_old_password));
        oldEt.requestFocus();
      } else if (newEt.getText().length() == 0) {
        newEt.setError(getString(R.string.input_new_password));
        newEt.requestFocus();
      } else if (newAgainEt.getText().length() == 0) {
        newAgainEt.setError(getString(R.string.input_new_password_again));
        newAgainEt.requestFocus();
      } else if (!TextUtils.equals(newEt.getText(), newAgainEt.getText())) {
        newAgainEt.setError(getString(R.string.confirm_password_wrong));
        newAgainEt.requestFocus();
      } else {
        RetrofitHelper.create(PersonalRequest.class).changePassword(new RequestEntity.Builder().setUserId(User.getInstance().getUserId()).setToken(User.getInstance().getToken()).setOldPwd(oldEt.getText().toString()).setNewPwd(newEt.getText().toString()).build().toEncodedString()).enqueue(new RetrofitHelper.ResponseRightCallback<Object>(this, true) {
          @Override
          public void onResponseRight(@NonNull ResponseEntity<Object> responseEntity) {
            Toast.makeText(ChangePasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
            finish();
            getSharedPreferences(SpNames.SP_NAME.getName(), MODE_PRIVATE).edit().putString(SpNames.S_PASSWORD.getName(), newEt.getText().toString()).apply();
          }
        });
      }
    });

  }

}
