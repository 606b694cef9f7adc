/*
 * Signs a user in with account and password or through QQ or WeChat authorization, and remembers
 * accounts for later. Password login runs login, then getUserInfo, which saves the credentials,
 * fills the User singleton and finishes with RESULT_OK. Third-party logins fill the static
 * thirdLogin (QQ in iUiListener, WeChat picked up in onResume) and call thirdLogin(). A bound
 * openid goes straight to getUserInfo; otherwise BindThirdLoginActivity opens, and the phone and
 * password it returns are fed into login. Saved accounts feed the auto-complete list, and typing a
 * known one shows its stored avatar.
 */
package com.jr.bookstore.personal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.main.PersonalFragment;
import com.jr.bookstore.model.Other;
import com.jr.bookstore.model.ThirdLogin;
import com.jr.bookstore.model.UserEntity;
import com.jr.bookstore.pub.Constants;
import com.jr.bookstore.pub.SpNames;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.PersonalRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Lets onActivityResult tell the bind screen's result apart from the QQ SDK's.
   */
  private static final int REQUEST_BIND_THIRD_LOGIN = 77;
  /**
   * Static, so it outlives this instance and can be filled outside this activity; onResume acts on
   * it only for WeChat with its trigger flag set.
   */
  public static ThirdLogin thirdLogin;

  private AutoCompleteTextView accountEt;
  private EditText passwordEt;
  private View clearAccountBtn;
  private View clearPwdBtn;
  private ImageView avatarIv;
  /**
   * Set just before starting QQ login so the next unmatched activity result is forwarded to the
   * Tencent SDK, then reset.
   */
  private boolean forQQLogin = false;

  /**
   * Receives the QQ authorization result; a nonzero ret or empty openid counts as failure,
   * otherwise the openid and access token become the pending thirdLogin.
   */
  private IUiListener iUiListener = new IUiListener() {
    @Override
    public void onComplete(Object response) {
      try {
        JSONObject jsonObject = new JSONObject(response.toString());
        String openId = jsonObject.optString("openid");
        if (jsonObject.optInt("ret") != 0 || openId == null || openId.isEmpty()) {
          Toast.makeText(LoginActivity.this, R.string.third_login_failed, Toast.LENGTH_SHORT).show();
          return;
        }
        thirdLogin = new ThirdLogin(ThirdLogin.TYPE_QQ, openId, jsonObject.optString("access_token"));
        thirdLogin();
      } catch (JSONException e) {
        e.printStackTrace();
        Toast.makeText(LoginActivity.this, R.string.third_login_failed, Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    public void onError(UiError uiError) {
      Toast.makeText(LoginActivity.this, uiError.errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {
      Toast.makeText(LoginActivity.this, R.string.user_canceled, Toast.LENGTH_SHORT).show();
    }
  };
  /**
   * Shows the clear button only while the account field has text; the visibility checks skip
   * updates when the state is already right.
   */
  private TextWatcher accountTextWatcher = new TextWatcher() {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
      if (s.length() > 0 && clearAccountBtn.getVisibility() == View.GONE) {
        clearAccountBtn.setVisibility(View.VISIBLE);
      } else if (s.length() == 0 && clearAccountBtn.getVisibility() == View.VISIBLE) {
        clearAccountBtn.setVisibility(View.GONE);
      }
    }
  };
  private TextWatcher pwdTextWatcher = new TextWatcher() {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
      if (s.length() > 0 && clearPwdBtn.getVisibility() == View.GONE) {
        clearPwdBtn.setVisibility(View.VISIBLE);
      } else if (s.length() == 0 && clearPwdBtn.getVisibility() == View.VISIBLE) {
        clearPwdBtn.setVisibility(View.GONE);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);

    findViewById(R.id.btn_back).setOnClickListener(this);
    findViewById(R.id.btn_register).setOnClickListener(this);
    accountEt = findViewById(R.id.et_account);
    accountEt.addTextChangedListener(accountTextWatcher);
    clearAccountBtn = findViewById(R.id.btn_clear_account);
    clearAccountBtn.setOnClickListener(this);
    passwordEt = findViewById(R.id.et_password);
    passwordEt.addTextChangedListener(pwdTextWatcher);
    clearPwdBtn = findViewById(R.id.btn_clear_pwd);
    clearPwdBtn.setOnClickListener(this);
    avatarIv = findViewById(R.id.iv_last_avatar);
    findViewById(R.id.btn_login).setOnClickListener(this);
    findViewById(R.id.btn_forgot_password).setOnClickListener(this);
    findViewById(R.id.btn_login_wx).setOnClickListener(this);
    findViewById(R.id.btn_login_wb).setOnClickListener(this);
    findViewById(R.id.btn_login_qq).setOnClickListener(this);

    // Must run before the saved account is restored below, so the avatar watcher sees that first
    // programmatic text and can hide the drop-down it opens.
    initAutoCompleteTextView();

    SharedPreferences sp = getSharedPreferences(SpNames.SP_NAME.getName(), MODE_PRIVATE);
    String account = sp.getString(SpNames.S_ACCOUNT.getName(), null);
    if (account != null) {
      accountEt.setText(account);
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_back:
        finish();
        break;
      case R.id.btn_clear_account:
        accountEt.setText("");
        break;
      case R.id.btn_clear_pwd:
        passwordEt.setText("");
        break;
      case R.id.btn_forgot_password:
        startActivity(new Intent(this, RetrievePasswordActivity.class));
        break;
      case R.id.btn_login:
        login();
        break;
      case R.id.btn_register:
        startActivity(new Intent(this, PersonalRegisterActivity.class));
        break;
      case R.id.btn_login_wx:
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "szs";
        WXAPIFactory.createWXAPI(this, Constants.WX_APP_ID, true).sendReq(req);
        break;
      case R.id.btn_login_wb:
        new AlertDialog.Builder(this).setMessage("即将上线").setPositiveButton(R.string.ok, null).show();
        break;
      case R.id.btn_login_qq:
        forQQLogin = true;
        // The same iUiListener later receives the QQ result through onActivityResult.
        Tencent.createInstance(Constants.QQ_APP_ID, getApplicationContext()).login(this, "get_user_info", iUiListener);
        break;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // WeChat authorization result is delivered elsewhere and picked up here
    if (thirdLogin != null && thirdLogin.isTrigger() && ThirdLogin.TYPE_WX.equals(thirdLogin.getType())) {
      // Clearing the flag first keeps later resumes from repeating the same third-party login.
      thirdLogin.setTrigger(false);
      thirdLogin();
    }
  }

  /**
   * Checks account, then password, with a toast for the first empty one; the user id and token
   * from a successful login are passed on to getUserInfo rather than stored here.
   */
  private void login() {
    String account = accountEt.getText().toString();
    if (account.length() == 0) {
      Toast.makeText(LoginActivity.this, R.string.prompt_input_account, Toast.LENGTH_SHORT).show();
      accountEt.requestFocus();
      return;
    }
    String password = passwordEt.getText().toString();
    if (password.length() == 0) {
      Toast.makeText(LoginActivity.this, R.string.prompt_input_password, Toast.LENGTH_SHORT).show();
      passwordEt.requestFocus();
      return;
    }
    RetrofitHelper.create(PersonalRequest.class).login(new RequestEntity.Builder().setAccount(account).setPwd(password).build().toEncodedString()).enqueue(new RetrofitHelper.ResponseRightCallback<UserEntity>(this, true) {
      @Override
      public void onResponseRight(@NonNull ResponseEntity<UserEntity> responseEntity) {
        UserEntity userEntity = responseEntity.getData(UserEntity.class);
        getUserInfo(account, password, userEntity.getUserId(), userEntity.getToken());
      }
    });
  }

  private void getUserInfo(final String account, final String password, String userId, String token) {
    // Fetches the profile with the given id and token; nothing is saved and the user is not marked
    // signed in unless this succeeds.
    RetrofitHelper.create(PersonalRequest.class).getUserInfo(new RequestEntity.Builder().setUserId(userId).setToken(token).build().toEncodedString()).enqueue(new RetrofitHelper.ResponseRightCallback<UserEntity>(this, true) {
      @Override
      public void onResponseRight(@NonNull ResponseEntity<UserEntity> responseEntity) {

        // Third-party logins pass null account and password, so they skip saving credentials and
        // turning on auto-login.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
          SharedPreferences sp = getSharedPreferences(SpNames.SP_NAME.getName(), MODE_PRIVATE);
          // stored as comma-separated "account:avatarUrl" entries
          String savedAccounts = sp.getString(SpNames.STRING_LOGIN_ACCOUNT_AND_AVATAR_URLS.getName(), null);
          // Adds the account once, with an empty avatar part. Matching at the start or after a
          // comma avoids false hits on accounts that merely end with it. For example, "a:,b:" plus
          // c gives "a:,b:,c:", while adding b again leaves it unchanged.
          if (savedAccounts == null || savedAccounts.length() <= 0) {
            savedAccounts = account + ":";
            sp.edit().putString(SpNames.STRING_LOGIN_ACCOUNT_AND_AVATAR_URLS.getName(), savedAccounts).apply();
          } else if (!savedAccounts.startsWith(account + ":") && !savedAccounts.contains("," + account + ":")) {
            savedAccounts += ("," + account + ":");
            sp.edit().putString(SpNames.STRING_LOGIN_ACCOUNT_AND_AVATAR_URLS.getName(), savedAccounts).apply();
          }
          SharedPreferences.Editor editor = getSharedPreferences(SpNames.SP_NAME.getName(), MODE_PRIVATE).edit();
          editor.putString(SpNames.S_ACCOUNT.getName(), account);
          editor.putString(SpNames.S_PASSWORD.getName(), password);
          editor.putString(SpNames.S_AVATAR.getName(), responseEntity.getData(UserEntity.class).getHeadPic());
          editor.putBoolean(SpNames.B_AUTO_LOGIN.getName(), true);
          editor.apply();
        }
        // Setting id and token after fromUserEntity means the values from login or thirdLogin are
        // the ones left in User.
        User.getInstance().fromUserEntity(account, responseEntity.getData(UserEntity.class));
        User.getInstance().setSignedIn(true);
        PersonalFragment.reGetPoint = true;
        User.getInstance().setUserId(userId);
        User.getInstance().setToken(token);
        setResult(RESULT_OK);
        finish();
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A successful bind returns the new phone and password, which are put in the fields and logged
    // in like a normal account.
    if (requestCode == REQUEST_BIND_THIRD_LOGIN && resultCode == RESULT_OK && data != null) {
      String account = data.getStringExtra(BindThirdLoginActivity.RESULT_DATA_ACCOUNT);
      String password = data.getStringExtra(BindThirdLoginActivity.RESULT_DATA_PASSWORD);
      if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
        accountEt.setText(account);
        passwordEt.setText(password);
        login();
      }
    } else if (forQQLogin) {
      forQQLogin = false;
      if (data != null) {
        Tencent.onActivityResultData(requestCode, resultCode, data, iUiListener);
      }
    }
  }

  /**
   * Asks the server whether the pending openid is already bound. Status 1 means it is and supplies
   * a user id and token; any other status opens the bind screen with thirdLogin.
   */
  private void thirdLogin() {
    RetrofitHelper.create(PersonalRequest.class).thirdLogin(new RequestEntity.Builder().setType(thirdLogin.getType()).setOpenid(thirdLogin.getOpenId()).build().toEncodedString()).enqueue(new RetrofitHelper.ResponseRightCallback<Other>(this, true) {
      @Override
      public void onResponseRight(@NonNull ResponseEntity<Other> responseEntity) {
        Other other = responseEntity.getData(Other.class);
        if (other.getStatus() == 1) {
          getUserInfo(null, null, other.getUserId(), other.getToken());
        } else {
          Intent intent = new Intent(LoginActivity.this, BindThirdLoginActivity.class);
          intent.putExtra(BindThirdLoginActivity.EXTRA_PARCELABLE_THIRD_LOGIN, thirdLogin);
          startActivityForResult(intent, REQUEST_BIND_THIRD_LOGIN);
        }
      }
    });
  }

  /**
   * Builds the suggestion list and avatar lookup from the saved entries, and every entry must
   * contain a colon. For example, "a:u1,b:" gives accounts [a, b] and avatars [u1, ""].
   */
  private void initAutoCompleteTextView() {
    SharedPreferences sp = getSharedPreferences(SpNames.SP_NAME.getName(), MODE_PRIVATE);
    String savedAccounts = sp.getString(SpNames.STRING_LOGIN_ACCOUNT_AND_AVATAR_URLS.getName(), null);
    if (savedAccounts == null || savedAccounts.isEmpty()) {
      return;
    }
    // accountsAndAvatars[0]: accounts, accountsAndAvatars[1]: matching avatar urls
    final String[][] accountsAndAvatars = new String[2][savedAccounts.split(",").length];
    for (int i = 0; i < accountsAndAvatars[0].length; i++) {
      String[] entries = savedAccounts.split(",");
      int idx = entries[i].indexOf(":");
      accountsAndAvatars[0][i] = entries[i].substring(0, idx);
      accountsAndAvatars[1][i] = entries[i].substring(idx + 1, entries[i].length());
    }
    accountEt.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, accountsAndAvatars[0]));
    // Loads the avatar of an exactly matching saved account. defaulting records that the default
    // image is already showing, so it is set only once when the text stops matching.
    accountEt.addTextChangedListener(new TextWatcher() {
      private boolean first = true;
      private boolean defaulting = true;

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        boolean exist = false;
        for (int i = 0; i < accountsAndAvatars[0].length; i++) {
          if (TextUtils.equals(accountsAndAvatars[0][i], s)) {
            Glide.with(LoginActivity.this)
              .load(accountsAndAvatars[1][i])
              .apply(new RequestOptions()
                .placeholder(R.drawable.avatar_default)
                .error(R.drawable.avatar_default))
              .into(avatarIv);
            exist = true;
            defaulting = false;
            break;
          }
        }
        if (!exist && !defaulting) {
          defaulting = true;
          avatarIv.setImageResource(R.drawable.avatar_default);
        }
        // The first change is the account restored in onCreate, and the drop-down opened by that
        // programmatic text is dismissed.
        if (first) {
          first = false;
          accountEt.dismissDropDown();
        }
      }
    });
  }

}
