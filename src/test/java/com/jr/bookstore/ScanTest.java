/*
 * Scans codes by tapping the scan button, typing the code into the field named edit and confirming
 * with button1. Codes under CODES are either bind codes (type=bind&key=...) or page codes. Page
 * codes count only when they point at the app's own server, and they then open in WebActivity with
 * the user id, and a location when one is known, appended. The location is set on Robolectric's
 * LocationManager shadow before signing in. Results are read from dialog texts and from the
 * server's list of u1's bindings.
 */
package com.jr.bookstore;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.jr.bookstore.main.MainActivity;
import com.jr.bookstore.pub.WebActivity;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 33: scanning a paper book's bind code or page code from the home page. */
public class ScanTest extends AppTest {
    /**
     * A host that is not the app's server: bind codes on it are accepted, but page codes are not.
     */
    private static final String CODES = "https://bookstore.example/code?";

    private void scan(String content) {
        host.tap("btn_scan");
        host.type("edit", content);
        host.tap("button1");
    }

    /** A page code as the app's own server gives it. */
    private String pageCode(String id) {
        // For example, PC301 gives the base URL followed by files/pages/PC301.html?id=PC301.
        return server.baseUrl() + "files/pages/" + id + ".html?id=" + id;
    }

    private String dialogText() {
        // Joins every text in the showing dialog, one per line, so split("\n")[0] is the first
        // text shown.
        return String.join("\n", Host.texts(Host.dialog().getWindow().getDecorView()));
    }

    @Test
    public void bindCodeBindsThePaperBookWithTheFixThenItsPageCodeOpensWithLocation() {
        LocationManager locationManager = (LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.16);
        fix.setTime(System.currentTimeMillis());
        // The GPS provider must be enabled and must hold a last known location; setTime gives that
        // location a current timestamp.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        startSignedIn("zhangsan", "zs123456");

        scan(CODES + "type=bind&key=K3001");
        // Before binding, the dialog shows the book found for the key, with its title and ISBN,
        // and waits for a confirm.
        assertTrue(dialogText().contains("城市设计十讲（纸质版）"));
        assertTrue(dialogText().contains("978-7-5000-0370-0"));
        host.tapText("确定");
        assertTrue(dialogText().contains("绑定成功：《城市设计十讲（纸质版）》"));
        host.tapText("确定");
        List<Map<String, String>> bindings = server.store().bookBindings("u1");
        // u1 already has two bindings, so this one is the third, at index 2, and it stores the
        // coordinates as text.
        assertEquals(3, bindings.size());
        assertEquals("K3001", bindings.get(2).get("key"));
        assertEquals("30.25", bindings.get(2).get("latitude"));
        assertEquals("120.16", bindings.get(2).get("longitude"));

        // a page code on another host would get the user id and location: it is refused
        scan(CODES + "id=PC301");
        assertEquals("无效的页码二维码", dialogText().split("\n")[0]);
        host.tapText("确定");
        scan(pageCode("PC301"));
        assertTrue(host.top() instanceof WebActivity);
        // The own-server page code opens with userId, latitude and longitude appended, in that
        // order, after its own query.
        assertEquals(pageCode("PC301") + "&userId=u1&latitude=30.25&longitude=120.16",
                host.top().getIntent().getStringExtra("url"));
    }

    @Test
    public void invalidUsedAndUnboundCodesShowTheAppsDialogsAndNoFixBindsWithoutLocation() {
        startSignedIn("zhangsan", "zs123456");
        // Plain text that is not a code gets the invalid-code dialog.
        scan("hello");
        assertEquals("无效的页码二维码", dialogText().split("\n")[0]);
        host.tapText("确定");
        // K1001 is already used, and PC301 is a page of a book u1 has not bound.
        scan(CODES + "type=bind&key=K1001");
        assertTrue(dialogText().contains("该绑定码已被使用"));
        host.tapText("确定");
        scan(pageCode("PC301"));
        assertTrue(dialogText().contains("您还未绑定该图书"));
        host.tapText("确定");

        // With no location set, a new bind still succeeds after both confirms and stores no
        // latitude.
        scan(CODES + "type=bind&key=K3002");
        host.tapText("确定");
        host.tapText("确定");
        Map<String, String> binding = server.store().bookBindings("u1").get(2);
        assertEquals("K3002", binding.get("key"));
        assertNull(binding.get("latitude"));
    }

    @Test
    public void cancelledCameraRequestShowsThePermissionPrompt() {
        // The camera permission is denied in the shadow application, so the request cannot simply
        // be granted.
        shadowOf(host.app()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = host.launch(MainActivity.class);
        host.tap("btn_scan");
        // the system answers a cancelled request with empty arrays; 77 is the home page's request code
        main.getFragmentManager().findFragmentById(R.id.lo_fragment_container).onRequestPermissionsResult(77,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA}, new int[0]);
        host.settle();
        assertEquals(host.app().getString(R.string.prompt_permission_denied), dialogText().split("\n")[0]);
    }
}
