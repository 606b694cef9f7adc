/*
 * Drives the cart, the settling screen and payment for user u1, checking both the screen and the
 * server's cart and orders. Each test signs in through saved preferences and opens the cart or the
 * order list from the personal tab. WeChat payment never leaves the app: payWithWeChat launches
 * WXPayEntryActivity itself and hands it a PayResp, as WeChat would when answering the PayReq.
 */
package com.jr.bookstore;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jr.bookstore.book.BookDetailActivity;
import com.jr.bookstore.personal_resource.CartActivity;
import com.jr.bookstore.personal_resource.OrderDetailActivity;
import com.jr.bookstore.personal_resource.PaySucceededActivity;
import com.jr.bookstore.personal_resource.SettlingActivity;
import com.jr.bookstore.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 28 and 29: the cart, settling and paying a new order or an unpaid one. */
public class CartAndPayTest extends AppTest {
    /** Pays by WeChat on the settling screen; WeChat answers the PayReq by starting the app's callback screen. */
    private void payWithWeChat() {
        host.tap("rb_wx");
        host.tap("btn_create_order");
        // The callback screen is started directly and onResp is called on it, so no WeChat app is
        // needed.
        WXPayEntryActivity weChat = host.launch(new Intent(host.app(), WXPayEntryActivity.class));
        PayResp resp = new PayResp();
        // errCode 0 is the WeChat SDK's success code.
        resp.errCode = 0;
        weChat.onResp(resp);
        // Lets the app's report of the payment to the server finish before the screen is checked.
        host.settle();
        assertTrue(host.top() instanceof PaySucceededActivity);
    }

    @Test
    public void cartTicksTicksAllDeletesOpensAndRefusesEmptySettle() {
        startSignedIn("zhangsan", "zs123456");
        host.tapText("我的");
        host.tap("btn_my_cart");
        // newest first: b24 (off shelf) 40, i1 5, b7 download 48, b3 online 45
        assertEquals(4, host.count("rv_cart"));
        host.tap("btn_settling");
        assertEquals("请选择要结算的商品", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof CartActivity);

        CheckBox offShelf = host.row("rv_cart", 0).findViewById(R.id.checkbox);
        assertEquals(View.INVISIBLE, offShelf.getVisibility());
        assertFalse(offShelf.isClickable());
        host.tap("cb_check_all");
        // The off-shelf b24 can't be ticked, so check-all ticks 3 of the 4 rows: 5 + 48 + 45 = 98.
        assertEquals("已选(3)", text("tv_checked_count"));
        assertEquals("合计：¥98.00", text("tv_checked_price"));
        host.tapIn("rv_cart", 1, "checkbox");
        assertEquals("已选(2)", text("tv_checked_count"));
        // Unticking row 1 (i1, 5) leaves 98 − 5 = 93, and check-all is cleared because not every
        // tickable row is ticked.
        assertEquals("合计：¥93.00", text("tv_checked_price"));
        assertFalse(((CheckBox) host.view("cb_check_all")).isChecked());

        // Row 2 is b7, so its detail screen is started with id b7.
        host.tapIn("rv_cart", 2, "lo_item");
        assertTrue(host.top() instanceof BookDetailActivity);
        assertEquals("b7", host.top().getIntent().getStringExtra("id"));
        host.back();

        // Deletes row 1, the unticked i1, whose server cart line has the id ct3.
        swipeDelete("rv_cart", 1);
        assertEquals(3, server.store().cart("u1").size());
        assertFalse(server.store().cart("u1").stream().anyMatch(c -> c.get("id").equals("ct3")));
        assertEquals(3, host.count("rv_cart"));
        // The deleted row was unticked, so the count of ticked rows stays 2.
        assertEquals("已选(2)", text("tv_checked_count"));
    }

    @Test
    public void settleWithInvoiceAlipayStaysUnpaidThenWeChatPays() {
        startSignedIn("zhangsan", "zs123456");
        host.tapText("我的");
        host.tap("btn_my_cart");
        host.tap("cb_check_all");
        host.tap("btn_settling");
        assertTrue(host.top() instanceof SettlingActivity);
        // All three tickable lines are settled: 5 + 48 + 45 = 98.
        assertEquals("¥98.00", text("tv_amount"));
        host.tap("rb_invoice_on");
        host.type("et_invoice_title_name", "杭州某某书社");
        host.type("et_invoice_title_no", "91330000123456X");
        host.type("et_phone", "13800000001");
        host.type("et_address", "杭州市西湖区");
        // Without rb_wx tapped the order goes out with the screen's default payment. The order is
        // stored on the server even though that payment then fails.
        host.tap("btn_create_order");
        List<Map<String, String>> orders = server.store().orders("u1");
        // u1 already has two orders, so the new one is the third, at index 2.
        assertEquals(3, orders.size());
        Map<String, String> order = orders.get(2);
        assertEquals("1", order.get("invoiceStatus"));
        assertEquals("91330000123456X", order.get("taxNumber"));
        // The three settled lines leave the server's cart; only the off-shelf line stays.
        assertEquals(1, server.store().cart("u1").size());
        assertTrue(Host.texts(Host.dialog().getWindow().getDecorView()).contains("支付失败"));
        assertEquals("wait_payment", server.store().orders("u1").get(2).get("payStatus"));
        host.tapText("确定");

        // Still on the settling screen, the same order is paid again, this time with WeChat.
        payWithWeChat();
        assertEquals("payment_success", server.store().orders("u1").get(2).get("payStatus"));
        host.back();
        assertTrue(host.top() instanceof CartActivity);
        // The cart is shown again, reloaded to its one remaining line, with nothing ticked.
        assertEquals(1, host.count("rv_cart"));
        assertEquals("已选(0)", text("tv_checked_count"));
    }

    @Test
    public void unpaidOrderIsPaidFromItsDetailWithWeChat() {
        startSignedIn("zhangsan", "zs123456");
        host.tapText("我的");
        host.tap("btn_my_orders");
        // Row 0 of the order list is the unpaid order; its pay button reopens the settling screen
        // for it.
        host.item("recycler_view", 0);
        host.tap("btn_pay");
        assertTrue(host.top() instanceof SettlingActivity);
        assertEquals("¥12.00", text("tv_amount"));
        // Paying an existing order hides the invoice choice, since the invoice belongs to the
        // order already made.
        assertEquals(View.GONE, host.view("rg_invoice").getVisibility());
        payWithWeChat();
        // The order shown first in the list is index 1 on the server.
        assertEquals("payment_success", server.store().orders("u1").get(1).get("payStatus"));
        host.back();
        assertTrue(host.top() instanceof OrderDetailActivity);
        assertEquals(View.GONE, host.view("btn_pay").getVisibility());
        assertEquals(View.VISIBLE, host.view("btn_make_invoice").getVisibility());
        host.back();
        // The list row shows the new paid status after returning from the detail screen.
        assertEquals("已支付", ((TextView) host.row("recycler_view", 0).findViewById(R.id.tv_status)).getText().toString());
    }
}
