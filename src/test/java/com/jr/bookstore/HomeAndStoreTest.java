/*
 * Runs the home page, the book store, categories and search against the server's data and walks
 * each screen through Host. Paged lists load 20 items and add a load-more footer, so counts of 20
 * + 1 mean a first page, and the full total once the last page has come. Some tests change the
 * server's rows before launch, with rows and addCopies, to get shorter or longer lists than the
 * seed.
 */
package com.jr.bookstore;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jr.bookstore.book.BookListActivity;
import com.jr.bookstore.img_video.ImageListActivity;
import com.jr.bookstore.img_video.VideoListActivity;
import com.jr.bookstore.information.InformationActivity;
import com.jr.bookstore.main.MainActivity;
import com.jr.bookstore.pub.SearchActivity;
import com.jr.bookstore.pub.WebActivity;
import com.jr.bookstore.special_topic.SpecialTopicListActivity;
import com.jr.bookstore.specialist.SpecialistActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 to 13: the home page, the book store and its paged lists, categories, and search with its history. */
public class HomeAndStoreTest extends AppTest {
    @Test
    public void homePageShowsServerSectionsBannerAndMoreButtons() {
        host.launch(MainActivity.class);
        // Names from the server's sections must all be on the home screen.
        assertTrue(screen().containsAll(Arrays.asList("山间来信", "传统文化", "周文", "老街晨光", "走进古代书院")));
        assertEquals(8, host.count("rv_recommended_hot"));

        // The banner's ViewPager is the first child of ad_page_view.
        ViewPager banners = (ViewPager) ((ViewGroup) host.view("ad_page_view")).getChildAt(0);
        banners.getChildAt(0).performClick();
        host.settle();
        WebView web = host.view("web_view");
        // A banner opens WebActivity on one of the server's files/pages/a<digit>.html pages.
        assertTrue(shadowOf(web).getLastLoadedUrl().matches(server.baseUrl() + "files/pages/a\\d\\.html"));
        host.back();

        Object[][] more = {{"btn_recommended_special", BookListActivity.class}, {"btn_recommended_hot", BookListActivity.class},
                {"btn_special_topic_library", SpecialTopicListActivity.class}, {"btn_specialist_and_writer", SpecialistActivity.class},
                {"btn_image_list", ImageListActivity.class}, {"btn_video_list", VideoListActivity.class},
                {"btn_information", InformationActivity.class}};
        // Each button must open its own activity; back returns home before the next tap.
        for (Object[] button : more) {
            host.tap((String) button[0]);
            assertSame(button[1], host.top().getClass());
            host.back();
        }
    }

    @Test
    public void bookStoreSectionsAndBookListPaging() {
        host.launch(MainActivity.class);
        host.tap("btn_bookstore");
        assertEquals(8, host.count("rv_today_s_special_2"));
        assertEquals(6, host.count("rv_new_books"));
        assertEquals(6, host.count("rv_read_new"));
        host.tap("btn_new2");
        assertEquals("新刊好书", text("tv_title"));
        // The new-books list is shorter than a page, so it shows its 10 books without a footer.
        assertEquals(10, host.count("recycler_view"));
        host.back();
        host.back();

        host.tap("btn_recommended_hot"); // 23 books on the shelf, 20 a page: a page and the load-more footer
        assertEquals(20 + 1, host.count("recycler_view"));
        RecyclerView list = host.view("recycler_view");
        // Scrolling to the footer and laying out starts the load of page 2: 20 + 3 = 23, with no
        // footer since the total is reached.
        list.scrollToPosition(20);
        Host.layout(list);
        host.settle();
        assertEquals(23, host.count("recycler_view"));
        // This pull reloads page 1, which gives the 21 entries assertPagingSurvivesFailures starts
        // from.
        host.pull("swipe_refresh_layout");
        assertPagingSurvivesFailures(23);
    }

    /** Two banners, an interrupted permission request for the scanner, and the banner timer ending with the screen. */
    @Test
    public void bookStoreTwoBannersScanPermissionAndTimer() {
        // Removing the third banner leaves two.
        rows("banners").remove(2);
        host.launch(MainActivity.class);
        long timers = timerThreads();
        host.tap("btn_bookstore");
        ViewPager banners = (ViewPager) ((ViewGroup) host.view("ad_page_view")).getChildAt(0);
        // setCurrentItem(1) with the default offscreen limit of 1 keeps pages 0 to 2. Three
        // children show a third page exists though only two banners remain.
        banners.setCurrentItem(1);
        Host.layout(banners);
        assertEquals("pages 0, 1 and 2 each have a view", 3, banners.getChildCount());

        // Empty permission and result arrays, as when a request is interrupted, count as refused:
        // the screen shows the denial message.
        host.top().onRequestPermissionsResult(77, new String[0], new int[0]);
        assertEquals("权限被拒绝，该功能无法使用", screen().get(0));
        host.back();
        host.back();
        // Leaving the screen must end the banner timer, bringing the Timer thread count back to
        // its count from before the store tab was opened.
        host.await(() -> timerThreads() == timers, 3000);
    }

