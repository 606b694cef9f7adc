/*
 * Checks the order list, the order detail and the invoice form against the records in the server's
 * store. A test may seed a paid order with addPaidOrder before the list opens, and that order then
 * comes first. Rows are read by position, and text is compared inside each row's own child views.
 * The invoice test also reads the order back from the store to see what the app sent.
 */
package com.jr.bookstore;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jr.bookstore.book.BookDetailActivity;
import com.jr.bookstore.personal_resource.MakeInvoiceActivity;
import com.jr.bookstore.personal_resource.OrderDetailActivity;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 30 and 31: orders, order detail and requesting an invoice for a paid order. */
public class OrdersTest extends AppTest {
    /**
     * Looks the id up inside the given row instead of on the whole screen, because every row
     * repeats ids such as tv_status.
     */
    private String text(View root, String id) {
        return ((TextView) root.findViewById(host.id(id))).getText().toString();
    }

    /**
     * Signs in as zhangsan, whose id in the store is u1, and opens the list from the "我的" tab.
     * Each test seeds the store before calling this.
     */
    private void openOrders() {
        startSignedIn("zhangsan", "zs123456");
        host.tapText("我的");
        host.tap("btn_my_orders");
    }

    /**
     * With the seeded paid order there are three rows: row 0 is paid, and row 2 is o1, still to be
     * paid, with two items totalling 60.00. Row 2's nested recycler_view holds one row per item.
     * Opening o1 shows btn_pay and its two items, and the first item opens BookDetailActivity for
     * b5.
     */
    @Test
    public void ordersGroupTheirRowsShowPayStateAndDetailOpensItems() {
        server.store().addPaidOrder("u1", "b1", "resource_book", "online");
        openOrders();
        // newest first: the paid order, o2 (one video), o1 (a book and a standard)
        assertEquals(3, host.count("recycler_view"));
        assertEquals("已支付", text(host.row("recycler_view", 0), "tv_status"));
        View o1 = host.row("recycler_view", 2);
        assertEquals("待支付", text(o1, "tv_status"));
        assertEquals("共2件商品 合计：¥60.00", text(o1, "tv_total"));
        assertEquals(2, ((RecyclerView) o1.findViewById(host.id("recycler_view"))).getAdapter().getItemCount());

        host.item("recycler_view", 2);
        assertTrue(host.top() instanceof OrderDetailActivity);
        assertEquals("未支付", ((TextView) host.view("tv_invoice_state")).getText().toString());
        assertEquals(View.VISIBLE, host.view("btn_pay").getVisibility());
        assertEquals(2, host.count("rv_order_items"));
        host.item("rv_order_items", 0);
        assertTrue(host.top() instanceof BookDetailActivity);
        assertEquals("b5", host.top().getIntent().getStringExtra("id"));
    }

    /**
     * Hands this screen's refresh layout id to pullWhileDown from the base class.
     */
    @Test
    public void ordersStopTheSpinnerWhenTheServerIsDown() {
        openOrders();
        pullWhileDown("swipe_refresh_layout");
    }

    /**
     * The form is rejected twice before it goes through. First the 13-digit tax number
     * 1234567890123 gets an error on its field. Next the 15-character number 91330000123456X is
     * accepted, but the 10-digit phone 1380000000 gets an error. Until the third try the server's
     * invoiceStatus stays "0". After it, the detail shows the request, btn_make_invoice is hidden,
     * and the store holds status "1" with the tax number that was sent.
     */
    @Test
    public void invoiceForPaidOrderChecksTaxNumberAndPhone() {
        String orderId = server.store().addPaidOrder("u1", "b1", "resource_book", "online");
        openOrders();
        host.item("recycler_view", 0);
        assertEquals("未开发票", ((TextView) host.view("tv_invoice_state")).getText().toString());
        host.tap("btn_make_invoice");
        assertTrue(host.top() instanceof MakeInvoiceActivity);
        host.type("et_invoice_title_name", "杭州某某书社");
        host.type("et_invoice_title_no", "1234567890123");
        host.type("et_phone", "13800000001");
        host.type("et_address", "杭州市西湖区");
        host.tap("btn_confirm");
        assertNotNull(((EditText) host.view("et_invoice_title_no")).getError());
        host.type("et_invoice_title_no", "91330000123456X");
        host.type("et_phone", "1380000000");
        host.tap("btn_confirm");
        assertNotNull(((EditText) host.view("et_phone")).getError());
        assertTrue(host.top() instanceof MakeInvoiceActivity);
        assertEquals("0", order(orderId).get("invoiceStatus"));

        host.type("et_phone", "13800000001");
        host.tap("btn_confirm");
        assertTrue(host.top() instanceof OrderDetailActivity);
        assertEquals("已申请发票", ((TextView) host.view("tv_invoice_state")).getText().toString());
        assertEquals(View.GONE, host.view("btn_make_invoice").getVisibility());
        assertEquals("1", order(orderId).get("invoiceStatus"));
        assertEquals("91330000123456X", order(orderId).get("taxNumber"));
    }

    /**
     * Finds the order by orderId among u1's orders in the store. If none matches, get() on the
     * empty Optional throws NoSuchElementException and the test fails.
     */
    private Map<String, String> order(String orderId) {
        return server.store().orders("u1").stream().filter(o -> o.get("orderId").equals(orderId)).findFirst().get();
    }
}
