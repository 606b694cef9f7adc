/*
 * Reads books through the whole app: contents lists, the page views whose ids end in _1, the
 * settings panel and text selection. Most checks read the chapter heading from tv_page_top_1 and a
 * counter of the form page/total from tv_page_cnt_1. openBoughtFromShelf records a paid online
 * order for b2 and opens it, so most tests start on page 1 of its first chapter. CHAPTERS lists
 * b2's chapter titles in order. Some tests also check state kept outside the activity (the
 * Settings singleton, DBHelper's chapter cache and the clipboard) and read it back after the
 * screen or the settings object is replaced.
 */
package com.jr.bookstore;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jr.bookstore.main.MainActivity;
import com.jr.bookstore.read.Settings;
import com.jr.bookstore.util.DBHelper;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 16, 18, 19 and 20: the contents, the reader's pages, its settings and copying text. Native graphics measure
 * the text as a phone does, so chapters run to several pages. The pages read here hold no picture: decoding one
 * (BitmapFactory.decodeFile) needs the JVM option --add-opens java.base/java.io=ALL-UNNAMED under native graphics.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest extends AppTest {
    /**
     * Titles of b2's three chapters in reading order; the slider check uses the list size to turn
     * a progress fraction into a chapter index.
     */
    private static final List<String> CHAPTERS = Arrays.asList("第一章　书院的起源", "第二章　宋代的讲学", "第三章　藏书与刻书");

    @Test
    public void contentsThenReadOnlineShowsPreviewUntilBought() {
        startSignedIn("zhangsan", "zs123456");
        // Row 1 of the recommended list opens b1, which u1 has not bought, so only its preview can
        // be read.
        host.item("rv_recommended_special", 1);
        host.tap("btn_view_contents");
        // Before buying, the contents list has three rows: the title, the first volume and its
        // first chapter.
        assertEquals(Arrays.asList("小城书店", "上卷　春", "  第一章　初到书店"), Host.texts(host.window()));
        host.item("recycler_view", 1);
        host.settleLoaded();
        assertEquals("第一章　初到书店", text("tv_page_top_1"));
        // The pattern allows a total from 2 to 9, so the preview chapter must run past one page.
        assertTrue(text("tv_page_cnt_1"), text("tv_page_cnt_1").matches("1/[2-9]"));

        // Moving past the preview ends the trial and asks whether to add the book to the cart;
        // button1 is the dialog's positive button.
        host.tap("b_next_chapter");
        assertEquals("试读已结束，购买后可继续阅读，是否加入购物车？", Host.texts(host.window()).get(0));
        host.tap("button1");
        // The fifth cart entry, index 4, is the one this confirm added, and it must name b1 with
        // the online type.
        Map<String, String> added = server.store().cart("u1").get(4);
        assertEquals(Arrays.asList("b1", "online"), Arrays.asList(added.get("proId"), added.get("type")));
        // Three backs return to the book's page, where the contents button is tapped again after
        // the order is paid.
        host.back();
        host.back();
        host.back();

        // With a paid online order for b1, the contents list grows to seven rows, and row 4 is the
        // third chapter, which the preview did not reach.
        server.store().addPaidOrder("u1", "b1", "resource_book", "online");
        host.tap("btn_view_contents");
        assertEquals(Arrays.asList("小城书店", "上卷　春", "  第一章　初到书店", "  第二章　旧书里的信", "下卷　秋", "  第三章　读书会",
                "  第四章　灯下"), Host.texts(host.window()));
        host.item("recycler_view", 4);
        host.settleLoaded();
        assertEquals("第三章　读书会", text("tv_page_top_1"));
        // Here the total may be 1, since this chapter can fit on a single page.
        assertTrue(text("tv_page_cnt_1"), text("tv_page_cnt_1").matches("1/[1-9]"));
        // the page opens with the chapter's heading, centred on one line
        Bitmap page = ((BitmapDrawable) ((ImageView) host.view("iv_page_1")).getDrawable()).getBitmap();
        // Scans down from the first row that has any non-transparent pixel, plus 15 more rows,
        // widening left and right to cover every drawn column: this is the heading's horizontal
        // extent.
        int top = -1, left = page.getWidth(), right = 0;
        for (int y = 0; y < page.getHeight() && (top < 0 || y < top + 15); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                if (Color.alpha(page.getPixel(x, y)) > 0) {
                    top = top < 0 ? y : top;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // The heading's midpoint must lie within a twentieth of the width from the centre; on a
        // page 1000 pixels wide, that is 500 ± 50.
        assertEquals(page.getWidth() / 2f, (left + right) / 2f, page.getWidth() / 20f);
    }

    @Test
    public void contentsPagingSurvivesFailures() {
        // With 20 more chapter rows for kb1, the contents list has to page; 26 is the row count
        // the paging check is given.
        addCopies("chapters", "contentId", "kb1", 20);
        host.launch(MainActivity.class);
        host.item("rv_recommended_special", 1);
        host.tap("btn_view_contents");
        assertPagingSurvivesFailures(26);
    }

    @Test
    public void turnPagesByTapAndSwipeChaptersSliderAndResume() {
        openBoughtFromShelf();
        assertEquals(CHAPTERS.get(0), text("tv_page_top_1"));
        // The counter starts at 1/, so substring(2) leaves the total.
        String pages = text("tv_page_cnt_1").substring(2);
        // A tap at 90% of the width turns forward one page; a tap at 10% turns back.
        host.tapAt(0.9f, 0.5f);
        assertEquals("2/" + pages, text("tv_page_cnt_1"));
        // Leaving the reader and opening the book online again must resume on page 2.
        host.back();
        host.tap("btn_online");
        host.settleLoaded();
        assertEquals("2/" + pages, text("tv_page_cnt_1"));

        host.tapAt(0.1f, 0.5f);
        assertEquals("1/" + pages, text("tv_page_cnt_1"));
        // For each of the five styles in settings group 0, a right-to-left swipe must turn forward
        // and a left-to-right swipe must turn back.
        for (int style = 0; style < 5; style++) {
            host.tap("b_settings_0_" + style);
            host.drag(0.8f, 0.5f, 0.2f, 0.5f);
            assertEquals("style " + style, "2/" + pages, text("tv_page_cnt_1"));
            host.drag(0.2f, 0.5f, 0.8f, 0.5f);
            assertEquals("style " + style, "1/" + pages, text("tv_page_cnt_1"));
        }
        // The next chapter may need loading, so the test settles before reading its heading.
        host.tap("b_next_chapter");
        host.settleLoaded();
        assertEquals(CHAPTERS.get(1), text("tv_page_top_1"));
        host.tap("b_pre_chapter");
        assertEquals(CHAPTERS.get(0), text("tv_page_top_1"));
        // Choosing row 1 of the contents list must open the second chapter at its start.
        host.tap("b_contents");
        host.item("recycler_view", 1);
        host.settleLoaded();
        assertEquals(CHAPTERS.get(1), text("tv_page_top_1"));

        SeekBar slider = host.view("sb_progress");
        // Pressing and lifting at 20% of the slider's width jumps within the whole book, not
        // within the current chapter.
        host.touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() * 0.2f, 0);
        host.touch(slider, MotionEvent.ACTION_UP, slider.getWidth() * 0.2f, 0);
        host.settleLoaded();
        // Progress is read as a fraction of 10000 shared equally by the three chapters. At 0.2,
        // 0.2 × 3 = 0.6 gives chapter 0, and the page is (int)(count × 0.6) + 1; with 5 pages that
        // is 4/5.
        float position = slider.getProgress() / 10000f;
        int chapter = (int) (position * CHAPTERS.size());
        assertEquals(CHAPTERS.get(chapter), text("tv_page_top_1"));
        int count = Integer.parseInt(text("tv_page_cnt_1").split("/")[1]);
        assertEquals((int) (count * (position * CHAPTERS.size() - chapter)) + 1 + "/" + count, text("tv_page_cnt_1"));
    }

    @Test
    public void readingSettingsApplyAtOnceAndPersistToTheNextStart() throws ReflectiveOperationException {
        openBoughtFromShelf();
        String pages = text("tv_page_cnt_1");
        // A tap at the centre, away from both turning edges, brings up the controls used below.
        host.tapAt(0.5f, 0.5f);
        // The loop runs three times, for 18, 20 and 22, pressing the enlarge-text button once each
        // time.
        for (int size = 18; size <= 22; size += 2) {
            host.tap("b_text_size_add");
        }
        String biggerPages = text("tv_page_cnt_1");
        // Larger text needs more pages; the counters compare as text, which orders the totals
        // correctly while they have the same number of digits.
        assertTrue(pages + " -> " + biggerPages, biggerPages.compareTo(pages) > 0);
        host.tap("ib_read_bg_color_2");
        int green = host.app().getColor(R.color.read_bg_2);
        assertEquals(green, ((ColorDrawable) host.view("lo_page_1").getBackground()).getColor());
        host.tap("b_night_mode");
        assertEquals(View.VISIBLE, host.view("v_night_mode_mask").getVisibility());
        // Clicking the system-brightness box hands brightness to the slider, and progress over 255
        // becomes the window's screenBrightness, from 0.0 to 1.0.
        host.view("cb_brightness_system").performClick();
        SeekBar brightness = host.view("sb_brightness");
        host.touch(brightness, MotionEvent.ACTION_DOWN, brightness.getWidth() / 2f, 0);
        host.touch(brightness, MotionEvent.ACTION_UP, brightness.getWidth() / 2f, 0);
        float level = brightness.getProgress() / 255f;
        assertEquals(level, host.top().getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("the first keep-screen-on choice (-1) keeps it on", "始终", text("b_settings_1_0"));
        // Choices from two groups (style 3 of group 0 and choice 2 of group 1) are picked so both
        // can be checked after the next start.
        host.tap("b_settings_0_3");
        host.tap("b_settings_1_2");
        host.back();
        host.back();

        // The next start of the reader comes in a new process: the settings object starts afresh.
        Constructor<Settings> fresh = Settings.class.getDeclaredConstructor();
        // The static ourInstance field is swapped for a new Settings made through its no-argument
        // constructor, so the reader must read the saved values back instead of keeping them in
        // memory.
        fresh.setAccessible(true);
        Field instance = Settings.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, fresh.newInstance());
        host.tap("btn_online");
        host.settleLoaded();
        // The larger page total, the night mask, the brightness and both selected choices must all
        // come back.
        assertEquals(biggerPages, text("tv_page_cnt_1"));
        assertEquals(View.VISIBLE, host.view("v_night_mode_mask").getVisibility());
        assertEquals(level, host.top().getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(host.view("b_settings_0_3").isSelected() && host.view("b_settings_1_2").isSelected());
        // Turning night mode off shows the green background again, so the background choice was
        // kept too.
        host.tap("b_night_mode");
        assertEquals(green, ((ColorDrawable) host.view("lo_page_1").getBackground()).getColor());
    }

    @Test
    public void longPressSelectsWordsAndCopyPutsThemOnTheClipboard() {
        openBoughtFromShelf();
        // The centre of the window in pixels, the point that the press at 0.5, 0.5 hits.
        float x = width() / 2f, y = height() / 2f;
        host.press(0.5f, 0.5f);
        // the end handle sits under the right edge of the pressed word: drag it a few words on
        host.touch(null, MotionEvent.ACTION_DOWN, x + 25, y + 30);
        // The drag moves the handle 60 pixels right and 30 pixels up, back onto the pressed line
        // of text.
        host.touch(null, MotionEvent.ACTION_MOVE, x + 85, y);
        host.touch(null, MotionEvent.ACTION_UP, x + 85, y);
        host.settle();
        // The popup is held before the copy so the test can check afterwards that it has closed.
        PopupWindow popup = host.popup();
        host.tap("b_operation_0");
        ClipboardManager clipboard = (ClipboardManager) host.app().getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        DBHelper db = new DBHelper(host.app());
        // The copied words must run past one character and appear in the cached text of kb2's
        // chapter ch201.
        assertTrue(copied, copied.length() > 1 && db.getChapterCache("kb2", "ch201").contains(copied));
        db.closeDb();
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        assertFalse(popup.isShowing());
    }

    @Test
    public void readerRecreatedBySystemOpensAtTheSamePage() {
        openBoughtFromShelf();
        // Turning to page 2 first makes the check meaningful, since a fresh open would show page 1
        // anyway.
        host.tapAt(0.9f, 0.5f);
        String page = text("tv_page_cnt_1");
        // a configuration change: the system saves the reader's state and makes it anew
        host.recreate();
        host.settleLoaded();
        assertEquals(CHAPTERS.get(0), text("tv_page_top_1"));
        assertEquals(page, text("tv_page_cnt_1"));
    }

    @Test
    public void dragThatFetchesTheNextChapterEndsWhenTheFingerLifts() {
        openBoughtFromShelf();
        // Turns pages until the last page of the second chapter, settling after each tap because a
        // turn may load a chapter.
        while (!text("tv_page_top_1").equals(CHAPTERS.get(1)) || !lastPage()) {
            host.tapAt(0.9f, 0.5f);
            host.settleLoaded();
        }
        // the third chapter is not loaded yet: the drag fetches it and the finger lifts while it loads
        host.drag(0.8f, 0.5f, 0.2f, 0.5f);
        // A second passes so the fetch can finish after the finger is up; the drag must still land
        // in the third chapter.
        host.pass(1000);
        assertEquals(CHAPTERS.get(2), text("tv_page_top_1"));
        String page = text("tv_page_cnt_1");
        // A centre tap must not turn the page, so the counter is unchanged a second later.
        host.tapAt(0.5f, 0.5f);
        host.pass(1000);
        assertEquals(page, text("tv_page_cnt_1"));
    }

    @Test
    public void copyTakesTheSelectionMadeInAnotherChapter() {
        openBoughtFromShelf();
        host.press(0.5f, 0.5f);
        // A first selection is copied in the opening chapter, so that a later copy could take the
        // wrong list.
        host.tap("b_operation_0");
        // the next chapter has a selection list of its own: the copy must take that one
        host.tap("b_next_chapter");
        host.settleLoaded();
        host.press(0.5f, 0.5f);
        host.tap("b_operation_0");
        ClipboardManager clipboard = (ClipboardManager) host.app().getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        DBHelper db = new DBHelper(host.app());
        // The second copy must come from ch202, the second chapter, and not from the first.
        assertTrue(copied, !copied.isEmpty() && db.getChapterCache("kb2", "ch202").contains(copied));
        db.closeDb();
    }

    private boolean lastPage() {
        // True when the page equals the total, for example 5/5.
        String[] count = text("tv_page_cnt_1").split("/");
        return count[0].equals(count[1]);
    }

    /** Buys b2 (3 chapters) for user u1, signs in and opens it from the bookshelf: its detail, read online. */
    private void openBoughtFromShelf() {
        server.store().addPaidOrder("u1", "b2", "resource_book", "online");
        startSignedIn("zhangsan", "zs123456");
        host.tapText("书架");
        host.item("rv_books", 0);
        host.tap("btn_online");
        host.settleLoaded();
    }

    private int width() {
        // The top activity's decor view size in pixels, used to turn screen fractions into touch
        // points.
        return host.top().getWindow().getDecorView().getWidth();
    }

    private int height() {
        return host.top().getWindow().getDecorView().getHeight();
    }
}
