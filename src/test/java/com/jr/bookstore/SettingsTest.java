/*
 * Checks the settings screen, reached from the personal tab, for clearing the image cache and for
 * the version check. The cache test waits up to 20 seconds for Glide to write a file ending in .0,
 * then expects the cache label to go empty within 10 seconds of confirming. The version test
 * changes the installed versionName through Robolectric's package manager shadow and the server's
 * release version. It then follows an update through DownloadManager to the install intent.
 */
package com.jr.bookstore;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 36: settings, clearing the cache and checking for a newer version (download and install). */
public class SettingsTest extends AppTest {
    /**
     * Every text of the showing dialog, one per line.
     */
    private String dialogText() {
        return String.join("\n", Host.texts(Host.dialog().getWindow().getDecorView()));
    }

    @Test
    public void clearCacheEmptiesGlidesDiskCache() {
        startSignedIn("zhangsan", "zs123456");
        File glideCache = new File(host.app().getCacheDir(), "image_manager_disk_cache");
        // the home page's pictures land in Glide's disk cache, on Glide's threads
        host.await(() -> glideCache.list() != null && Arrays.stream(glideCache.list()).anyMatch(f -> f.endsWith(".0")), 20000);
        host.tapText("我的");
        host.tap("btn_settings");
        // The label's text is not empty while the cache holds files, and it is empty once the
        // cache is cleared.
        assertNotEquals("", ((TextView) host.view("btn_clear_cache")).getText().toString());
        host.tap("btn_clear_cache");
        host.tapText("确定");
        host.await(() -> ((TextView) host.view("btn_clear_cache")).getText().length() == 0, 10000);
    }

    @Test
    public void versionCheckSaysNewestThenDownloadsAndInstallsANewerRelease() {
        startSignedIn("zhangsan", "zs123456");
        host.tapText("我的");
        host.tap("btn_settings");
        // The label joins versionName 1.0 and versionCode 1.
        assertEquals("版本 1.0 (1)", ((TextView) host.view("btn_version")).getText().toString());
        host.tap("btn_version");
        assertTrue(dialogText().contains("当前已是最新版本"));
        host.tapText("确定");
        // versions compare part by part as numbers: 1.10 is newer than 1.9
        PackageInfo local = shadowOf(host.app().getPackageManager()).getInternalMutablePackageInfo(host.app().getPackageName());
        // As plain strings, "1.9" sorts after "1.10", so this case fails any comparison made on
        // the text as a whole.
        local.versionName = "1.10";
        server.store().setReleaseVersion("1.9");
        host.tap("btn_version");
        assertTrue(dialogText().contains("当前已是最新版本"));
        host.tapText("确定");
        // Restored so that the next check compares 1.0 against 1.1.
        local.versionName = "1.0";

        server.store().setReleaseVersion("1.1");
        host.tap("btn_version");
        assertTrue(dialogText().contains("发现新版本"));
        assertTrue(dialogText().contains("最新版本：1.1"));
        host.tapText("确定");
        // The first key in MyApplication.downloadNames is the id of the download just queued.
        long id = MyApplication.downloadNames.keyAt(0);
        DownloadManager downloads = (DownloadManager) host.app().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        assertEquals(server.baseUrl() + "files/app/bookstore.apk", request.getUri().toString());

        // the system's part: the download completes
        host.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        host.settle();
        // The last recorded intent must be a view of an APK, and the toast names the file as 书店
        // plus the version.
        Intent install = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("文件下载完成：书店1.1.apk", ShadowToast.getTextOfLatestToast());
    }
}
