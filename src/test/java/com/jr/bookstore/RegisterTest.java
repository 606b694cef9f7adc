/*
 * Walks the register screens from a cold start without signing in, and checks toasts, the top
 * activity and the server's store. The personal test first confirms with the agreement box
 * unchecked and expects a refusal with no user stored. It then checks the box and expects the
 * login screen, still signed out, before logging in by hand. The organisation test fills every
 * field and reads the stored application back.
 */
package com.jr.bookstore;

import android.widget.TextView;

import com.jr.bookstore.main.MainActivity;
import com.jr.bookstore.personal.LoginActivity;
import com.jr.bookstore.pub.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 4 and 5: register a personal account with an SMS code, apply for an organisation account. */
public class RegisterTest extends AppTest {
    private void openRegister() {
        host.launch(MainActivity.class);
        host.tapText("我的");
        host.tap("btn_user_info");
        host.tap("btn_register");
    }

    @Test
    public void registerPersonalAccountWithSmsCodeThenLogIn() {
        openRegister();
        host.tap("btn_agreement");
        assertTrue(host.<TextView>view("tv_agreement_content").getText().toString().contains("书城用户注册协议"));
        host.back();
        host.type("et_phone", "13900000009");
        // Asking for a code makes the server record one for this phone, and the test reads it from
        // the store instead of receiving an SMS.
        host.tap("btn_get_vf_code");
        host.type("et_password", "pw1234");
        host.type("et_password_again", "pw1234");
        host.type("et_vf_code", server.store().smsCode("13900000009"));
        host.tap("btn_confirm");
        // With the agreement box unchecked, nothing reaches the server, so no user exists under
        // this phone.
        assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast());
        assertNull(server.store().user("13900000009"));
        host.tap("cb_agreement");
        host.tap("btn_confirm");

        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof LoginActivity);
        // Registering does not sign in; only the login that follows does.
        assertFalse(User.getInstance().isSignedIn());
        host.type("et_account", "13900000009");
        host.type("et_password", "pw1234");
        host.tap("btn_login");
        assertTrue(User.getInstance().isSignedIn());
        // The default nickname is 用户 plus the phone's last four digits, so 13900000009 gives
        // 用户0009.
        assertEquals("用户0009", host.<TextView>view("tv_name").getText().toString());
    }

    @Test
    public void registerOrganisation() {
        openRegister();
        host.tap("btn_organization_register");
        // The IP field takes a range written as two addresses joined by a dash.
        host.type("et_ip", "10.0.0.1-10.0.0.9");
        host.type("et_phone", "13900000010");
        host.type("et_email", "lib@example.com");
        host.type("et_register_name", "王五");
        host.type("et_company_name", "某某大学图书馆");
        host.type("et_remark", "全校使用");
        host.tap("cb_agreement");
        host.tap("btn_confirm");

        assertEquals("提交成功，请等待审核", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof LoginActivity);
        // The first stored application is this one, and each field sent must appear under its own
        // key.
        Map<String, String> application = server.store().orgApplications().get(0);
        assertEquals("某某大学图书馆", application.get("companyName"));
        assertEquals("王五", application.get("userName"));
        assertEquals("10.0.0.1-10.0.0.9", application.get("ip"));
        assertEquals("lib@example.com", application.get("email"));
        assertEquals("全校使用", application.get("remark"));
    }
}
