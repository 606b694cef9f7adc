/*
 * Hosts the app's three-tab shell, swapping the home, bookshelf and personal fragments into one
 * container through a CustomTabLayout. A tab selection first passes through onTabPreSelected,
 * which can refuse it, then through onTabSelected, which reuses or builds the fragment. On
 * creation it also tries a silent login from saved preferences, asks for storage permission and
 * runs the update check. Other code can set the static targetTabIndex so the next onResume
 * switches to that tab.
 */
package com.jr.bookstore.main;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.jr.bookstore.BaseActivity;
import com.jr.bookstore.R;
import com.jr.bookstore.custom.CustomTabLayout;
import com.jr.bookstore.model.UserEntity;
import com.jr.bookstore.personal.LoginActivity;
import com.jr.bookstore.pub.SpNames;
import com.jr.bookstore.pub.Update;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.request.PersonalRequest;
import com.jr.bookstore.request.RequestEntity;
import com.jr.bookstore.request.ResponseEntity;
import com.jr.bookstore.util.RetrofitHelper;

import java.lang.ref.WeakReference;

public class MainActivity extends BaseActivity implements CustomTabLayout.OnTabSelectedListener {
    private final static int PERMISSION_REQUEST = 77;
    /**
     * One-shot tab request read by onResume. The value -1 means none, and it is reset to -1 after
     * use so later resumes keep the current tab.
     */
    public static int targetTabIndex = -1;

    /**
     * Cache of the three tab fragments, held weakly. A fragment nothing else references may be
     * collected and is then rebuilt from scratch the next time its tab is selected.
     */
    private WeakReference<Fragment>[] weakReferences;
    private CustomTabLayout tabLayout;

    /**
     * Time of the last back press that showed the quit toast. It starts at 0, so the first press
     * always shows the toast.
     */
    private long lastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabLayout = findViewById(R.id.tl_main);
        tabLayout.addTab(R.drawable.tab_main_0_n, R.drawable.tab_main_0_p, getText(R.string.tab_main_0));
        tabLayout.addTab(R.drawable.tab_main_1_n, R.drawable.tab_main_1_p, getText(R.string.tab_main_1));
        tabLayout.addTab(R.drawable.tab_main_2_n, R.drawable.tab_main_2_p, getText(R.string.tab_main_2));
        tabLayout.setOnTabSelectedListener(this);
        // Selecting tab 0 goes through the listener set just above, so the home fragment is placed
        // in the container here.
        tabLayout.setSelected(0);

        // Auto-login runs asynchronously, so the tabs are usable before the user state is filled
        // in.
        checkAutoLogin();
        checkPermissions();
        Update.checkUpdate(this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (targetTabIndex >= 0) {
            tabLayout.setSelected(targetTabIndex);
            targetTabIndex = -1;
        }
    }

    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            // 请求权限
            String[] permissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            for (String perm : permissions) {
                if (ContextCompat.checkSelfPermission(this, perm)
                        != PackageManager.PERMISSION_GRANTED) {
                    // One request covers the whole array, and the break stops further checks; the
                    // answer arrives in onRequestPermissionsResult.
                    requestPermissions(permissions, PERMISSION_REQUEST);
                    break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            // Any denied permission shows one dialog; the break keeps it to one even if several
            // were denied. Nothing else reacts to a denial.
            for (int g : grantResults) {
                if (g != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(this).setMessage(R.string.prompt_permission_denied)
                            .setPositiveButton(R.string.ok, null).show();
                    break;
                }
            }
        }
    }

    @Override
    public boolean onTabPreSelected(int position) {
        boolean selectable = true;
        // Tab 1, the bookshelf, needs a signed-in user. Otherwise the login screen opens and false
        // is returned to refuse the selection.
        if (position == 1) {
            if (!User.getInstance().isSignedIn()) {
                startActivity(new Intent(this, LoginActivity.class));
                selectable = false;
            }
        }
        return selectable;
    }

    @Override
    public void onTabSelected(int position) {
        Fragment fragment = null;
        // Created on the first selection with one slot per tab, 0 to 2.
        if (weakReferences == null)
            weakReferences = new WeakReference[3];
        if (weakReferences[position] != null) {
            fragment = weakReferences[position].get();
        }
        // A missing or collected reference leads to a new fragment, which is stored back in its
        // slot.
        if (fragment == null) {
            switch (position) {
                case 0:
                    fragment = new HomePageFragment();
                    weakReferences[position] = new WeakReference<>(fragment);
                    break;
                case 1:
                    fragment = new BookshelfFragment();
                    weakReferences[position] = new WeakReference<>(fragment);
                    break;
                case 2:
                    fragment = new PersonalFragment();
                    weakReferences[position] = new WeakReference<>(fragment);
                    break;
            }
        }
        // replace removes whichever tab fragment was shown and commits the new one.
        getFragmentManager().beginTransaction().replace(R.id.lo_fragment_container, fragment).commit();
    }

    /**
     * Signs in silently only when auto-login is enabled and both the account and the password are
     * stored; if any of them is missing, it does nothing.
     */
    private void checkAutoLogin() {
        SharedPreferences sp = getSharedPreferences(SpNames.SP_NAME.getName(), MODE_PRIVATE);
        final String acct = sp.getString(SpNames.S_ACCOUNT.getName(), null);
        final String pwd = sp.getString(SpNames.S_PASSWORD.getName(), null);
        boolean login = sp.getBoolean(SpNames.B_AUTO_LOGIN.getName(), false);
        if (login && acct != null && pwd != null) {
            RequestEntity requestEntity = new RequestEntity.Builder()
                    .setAccount(acct)
                    .setPwd(pwd).build();
            RetrofitHelper.create(PersonalRequest.class)
                    .login(requestEntity.toEncodedString())
                    .enqueue(new RetrofitHelper.ResponseRightCallback<UserEntity>(this, true) {
                                 @Override
                                 public void onResponseRight(@NonNull ResponseEntity<UserEntity> responseEntity) {
                                     // The login yields a userId and token, which a second request
                                     // uses to fetch the profile. User is marked signed in only
                                     // after that second response.
                                     final UserEntity userEntity = responseEntity.getData(UserEntity.class);
                                     RequestEntity requestEntity = new RequestEntity.Builder()
                                             .setUserId(userEntity.getUserId())
                                             .setToken(userEntity.getToken()).build();

                                     RetrofitHelper.create(PersonalRequest.class)
                                             .getUserInfo(requestEntity.toEncodedString())
                                             .enqueue(new RetrofitHelper.ResponseRightCallback<UserEntity>(MainActivity.this) {
                                                 @Override
                                                 public void onResponseRight(@NonNull ResponseEntity<UserEntity> responseEntity) {
                                                     UserEntity user = responseEntity.getData(UserEntity.class);
                                                     User.getInstance().fromUserEntity(user);
                                                     User.getInstance().setSignedIn(true);
                                                     // Set after fromUserEntity, so the userId and token
                                                     // from the login response are the ones kept.
                                                     User.getInstance().setUserId(userEntity.getUserId());
                                                     User.getInstance().setToken(userEntity.getToken());
                                                 }
                                             });
                                 }
                             }
                    );
        }
    }

    @Override
    public void onBackPressed() {
        // Back must be pressed twice within 2000 ms to leave. A press at t and another at t+1500
        // exits, while one at t+2500 shows the toast again and restarts the window.
        if (System.currentTimeMillis() - lastClickTime < 2000) {
            super.onBackPressed();
        } else {
            lastClickTime = System.currentTimeMillis();
            Toast.makeText(this, R.string.quit_tip, Toast.LENGTH_SHORT).show();
        }
    }
}
