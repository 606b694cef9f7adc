package com.jr.bookstore;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jr.bookstore.img_video.BuyImageActivity;
import com.jr.bookstore.img_video.BuyVideoActivity;
import com.jr.bookstore.img_video.ImageDetailActivity;
import com.jr.bookstore.img_video.ViewImageActivity;
import com.jr.bookstore.img_video.ViewVideoActivity;
import com.jr.bookstore.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 21 to 23: images, videos and the information centre. */
public class MediaTest extends AppTest {
    @Test
    public void imagesSearchViewDetailBuyAndDownload() {
        startSignedIn("zhangsan", "zs123456");
        openFound("btn_image_list", "古建筑", 2);
        assertEquals("书院讲堂", text("tv_name"));
        host.tap("btn_more");
        assertSame(ImageDetailActivity.class, host.top().getClass());
        assertEquals("书院讲堂", text("tv_title"));
        host.back();
        assertEquals(server.baseUrl() + "files/images/i2.png", buyThenDownload(BuyImageActivity.class, "i2", "resource_picture"));

        // download before the image's detail has come (here: it fails)
        server.down = true;
        host.launch(new Intent(host.app(), ViewImageActivity.class).putExtra(ViewImageActivity.EXTRA_STRING_ID, "i1"));
        host.tap("btn_download");
        assertSame(ViewImageActivity.class, host.top().getClass());
        server.down = false;
    }

    @Test
    public void imageAndVideoListsLoadMoreFailureAndPullDuringLoadMore() {
        addCopies("images", "id", "i1", 20);
        addCopies("videos", "id", "v1", 20);
        host.launch(MainActivity.class);
        host.tap("btn_image_list");
        assertPagingSurvivesFailures(25);
        host.back();
        host.tap("btn_video_list");
        assertPagingSurvivesFailures(25);
    }

    @Test
    public void videosSearchPlayPauseSeekFullScreenBuyAndDownload() throws InterruptedException {
        String video = server.baseUrl() + "files/videos/demo.mp4";
        startSignedIn("zhangsan", "zs123456");
        openFound("btn_video_list", "人工智能", 1);
        assertEquals("人工智能五分钟", text("tv_name"));

        // video_view's controls have no ids: the centre play button, and play/pause and full screen on the bottom bar
        ViewGroup player = (ViewGroup) host.<ViewGroup>view("video_view").getChildAt(0), bar = host.view("bottom_lo");
        player.getChildAt(2).performClick();
        host.settle();
        // the length that the stand-in server's video gives in its header
        assertEquals("00:02", text("end_time_tv"));
        assertTimeShownAfter(1000, "00:01");
        bar.getChildAt(0).performClick();
        assertTimeShownAfter(1000, "00:01");
        bar.getChildAt(0).performClick();
        SeekBar seekBar = host.view("seek_bar");
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(0);
        drag.onStopTrackingTouch(seekBar);
        host.settle();
        assertTimeShownAfter(500, "00:00");
        bar.getChildAt(4).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.top().getRequestedOrientation());
        host.back();
        assertSame(ViewVideoActivity.class, host.top().getClass());
        // the player rebuffers (state 5) as the buy screen covers it: it pauses, and plays on when shown again
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(ReflectionHelpers.getField(host.view("video_view"), "mediaPlayer"), "mPlayer");
        shadowOf(mediaPlayer).invokeInfoListener(701, 0);
        assertTrue(mediaPlayer.isPlaying());
        host.tap("btn_download");
        assertFalse(mediaPlayer.isPlaying());
        host.back();
        assertTrue(mediaPlayer.isPlaying());

        assertEquals(video, buyThenDownload(BuyVideoActivity.class, "v2", "resource_video"));
    }

    @Test
    public void informationTypesListsAndDetailWithImages() {
        host.launch(MainActivity.class);
        host.tap("btn_information");
        assertEquals(3, host.count("rv_information_type_0"));
        assertEquals(3, host.count("rv_information_type_1"));
        host.tap("btn_information_type_1");
        assertEquals(4, host.count("recycler_view"));
        host.item("recycler_view", 0);
        assertEquals("《小城书店》正式出版", text("tv_title"));
        TextView content = host.view("tv_content");
        host.await(() -> {
            Spanned text = (Spanned) content.getText();
            ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
            return images.length == 1 && images[0].getDrawable() instanceof BitmapDrawable;
        }, 3000);
    }

    @Test
    public void informationListLoadMoreFailureAndPullDuringLoadMore() {
        addCopies("information", "programa", "publish", 20);
        host.launch(MainActivity.class);
        host.tap("btn_information");
        host.tap("btn_information_type_1");
        assertPagingSurvivesFailures(24);
    }

    /** Lets the time pass; the player's timer (first tick a second after it starts, then every 100 ms) shows the time. */
    private void assertTimeShownAfter(long ms, String shown) throws InterruptedException {
        host.pass(ms);
        host.await(() -> shown.equals(text("cur_time_tv")), 3000);
        Thread.sleep(300);
        host.settle();
        assertEquals(shown, text("cur_time_tv"));
    }

    /** Opens a list from the home page and searches it; opens the first of the items found. */
    private void openFound(String listButton, String keyword, int found) {
        host.tap(listButton);
        host.tap("tv_search");
        host.type("et_search", keyword);
        host.submit("et_search");
        assertEquals(found, host.count("recycler_view"));
        host.item("recycler_view", 0);
    }

    /**
     * Not bought, download opens the buy screen, whose button puts the item into the server's cart; bought (by
     * the test), download gives Android's DownloadManager the file's address, which is returned.
     */
    private String buyThenDownload(Class<?> buyScreen, String proId, String resourceType) {
        host.tap("btn_download");
        assertSame(buyScreen, host.top().getClass());
        host.tap("btn_add_to_cart");
        assertTrue(ShadowToast.showedToast("已加入购物车"));
        assertTrue(server.store().cart("u1").stream().anyMatch(c -> proId.equals(c.get("proId"))));
        host.back();
        server.store().addPaidOrder("u1", proId, resourceType, "");
        host.tap("btn_download");
        assertTrue(ShadowToast.showedToast("下载开始"));
        return lastDownload();
    }

    /** The address of the last file the app gave Android's DownloadManager. */
    private String lastDownload() {
        DownloadManager manager = (DownloadManager) host.app().getSystemService(Context.DOWNLOAD_SERVICE);
        long id = MyApplication.downloadNames.keyAt(MyApplication.downloadNames.size() - 1);
        return shadowOf(shadowOf(manager).getRequest(id)).getUri().toString();
    }
}
