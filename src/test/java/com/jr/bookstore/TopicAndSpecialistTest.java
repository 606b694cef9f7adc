/*
 * Walks the special-topic and specialist screens from the home page, checking row counts and the
 * text of opened details against the server's data. Topic lists hold extra rows besides the topics
 * themselves, such as the custom-topic entry and a footer. One test grows the topics table to 41
 * rows to check paging. Another calls pullWhileDown on each list's swipe_refresh_layout across
 * both hubs. The last opens a viewpoint whose record has no createDate.
 */
package com.jr.bookstore;

import android.content.Intent;
import android.widget.TextView;

import com.jr.bookstore.book.BookDetailActivity;
import com.jr.bookstore.main.MainActivity;
import com.jr.bookstore.special_topic.SpecialDetailActivity;
import com.jr.bookstore.specialist.SpecialistViewpointDetailActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Jobs 24 to 26: special topics with their five tabs and details, custom keyword topics, and specialists. */
public class TopicAndSpecialistTest extends AppTest {
    @Test
    public void specialTopicTabsDetailsAndSource() {
        host.launch(MainActivity.class);
        host.tap("btn_special_topic");
        // Five topic rows plus one extra row; row 1 is opened next and must show the five tabs
        // below.
        assertEquals(5 + 1, host.count("recycler_view"));
        host.item("recycler_view", 1);
        // Each pair is a tab label and a title that must be on screen once that tab is chosen.
        String[][] tabs = {{"图书", "机器学习基础"}, {"标准", "电子书元数据著录规则"}, {"章节", "书院的讲学方式"},
                {"长文", "书院学规的形成与影响"}, {"条目", "会讲"}};
        for (String[] tab : tabs) {
            host.tapText(tab[0]);
            assertTrue(tab[0], screen().contains(tab[1]));
        }
        // The last three tabs open a SpecialDetailActivity with a source link whose book is the
        // same for all three; two backs return to the tabs.
        for (String[] tab : new String[][]{tabs[2], tabs[3], tabs[4]}) {
            host.tapText(tab[0]);
            host.item("recycler_view", 0);
            assertSame(SpecialDetailActivity.class, host.top().getClass());
            assertEquals(tab[1], text("tv_name"));
            host.tap("btn_source");
            assertEquals("古代书院简史", text("tv_book_name"));
            host.back();
            host.back();
        }
    }

    @Test
    public void customKeywordTopicListsBooksOfKeyword() {
        host.launch(MainActivity.class);
        host.tap("btn_special_topic");
        host.tapText("自定义专题");
        assertTrue(screen().containsAll(Arrays.asList("人工智能", "传统文化", "城市建设", "经典名著")));
        host.tapText("经典名著");
        // This keyword lists two rows, and row 0 opens BookDetailActivity.
        assertEquals(2, host.count("recycler_view"));
        host.item("recycler_view", 0);
        assertSame(BookDetailActivity.class, host.top().getClass());
        assertEquals("红楼梦选读", text("tv_book_name"));
    }

    @Test
    public void specialistsHubListsDetailsViewpointsAndQuestions() {
        host.launch(MainActivity.class);
        host.tap("btn_specialist");
        // The hub previews five specialists, three viewpoints and three questions.
        assertEquals(5, host.count("rv_specialist_and_writer"));
        assertEquals(3, host.count("rv_specialist_viewpoint"));
        assertEquals(3, host.count("rv_specialist_qa"));

        host.tap("btn_specialist_and_writer");
        host.item("recycler_view", 1);
        assertEquals("孙伟", text("tv_specialist"));
        host.item("rv_related_resources", 1);
        assertEquals("机器学习基础", text("tv_book_name"));
        host.back();
        host.back();
        host.back();

        host.tap("btn_specialist_viewpoint");
        // The full viewpoint list has four rows, against the three shown on the hub.
        assertEquals(4, host.count("recycler_view"));
        host.item("recycler_view", 0);
        assertEquals("书院精神对今天的启示", text("tv_title"));
        host.back();
        host.back();
        host.tap("btn_specialist_qa");
        host.item("recycler_view", 0);
        assertEquals("读书时常看到书院和私塾两个词，它们有什么不同？", text("tv_question_content"));
    }

    @Test
    public void topicListPagesOnPastTheCustomEntryToTheLastTopic() {
        // The server's topics list is changed in place: 36 copies of the first topic, with ids t6
        // to t41, make 41 topics in all. Each copy is a new LinkedHashMap so that it has its own
        // id and name.
        List<Map<String, String>> topics = rows("topics");
        for (int i = 6; i <= 41; i++) {
            Map<String, String> topic = new LinkedHashMap<>(topics.get(0));
            topic.put("id", "t" + i);
            topic.put("name", "专题" + i);
            topics.add(topic);
        }
        host.launch(MainActivity.class);
        host.tap("btn_special_topic");
        // 20 topics, the custom entry and the footer; then pages 2 and 3 of the 41 topics
        assertEquals(20 + 1 + 1, host.count("recycler_view"));
        // Each touch of the last row loads the next page, giving 20 + 20 + 1 = 41 topics.
        for (int page = 2; page <= 3; page++) {
            host.row("recycler_view", host.count("recycler_view") - 1);
            host.settle();
        }
        // After page 3, one extra row remains beside the 41 topics, and row 41 is the last topic.
        assertEquals(41 + 1, host.count("recycler_view"));
        assertEquals("专题41", ((TextView) host.row("recycler_view", 41)).getText().toString());
    }

    @Test
    public void topicAndSpecialistListsStopTheirSpinnerWhenTheServerIsDown() {
        host.launch(MainActivity.class);
        host.tap("btn_special_topic");
        pullWhileDown("swipe_refresh_layout");
        host.tapText("自定义专题");
        pullWhileDown("swipe_refresh_layout");
        host.tapText("经典名著");
        pullWhileDown("swipe_refresh_layout");
        // Three backs leave the keyword list, the custom topics and the topic screen.
        host.back();
        host.back();
        host.back();
        host.tap("btn_specialist");
        for (String list : new String[]{"btn_specialist_and_writer", "btn_specialist_viewpoint", "btn_specialist_qa"}) {
            host.tap(list);
            pullWhileDown("swipe_refresh_layout");
            host.back();
        }
    }

    @Test
    public void viewpointWithoutADateOpensWithItsExpert() {
        // The first viewpoint loses its createDate before the screen loads it.
        rows("viewpoints").get(0).remove("createDate");
        host.launch(new Intent(host.app(), SpecialistViewpointDetailActivity.class)
                .putExtra(SpecialistViewpointDetailActivity.EXTRA_STRING_ID, "vp1"));
        assertEquals("书院精神对今天的启示", text("tv_title"));
        // Without a date, the line still shows the expert's name followed by four spaces.
        assertEquals("周文    ", text("tv_specialist_and_date"));
    }
}
