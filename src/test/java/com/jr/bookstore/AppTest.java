package com.jr.bookstore;

import android.Manifest;
import android.content.Context;
import android.widget.TextView;

import com.jr.bookstore.main.MainActivity;
import com.jr.bookstore.pub.SpNames;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the job tests: a fresh stand-in server and a host for each test, the user's permissions granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;
    protected final Host host = new Host();

    @Before
    public void startServer() {
        server = Host.serve();
        shadowOf(host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopServer() {
        host.close();
        server.stop();
    }

    /** Saves an account as an earlier sign-in with auto-login on, as LoginActivity does, and starts the app. */
    protected MainActivity startSignedIn(String account, String password) {
        host.app().getSharedPreferences(SpNames.SP_NAME.getName(), Context.MODE_PRIVATE).edit()
                .putString(SpNames.S_ACCOUNT.getName(), account)
                .putString(SpNames.S_PASSWORD.getName(), password)
                .putBoolean(SpNames.B_AUTO_LOGIN.getName(), true).apply();
        return host.launch(MainActivity.class);
    }

    /** Swipes item n of a list open, taps its delete button and confirms, as a user deletes a row. */
    protected void swipeDelete(String listId, int n) {
        host.swipeLeft(listId, n);
        assertTrue("the row's menu is open", host.row(listId, n).getScrollX() > 0);
        host.tapIn(listId, n, "btn_delete");
        host.tapText("确定");
    }

    /** The text of a TextView of the top window. */
    protected String text(String id) {
        return host.<TextView>view(id).getText().toString();
    }

    /** The texts the top window shows: a showing dialog, else the top activity. */
    protected List<String> screen() {
        return Host.texts(host.window());
    }
}
