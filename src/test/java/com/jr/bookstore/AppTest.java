package com.jr.bookstore;

import android.Manifest;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.jr.bookstore.main.MainActivity;
import com.jr.bookstore.pub.SpNames;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    /** The live rows of a table of the stand-in server's data, for a test that needs other lists than the seed's. */
    @SuppressWarnings("unchecked")
    protected List<Map<String, String>> rows(String table) {
        try {
            Field db = Store.class.getDeclaredField("db");
            db.setAccessible(true);
            return ((Map<String, List<Map<String, String>>>) db.get(server.store())).get(table);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Adds n copies, each with its own id, of the table's first row whose key has that value: a list longer than a page. */
    protected void addCopies(String table, String key, String value, int n) {
        List<Map<String, String>> rows = rows(table);
        Map<String, String> row = rows.stream().filter(r -> value.equals(r.get(key))).findFirst().get();
        for (int i = 0; i < n; i++) {
            Map<String, String> copy = new LinkedHashMap<>(row);
            copy.put("id", row.get("id") + "-" + i);
            rows.add(copy);
        }
    }

    /** The running java.util.Timer threads: a timer left running shows as one more. */
    protected static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** Pulls a list to refresh while the server is down: its spinner must stop. */
    protected void pullWhileDown(String refreshId) {
        server.down = true;
        host.pull(refreshId);
        server.down = false;
        assertFalse(host.top().getClass().getSimpleName(), host.<SwipeRefreshLayout>view(refreshId).isRefreshing());
    }

    /**
     * A paged list of the total, 20 a page, that shows page 1: a failed load-more ends the spinner, and a pull while
     * page 2 is on its way (the pull failing) leaves page 2 added to page 1.
     */
    protected void assertPagingSurvivesFailures(int total) {
        assertEquals(20 + 1, host.count("recycler_view"));
        server.down = true;
        host.scrollToEnd("recycler_view");
        host.settle();
        assertFalse(host.<SwipeRefreshLayout>view("swipe_refresh_layout").isRefreshing());
        server.down = false;
        host.pull("swipe_refresh_layout");
        host.scrollToEnd("recycler_view");
        server.down = true;
        host.pull("swipe_refresh_layout");
        server.down = false;
        assertEquals(total, host.count("recycler_view"));
    }
}
