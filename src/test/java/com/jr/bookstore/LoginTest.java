/*
 * Drives the sign-in paths through the host, checking the app's screens, its toasts, the object
 * that User.getInstance() returns, the app's preferences file and the server's records. Each test
 * starts from MainActivity, either launched directly or through startSignedIn, and reaches the
 * login screen from the "我的" tab. The QQ and WeChat paths can end on the phone-binding screen,
 * where bindPhone reads the SMS code from the server's store in place of a message on a phone. The
 * assertions read the user object and the preferences only after the app has acted on them.
 */
package com.jr.bookstore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.jr.bookstore.main.MainActivity;
import com.jr.bookstore.personal.BindThirdLoginActivity;
import com.jr.bookstore.personal.LoginActivity;
import com.jr.bookstore.pub.SpNames;
import com.jr.bookstore.pub.User;
import com.jr.bookstore.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 2, 3 and 9: sign in with account and password, sign out, sign in with QQ or WeChat. */
public class LoginTest extends AppTest {
    /**
     * Launches MainActivity, switches to the tab labelled "我的" and taps btn_user_info there. The
     * callers then act on the login screen's views, and logInWithAccountAndPassword checks that
     * LoginActivity is on top after a failed try.
     */
    private void openLogin() {
        host.launch(MainActivity.class);
        host.tapText("我的");
        host.tap("btn_user_info");
    }

    /**
     * Opens the preferences file that SpNames.SP_NAME names, so a test can seed it before launch
     * and read back what the app wrote.
     */
    private SharedPreferences prefs() {
        return host.app().getSharedPreferences(SpNames.SP_NAME.getName(), Context.MODE_PRIVATE);
    }

    /**
     * Checks both the model and the screen: MainActivity on top, the user signed in with the given
     * id, tv_name showing the nickname and btn_my_orders visible. logOutFromSettings checks that
     * btn_my_orders is GONE once signed out.
     */
    private void assertSignedInOnMeTab(String userId, String nickName) {
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(User.getInstance().isSignedIn());
        assertEquals(userId, User.getInstance().getUserId());
        assertEquals(nickName, host.<TextView>view("tv_name").getText().toString());
        assertEquals(View.VISIBLE, host.view("btn_my_orders").getVisibility());
    }

    /** Binds the third-party account to a phone account with the SMS code the server sent. */
    private void bindPhone(String phone, String password) {
        // btn_get_vf_code is tapped before the store is read, so that smsCode can return a code
        // for this phone.
        assertTrue(host.top() instanceof BindThirdLoginActivity);
        host.type("et_phone", phone);
        host.tap("btn_get_vf_code");
        host.type("et_password", password);
        host.type("et_vf_code", server.store().smsCode(phone));
        host.tap("btn_confirm");
    }

    /**
     * Goes from an empty account to a wrong password to the right one, and LoginActivity stays on
     * top with a toast after each failure. On success, zhangsan stays first in the remembered list
     * with its empty avatar now filled from getHeadPic(), and "lisi:L" is kept unchanged after it.
     */
    @Test
    public void logInWithAccountAndPassword() {
        // remembered accounts: this one's avatar still empty, another's after it
        prefs().edit().putString(SpNames.STRING_LOGIN_ACCOUNT_AND_AVATAR_URLS.getName(), "zhangsan:,lisi:L").apply();
        openLogin();
        host.tap("btn_login");
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        host.type("et_account", "zhangsan");
        host.type("et_password", "wrong");
        host.tap("btn_login");
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof LoginActivity);
        host.type("et_password", "zs123456");
        host.tap("btn_login");

        assertSignedInOnMeTab("u1", "张三");
        assertEquals("zhangsan", prefs().getString(SpNames.S_ACCOUNT.getName(), null));
        assertTrue(prefs().getBoolean(SpNames.B_AUTO_LOGIN.getName(), false));
        assertEquals("zhangsan:" + User.getInstance().getHeadPic() + ",lisi:L",
                prefs().getString(SpNames.STRING_LOGIN_ACCOUNT_AND_AVATAR_URLS.getName(), null));
        // the decrypted answers (token, profile) stay out of the system log
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(User.getInstance().getToken())));
    }

    /**
     * After the token is set to "expired", switching to "我的" leaves the user signed out.
     * Confirming with "确定" opens LoginActivity with the last account, zhangsan, already filled in.
     */
    @Test
    public void expiredSignInAsksToLogInAgain() {
        startSignedIn("zhangsan", "zs123456");
        User.getInstance().setToken("expired");
        host.tapText("我的");
        assertFalse(User.getInstance().isSignedIn());
        host.tapText("确定");
        assertTrue(host.top() instanceof LoginActivity);
        assertEquals("zhangsan", host.<TextView>view("et_account").getText().toString());
    }

    @Test
    public void logOutFromSettings() {
        startSignedIn("zhangsan", "zs123456");
        host.tapText("我的");
        host.tap("btn_settings");
        host.tap("btn_logout");
        host.tapText("确定");

        assertFalse(User.getInstance().isSignedIn());
        // Reading B_AUTO_LOGIN with a default of true means a missing key would fail here, so the
        // app must have written false.
        assertFalse(prefs().getBoolean(SpNames.B_AUTO_LOGIN.getName(), true));
        assertEquals(View.GONE, host.view("btn_change_password").getVisibility());
        host.back();
        assertEquals("点击登录", host.<TextView>view("tv_name").getText().toString());
        assertEquals(View.GONE, host.view("btn_my_orders").getVisibility());
    }

    /**
     * Entering 10001 in the dialog's edit field and pressing button1 signs straight in as u1,
     * without going through the binding screen.
     */
    @Test
    public void qqLoginOfBoundAccountSignsStraightIn() {
        openLogin();
        host.tap("btn_login_qq");
        host.type("edit", "10001");
        host.tap("button1");

        assertSignedInOnMeTab("u1", "张三");
    }

    /**
     * 20002 leads to the binding screen. Binding lisi's phone 13800000002 signs in as u2, and the
     * server then holds a binding of type qq_yywz_app for u2.
     */
    @Test
    public void qqLoginOfNewAccountBindsPhoneThenSignsIn() {
        openLogin();
        host.tap("btn_login_qq");
        host.type("edit", "20002");
        host.tap("button1");
        bindPhone("13800000002", "ls123456");

        assertSignedInOnMeTab("u2", "李四");
        assertEquals("qq_yywz_app", server.store().thirdPartyBindings("u2").get(0).get("type"));
    }

    /**
     * The WeChat reply is built by hand (errCode 0, code wxcode1, state szs) and handed to
     * WXEntryActivity.onResp. The switch to the binding screen is not immediate, so host.await
     * waits up to 10000 ms for it. Afterwards the thirdLogin trigger on LoginActivity must be off,
     * and u1 must have a binding with openid wx_wxcode1.
     */
    @Test
    public void weChatLoginThroughWXEntryActivity() {
        openLogin();
        WXEntryActivity entry = host.launch(new Intent(host.app(), WXEntryActivity.class));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "wxcode1";
        resp.state = "szs";
        entry.onResp(resp);
        host.await(() -> host.top() instanceof BindThirdLoginActivity, 10000);
        bindPhone("13800000001", "zs123456");

        assertSignedInOnMeTab("u1", "张三");
        assertFalse(LoginActivity.thirdLogin.isTrigger());
        assertTrue(server.store().thirdPartyBindings("u1").stream().anyMatch(b -> "wx_wxcode1".equals(b.get("openid"))));
    }
}