    @Test
    public void categoryRowStaysTheOnlySelectedOneWhenScrolled() {
        // Twenty copies of the first top-level category make the left list long enough that row
        // 1's view is recycled while scrolling.
        addCopies("categories", "parent_id", "0", 20);
        host.launch(MainActivity.class);
        host.tap("btn_bookstore");
        host.tap("btn_all_classification");
        host.item("rv_left", 1);
        assertEquals(Arrays.asList(1), selectedRows());
        host.row("rv_left", 22);
        // With row 22 in view, row 1 is off screen and the view that held it must not show as
        // selected.
        assertEquals(Arrays.asList(), selectedRows());
        host.row("rv_left", 0);
        // Scrolling back, row 1 is again the only selected one.
        assertEquals(Arrays.asList(1), selectedRows());
    }

    @Test
    public void categoriesShowMoreAndOpenLeafBooks() {
        host.launch(MainActivity.class);
        host.tap("btn_bookstore");
        host.tap("btn_all_classification");
        assertEquals(3, host.count("rv_left"));
        assertEquals(Arrays.asList("计算机", "工程技术", "自然科学"), Arrays.asList(groupNames()));
        host.item("rv_left", 1);
        // Category 1's list first shows 9 leaves; show more reveals the tenth.
        assertEquals(9, host.count("rv_leaves"));
        host.tap("btn_show_more");
        assertEquals(10, host.count("rv_leaves"));
        host.item("rv_leaves", 0);
        assertSame(BookListActivity.class, host.top().getClass());
        // The leaf opens a book list of its 4 books.
        assertEquals(4, host.count("recycler_view"));
        assertTrue(screen().toString(), screen().contains("山间来信"));
    }

    @Test
    public void searchRefusesEmptyKeywordListsHighlightedMatchesAndKeepsHistory() {
        host.launch(MainActivity.class);
        host.tap("btn_search");
        // An empty keyword is refused, so the search screen stays.
        host.submit("et_search");
        assertSame(SearchActivity.class, host.top().getClass());
        search("城市");
        assertEquals("共为您找到2条相关结果", text("tv_tip"));
        RecyclerView results = host.view("recycler_view");
        TextView name = results.getChildAt(0).findViewById(R.id.tv_book_name);
        assertEquals("宋代城市生活", name.getText().toString());
        Spanned spanned = (Spanned) name.getText();
        // The highlight starts at index 2, where 城市 begins within 宋代城市生活.
        assertEquals(2, spanned.getSpanStart(spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)[0]));
        host.back();

        host.tap("btn_search");
        search("人工智能");
        host.back();
        host.tap("btn_search");
        RecyclerView tags = host.view("recycler_view");
        // Both keywords are kept as history tags, laid out side by side on one line.
        assertEquals(2, tags.getChildCount());
        View first = tags.getChildAt(0), second = tags.getChildAt(1);
        assertEquals(first.getTop(), second.getTop());
        assertTrue(second.getLeft() >= first.getRight());
        assertTrue(screen().containsAll(Arrays.asList("城市", "人工智能")));
        // Tapping a history tag runs that search again.
        host.tapText("城市");
        assertEquals("共为您找到2条相关结果", text("tv_tip"));
    }

    /** The adapter positions of the category rows shown selected. */
    private List<Integer> selectedRows() {
        // Only the rows laid out on screen are checked, so a selected row scrolled off doesn't
        // appear.
        RecyclerView rows = host.view("rv_left");
        List<Integer> selected = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).isSelected()) {
                selected.add(rows.getChildAdapterPosition(rows.getChildAt(i)));
            }
        }
        return selected;
    }

    private void search(String keyword) {
        host.type("et_search", keyword);
        host.submit("et_search");
    }

    private String[] groupNames() {
        // Reads the group names from the right-hand list, in the order they are laid out.
        RecyclerView groups = host.view("rv_right");
        String[] names = new String[groups.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) groups.getChildAt(i).findViewById(R.id.tv_middle)).getText().toString();
        }
        return names;
    }
}
