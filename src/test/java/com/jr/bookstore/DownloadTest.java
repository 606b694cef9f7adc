/*
 * Tests the book download of DownloadBookService and the file download of read.DownloadManager
 * against files served by the test server. The service's progress is read back from the
 * ACTION_DOWNLOAD_BOOK broadcasts that Robolectric records, in the order they were sent.
 * DownloadManager works on its own threads, so the tests wait on CountDownLatches, with timeouts,
 * that the watcher counts down from its callbacks.
 */
package com.jr.bookstore;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jr.bookstore.book.BookDetailActivity;
import com.jr.bookstore.pub.DownloadBookService;
import com.jr.bookstore.pub.Tools;
import com.jr.bookstore.read.DownloadManager;
import com.jr.bookstore.util.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17 (download a bought book and read it offline) and job 38's read.DownloadManager. */
public class DownloadTest extends AppTest {
    @Test
    public void downloadBoughtBookWithProgressThenReadItOffline() {
        server.store().addPaidOrder("u1", "b1", "resource_book", "download");
        startSignedIn("zhangsan", "zs123456");
        host.tapText("书架");
        assertEquals("未下载", rowState());
        host.item("rv_books", 0);
        host.tap("btn_download");
        // Waits until the last progress broadcast reads 1f, the end of the download.
        host.await(() -> !progress().isEmpty() && progress().get(progress().size() - 1) == 1f, 20000);
        host.settle();
        List<Float> progress = progress();
        // Progress came in several steps: more than two broadcasts, the first above 0 and the
        // second above the first.
        assertTrue(progress.toString(), progress.size() > 2 && progress.get(0) > 0 && progress.get(1) > progress.get(0));
        assertEquals(BookDetailActivity.RESULT_DOWNLOADED, shadowOf(host.top()).getResultCode());
        assertEquals(View.GONE, host.view("progress_bar").getVisibility());
        DBHelper db = new DBHelper(host.app());
        // The book is kept under the key kb1: six chapters are stored in the local database.
        assertEquals(6, db.getChapterContents("kb1").size());
        assertTrue(db.getChapterCache("kb1", "ch106").contains("灯下"));
        db.closeDb();
        // The book's figures are saved as files under the cache path, in a folder named after the
        // key.
        assertTrue(new File(Tools.getCachePath(host.app()), "bookkb1/fig-1.png").isFile());

        // again, every chapter cached: progress rises to the end, the service stops and takes the book again
        DownloadBookService service = Robolectric.buildService(DownloadBookService.class).create().get();
        // Only broadcasts sent after this point belong to the second download.
        int sent = progress().size();
        service.downloadBook("kb1", "b1");
        host.settle();
        List<Float> again = progress().subList(sent, progress().size()), rising = new ArrayList<>(again);
        Collections.sort(rising);
        // Sorting leaves the list unchanged only if the progress never fell.
        assertEquals(rising, again);
        assertEquals(1f, again.get(again.size() - 1), 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // With the service stopped, a new call starts the download again and shows the start
        // toast.
        service.downloadBook("kb1", "b1");
        assertEquals("下载开始", ShadowToast.getTextOfLatestToast());

        host.back();
        assertEquals("已下载", rowState());
        host.item("rv_books", 0);
        host.tap("btn_download");
        host.settleLoaded();
        // Opening the downloaded book shows its first chapter without the server.
        assertEquals("第一章　初到书店", ((TextView) host.view("tv_page_top_1")).getText().toString());
    }

    @Test
    public void downloadManagerFetchesAFileInPartsAndResumesAfterAPause() throws Exception {
        // 1.5 MiB of random bytes from a fixed seed, so every run compares against the same data
        // and the file is big enough to pause midway.
        byte[] data = new byte[1536 * 1024];
        new Random(7).nextBytes(data);
        server.store().putFile("files/test/big.bin", data);
        String url = server.baseUrl() + "files/test/big.bin";
        File target = new File(host.app().getCacheDir(), "big.bin");
        long timers = timerThreads();
        CountDownLatch finished = new CountDownLatch(1);
        DownloadManager.download(host.app(), url, target.getPath(), watcher(null, finished));
        // Spins until the manager reports the URL as running, so the pause hits a download in
        // progress.
        while (!DownloadManager.isDownloading(url)) {
            Thread.sleep(1);
        }
        DownloadManager.pause(url);
        // Nothing finishes during 1.5 s of pause, and the target file does not exist yet: the data
        // is only renamed to the target at the end.
        assertFalse(finished.await(1500, TimeUnit.MILLISECONDS));
        assertFalse(target.exists());

        DownloadManager.resume(url);
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // the progress timer of the first start ends with the pause, not only the last one
        host.await(() -> timerThreads() <= timers, 3000);
    }

    @Test
    public void downloadManagerResumesSavedPartsUpToTheirLastByte() throws Exception {
        // an earlier run left the temp file and the saved lengths: part 0 lacks its last byte, part 1
        // (the shorter last part) is complete
        byte[] data = new byte[200000];
        new Random(3).nextBytes(data);
        server.store().putFile("files/test/half.bin", data);
        String url = server.baseUrl() + "files/test/half.bin";
        File target = new File(host.app().getCacheDir(), "half.bin");
        byte[] left = data.clone();
        // The 200000 bytes split into a part 0 of 100001 bytes (0 to 100000) and a part 1 of
        // 99999. Zeroing byte 100000 makes part 0's saved length of 100000 true, so only that last
        // byte must be fetched again.
        left[100000] = 0;
        // The manager writes into the target path plus .downloadTmp before renaming.
        Files.write(new File(target.getPath() + ".downloadTmp").toPath(), left);
        host.app().getSharedPreferences("download_length_record", 0).edit()
                .putString("lengths-" + url.replace("/", ""), "100000,99999").commit();
        CountDownLatch finished = new CountDownLatch(1);
        DownloadManager.download(host.app(), url, target.getPath(), watcher(null, finished));
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void downloadManagerTellsErrorsAndRenamesNoPartialFile() throws Exception {
        int port;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + port + "/files/a.bin";
        CountDownLatch failed = new CountDownLatch(1);
        DownloadManager.download(host.app(), unreachable, new File(host.app().getCacheDir(), "a.bin").getPath(), watcher(failed, null));
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        // After the failure the manager no longer holds the URL.
        assertFalse(DownloadManager.contains(unreachable));

        String missing = server.baseUrl() + "files/test/missing.bin";
        File target = new File(host.app().getCacheDir(), "missing.bin");
        CountDownLatch partFailed = new CountDownLatch(1);
        DownloadManager.download(host.app(), missing, target.getPath(), watcher(partFailed, null));
        assertTrue(partFailed.await(10, TimeUnit.SECONDS));
        // Gives a late rename time to happen; the failed part must leave no target file.
        Thread.sleep(500);
        assertFalse(target.exists());
    }

    /**
     * A null latch means that callback is not being waited for and is ignored.
     */
    private static DownloadManager.DownloadRateWatcher watcher(CountDownLatch failed, CountDownLatch finished) {
        return new DownloadManager.DownloadRateWatcher() {
            @Override
            public void onError() {
                if (failed != null) failed.countDown();
            }

            @Override
            public void onFinish(String finishFile) {
                if (finished != null) finished.countDown();
            }
        };
    }

    private String rowState() {
        return ((TextView) host.view("tv_download_state")).getText().toString();
    }

    private List<Float> progress() {
        List<Float> out = new ArrayList<>();
        for (Intent intent : shadowOf(host.app()).getBroadcastIntents()) {
            if (DownloadBookService.ACTION_DOWNLOAD_BOOK.equals(intent.getAction())) {
                out.add(intent.getFloatExtra(DownloadBookService.DATA_DOWNLOAD_PROGRESS, 0));
            }
        }
        return out;
    }
}
