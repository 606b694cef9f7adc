/*
 * Tests the favourites, bound paper book and points screens reached from the "我的" tab, reading
 * rows by position. Swipe deletion goes through swipeDelete and refresh failure through
 * pullWhileDown, both from the base class. After each change, the rows left on screen are compared
 * with the records the store holds for u1.
 */
package com.jr.bookstore;

import android.widget.TextView;

import com.jr.bookstore.book.BookDetailActivity;
import com.jr.bookstore.main.MyPointsActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 32, 34 and 35: favourites, bound paper books and bonus points, from the me tab. */
public class PersonalResourcesTest extends AppTest {
    private void openFromMeTab(String button) {
        startSignedIn("zhangsan", "zs123456");
        host.tapText("我的");
        host.tap(button);
    }

    /**
     * Reads a text view inside the given row of the screen's recycler_view, because each row
     * repeats the same ids.
     */
    private String text(int row, String id) {
        return ((TextView) host.row("recycler_view", row).findViewById(host.id(id))).getText().toString();
    }

    /**
     * Tapping lo_main in row 1 opens book b7's detail. Swiping row 0 (standard s1) away must leave
     * two rows, and two favourites for u1 in the store with none for s1.
     */
    @Test
    public void favouritesOpenARowAndSwipeDeleteOne() {
        openFromMeTab("btn_my_favors");
        // newest first: standard s1, book b7, book b1
        assertEquals(3, host.count("recycler_view"));
        assertEquals("人工智能导论", text(1, "tv_name"));
        host.tapIn("recycler_view", 1, "lo_main");
        assertTrue(host.top() instanceof BookDetailActivity);
        assertEquals("b7", host.top().getIntent().getStringExtra("id"));
        host.back();

        swipeDelete("recycler_view", 0);
        assertEquals(2, host.count("recycler_view"));
        assertEquals(2, server.store().favourites("u1").size());
        assertTrue(server.store().favourites("u1").stream().noneMatch(f -> f.get("resourceId").equals("s1")));
    }

    /**
     * Row 0's ISBN text only has to contain the number, so other text around it does not matter.
     * Unbinding that row leaves "小城书店（纸质版）" as the only row and bd1 as u1's only binding in the
     * store.
     */
    @Test
    public void boundPaperBooksListAndSwipeUnbindOne() {
        openFromMeTab("btn_my_bound_book");
        assertEquals(2, host.count("recycler_view"));
        assertEquals("古代书院简史（纸质版）", text(0, "tv_name"));
        assertTrue(text(0, "tv_isbn").contains("978-7-5000-0074-2"));
        swipeDelete("recycler_view", 0);
        assertEquals(1, host.count("recycler_view"));
        assertEquals("小城书店（纸质版）", text(0, "tv_name"));
        assertEquals(1, server.store().bookBindings("u1").size());
        assertEquals("bd1", server.store().bookBindings("u1").get(0).get("id"));
    }

    @Test
    public void pointsTotalOnMeTabAndHistoryWithPurchasePoints() {
        server.store().addPaidOrder("u1", "b1", "resource_book", "online");
        openFromMeTab("btn_my_points");
        assertTrue(host.top() instanceof MyPointsActivity);
        // seed 100 + 5 + 20, and 28 for the paid order of 28.80
        assertEquals(4, host.count("recycler_view"));
        assertEquals("购物赠送(+28)", text(0, "tv_point"));
        host.back();
        // The four history entries add up to the total on the tab: 100 + 5 + 20 + 28 = 153.
        assertEquals("153", ((TextView) host.view("tv_points")).getText().toString());

        // another account signed in from the bookshelf's login shows its own total
        host.tap("btn_settings");
        host.tap("btn_logout");
        host.tapText("确定");
        host.back();
        // Once signed out, the "书架" tab offers the login fields itself. lisi (u2) has no points,
        // so the "我的" tab then shows "0".
        host.tapText("书架");
        host.type("et_account", "lisi");
        host.type("et_password", "ls123456");
        host.tap("btn_login");
        host.tapText("我的");
        assertEquals("0", ((TextView) host.view("tv_points")).getText().toString());
    }

    /**
     * Each pair is a button on the "我的" tab and the id of the refresh layout on the screen it
     * opens; the cart uses srl_cart. back() after each pair returns to the tab, so the next button
     * can be found.
     */
    @Test
    public void meTabListsStopTheirSpinnerWhenTheServerIsDown() {
        startSignedIn("zhangsan", "zs123456");
        host.tapText("我的");
        String[][] lists = {{"btn_my_favors", "swipe_refresh_layout"}, {"btn_my_bound_book", "swipe_refresh_layout"},
                {"btn_my_points", "swipe_refresh_layout"}, {"btn_my_cart", "srl_cart"}};
        for (String[] list : lists) {
            host.tap(list[0]);
            pullWhileDown(list[1]);
            host.back();
        }
    }
}
