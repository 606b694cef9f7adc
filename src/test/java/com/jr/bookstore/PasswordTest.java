/*
 * Covers forgetting a password and changing one, checking the app's screens, its toasts and the
 * server's store. The forgotten-password path ends on the login screen without signing in. It
 * proves the reset by failing with the old password and then succeeding with the new one. The
 * change path signs in first, then checks the new password both on the server and in the app's
 * saved preferences.
 */
package com.jr.bookstore;

import android.content.Context;

import com.jr.bookstore.main.MainActivity;
import com.jr.bookstore.personal.ChangePasswordActivity;
import com.jr.bookstore.personal.LoginActivity;
import com.jr.bookstore.personal.SetNewPasswordActivity;
import com.jr.bookstore.pub.SpNames;
import com.jr.bookstore.pub.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 6 and 7: retrieve a forgotten password with an SMS code, change the password in the settings. */
public class PasswordTest extends AppTest {
    @Test
    public void retrieveForgottenPasswordWithSmsCode() {
        host.launch(MainActivity.class);
        host.tapText("我的");
        host.tap("btn_user_info");
        host.tap("btn_forgot_password");
        host.type("et_phone", "13800000002");
        host.tap("btn_get_vf_code");
        // The code is read only after btn_get_vf_code, and for the same number that was typed into
        // et_phone.
        host.type("et_vf_code", server.store().smsCode("13800000002"));
        host.tap("btn_next");
        assertTrue(host.top() instanceof SetNewPasswordActivity);
        host.type("et_password", "new999");
        host.type("et_password_again", "new999");
        host.tap("btn_done");

        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof LoginActivity);
        // lisi's old password ls123456 must now fail and leave nobody signed in, while new999
        // signs in as u2. This shows that the reset changed the account that phone 13800000002
        // belongs to.
        host.type("et_account", "lisi");
        host.type("et_password", "ls123456");
        host.tap("btn_login");
        assertFalse(User.getInstance().isSignedIn());
        host.type("et_password", "new999");
        host.tap("btn_login");
        assertTrue(User.getInstance().isSignedIn());
        assertEquals("u2", User.getInstance().getUserId());
    }

    /**
     * A wrong old password gives a toast and keeps ChangePasswordActivity open. Only the old
     * password is typed again, because the two new-password fields still hold new123 from the
     * first try. Success sets u1's password in the store and the S_PASSWORD preference to new123,
     * and the screen closes.
     */
    @Test
    public void changePasswordChecksOldPassword() {
        startSignedIn("zhangsan", "zs123456");
        host.tapText("我的");
        host.tap("btn_settings");
        host.tap("btn_change_password");
        host.type("et_old_password", "wrong");
        host.type("et_new_password", "new123");
        host.type("et_new_password_again", "new123");
        host.tap("btn_ok");
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof ChangePasswordActivity);
        host.type("et_old_password", "zs123456");
        host.tap("btn_ok");

        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("new123", server.store().user("u1").get("password"));
        assertEquals("new123", host.app().getSharedPreferences(SpNames.SP_NAME.getName(), Context.MODE_PRIVATE)
                .getString(SpNames.S_PASSWORD.getName(), null));
        assertFalse(host.top() instanceof ChangePasswordActivity);
    }
}
