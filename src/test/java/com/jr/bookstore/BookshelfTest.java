/*
 * Checks the bookshelf tab against the server's paid orders, which are seeded with addPaidOrder
 * before the app starts. The user signs in either through LoginActivity, reached by tapping the
 * tab while signed out, or through preferences saved by startSignedIn. The rows of rv_books are
 * then counted, read and opened.
 */
package com.jr.bookstore;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jr.bookstore.book.BookDetailActivity;
import com.jr.bookstore.main.MainActivity;
import com.jr.bookstore.personal.LoginActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 27: the bookshelf tab lists the signed-in user's bought books; signed out it asks for a login. */
public class BookshelfTest extends AppTest {
    @Test
    public void bookshelfListsOwnedBooksWithTheirStateAndOpensADetail() {
        server.store().addPaidOrder("u1", "b2", "resource_book", "download");
        server.store().addPaidOrder("u1", "b1", "resource_book", "online");
        host.launch(MainActivity.class);
        host.tapText("书架");
        // Signed out, tapping the shelf tab opens the login screen instead; after logging in, the
        // tab must be tapped again to reach the shelf.
        assertTrue(host.top() instanceof LoginActivity);
        host.type("et_account", "zhangsan");
        host.type("et_password", "zs123456");
        host.tap("btn_login");

        host.tapText("书架");
        RecyclerView books = host.view("rv_books");
        assertEquals(2, books.getAdapter().getItemCount());
        List<String> first = Host.texts(books.getChildAt(0)), second = Host.texts(books.getChildAt(1));
        // Host.texts lists a row's texts in view order, so indexes 0, 3 and 5 pick the name, the
        // read mode and the download state.
        assertEquals(Arrays.asList("小城书店", "在线阅读"), Arrays.asList(first.get(0), first.get(3)));
        assertEquals(Arrays.asList("古代书院简史", "下载阅读", "未下载"), Arrays.asList(second.get(0), second.get(3), second.get(5)));
        host.item("rv_books", 1);
        assertTrue(host.top() instanceof BookDetailActivity);
        assertEquals("古代书院简史", ((TextView) host.view("tv_book_name")).getText().toString());
    }

    @Test
    public void shelfReloadsFromPageOneAfterADownloadAndStopsItsSpinnerWhenTheServerIsDown() {
        // b24 down to b4 are 21 orders; with b1 that makes 22 books. Page 1 then shows 20 rows
        // plus the load-more footer, 21 in all.
        for (int i = 24; i >= 4; i--) {
            server.store().addPaidOrder("u1", "b" + i, "resource_book", "online");
        }
        server.store().addPaidOrder("u1", "b1", "resource_book", "download");
        startSignedIn("zhangsan", "zs123456");
        host.tapText("书架");
        assertEquals(20 + 1, host.count("rv_books"));
        // Bringing position 20, the footer, into view starts the load of page 2: 20 + 2 = 22, and
        // the footer is gone since the total is reached.
        host.row("rv_books", 20);
        host.settle();
        assertEquals(22, host.count("rv_books"));
        host.item("rv_books", 0);
        host.tap("btn_download");
        // Waits up to 20000 ms for the detail screen to set RESULT_DOWNLOADED, the result the
        // shelf reacts to.
        host.await(() -> shadowOf(host.top()).getResultCode() == BookDetailActivity.RESULT_DOWNLOADED, 20000);
        host.back();
        // Back at the shelf there are 21 entries again, not 22: the download result made it reload
        // from page one.
        assertEquals(20 + 1, host.count("rv_books"));

        pullWhileDown("srl_books");
    }
}
