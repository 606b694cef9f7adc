package com.jr.bookstore;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jr.bookstore.custom.CustomTabLayout;
import com.jr.bookstore.main.HomePageFragment;
import com.jr.bookstore.main.MainActivity;
import com.jr.bookstore.main.PersonalFragment;
import com.jr.bookstore.pub.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 1: the app starts, signs the saved account in, checks for an update without a word when it is the newest,
 * and shows the server's home page under three tabs; back twice quits.
 */
public class StartTest extends AppTest {
    @Test
    public void autoLoginAndHomePageFromServer() {
        MainActivity main = startSignedIn("zhangsan", "zs123456");

        CustomTabLayout tabs = host.view("tl_main");
        assertEquals(3, tabs.getChildCount());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.lo_fragment_container) instanceof HomePageFragment);
        assertTrue(User.getInstance().isSignedIn());
        assertEquals("u1", User.getInstance().getUserId());
        RecyclerView hot = host.view("rv_recommended_hot");
        assertTrue(hot.getAdapter().getItemCount() > 1);
        assertNull(Host.dialog());

        host.tapText("我的");
        assertTrue(main.getFragmentManager().findFragmentById(R.id.lo_fragment_container) instanceof PersonalFragment);
        host.back();
        assertEquals(host.app().getString(R.string.quit_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(host.isEmpty());
        host.back();
        assertTrue(host.isEmpty());
    }
}
