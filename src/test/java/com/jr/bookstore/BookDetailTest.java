package com.jr.bookstore;

import android.app.Fragment;
import android.content.Intent;
import android.widget.ImageButton;

import com.jr.bookstore.book.BookDetailActivity;

import com.jr.bookstore.main.BookshelfFragment;
import com.jr.bookstore.main.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 and 15: the detail of a book and of a standard, with favourite, cart and the server's answers to both. */
public class BookDetailTest extends AppTest {
    @Test
    public void bookDetailFavouriteCartAndDownloadAnswers() {
        startSignedIn("zhangsan", "zs123456");
        host.item("rv_recommended_hot", 0);
        assertEquals("山间来信", text("tv_book_name"));
        assertEquals(3, host.count("rv_related_books"));

        host.tap("ib_add_to_favor");
        assertTrue(favouriteShown() && kept("b18"));
        host.tap("ib_add_to_favor");
        assertFalse(favouriteShown() || kept("b18"));

        assertEquals("已加入购物车", answer("button2", "ib_add_to_cart", "在线阅读"));
        assertEquals("该商品已在购物车中", answer("button2", "ib_add_to_cart", "在线阅读"));
        assertEquals("下载前需先购买，是否加入购物车？", answer("button1", "btn_download"));
        assertEquals("已加入购物车，是否去购物车结算？", answer("button2"));
        assertEquals(2, cartLines("b18"));

        server.store().addPaidOrder("u1", "b18", "resource_book", "download");
        assertEquals("您已购买过该商品，可在书架中查看", answer("button1", "ib_add_to_cart", "下载阅读"));
        assertShelfShown();
    }

    /** The detail's request fails (the server is gone): the loading dialog closes, and the buttons that need the book do nothing. */
    @Test
    public void bookDetailWithoutItsAnswer() {
        startSignedIn("zhangsan", "zs123456");
        server.stop();
        host.launch(new Intent(host.app(), BookDetailActivity.class).putExtra(BookDetailActivity.EXTRA_STRING_ID, "b18"));
        Fragment loading = host.top().getFragmentManager().findFragmentByTag("loading");
        assertTrue(loading == null || !loading.isAdded());
        for (String button : new String[]{"ib_add_to_favor", "ib_add_to_cart", "btn_online", "btn_download"}) {
            host.tap(button);
            assertSame(button, BookDetailActivity.class, host.top().getClass());
            assertNull(button, Host.dialog());
        }
    }

    @Test
    public void standardDetailFavouriteAndCartAnswers() {
        startSignedIn("zhangsan", "zs123456");
        host.item("rv_recommended_special", 2);
        assertEquals("数字图书阅读服务规范", text("tv_name"));
        assertEquals(3, host.count("rv_related_standards"));

        assertTrue(favouriteShown());
        host.tap("ib_add_to_favor");
        assertFalse(favouriteShown() || kept("s1"));
        host.tap("ib_add_to_favor");
        assertTrue(favouriteShown() && kept("s1"));

        assertEquals("已加入购物车，是否去购物车结算？", answer("button2", "ib_add_to_cart"));
        assertEquals("该资源已在购物车中，是否前往购物车？", answer("button2", "ib_add_to_cart"));
        assertEquals(1, cartLines("s1"));
        server.store().addPaidOrder("u1", "s1", "standard", "online");
        assertEquals("您已购买过该资源，是否前往书架？", answer("button1", "ib_add_to_cart"));
        assertShelfShown();
    }

    /**
     * Taps the button (and then the item of the list it shows, if given), and returns the message of the dialog
     * that answers, closed with its button (button1 OK, button2 cancel).
     */
    private String answer(String dialogButton, String... buttonAndItem) {
        if (buttonAndItem.length > 0) {
            host.tap(buttonAndItem[0]);
        }
        if (buttonAndItem.length > 1) {
            host.tapText(buttonAndItem[1]);
        }
        String message = screen().get(0);
        host.tap(dialogButton);
        return message;
    }

    private boolean favouriteShown() {
        ImageButton heart = host.view("ib_add_to_favor");
        return shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_favorite_s;
    }

    /** Whether the server keeps the product among the user's favourites. */
    private boolean kept(String proId) {
        return server.store().favourites("u1").stream().anyMatch(f -> proId.equals(f.get("resourceId")));
    }

    private int cartLines(String proId) {
        return (int) server.store().cart("u1").stream().filter(c -> proId.equals(c.get("proId"))).count();
    }

    /** "Already bought" leads back to the main screen's bookshelf tab. */
    private void assertShelfShown() {
        assertSame(MainActivity.class, host.top().getClass());
        assertTrue(host.top().getFragmentManager().findFragmentById(R.id.lo_fragment_container) instanceof BookshelfFragment);
    }
}
