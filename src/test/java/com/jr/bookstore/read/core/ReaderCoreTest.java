package com.jr.bookstore.read.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's layout core under jobs 16 to 20: the chapter markup's rules, lines and pages, pictures and selecting
 * text, on small chapters given directly. Native graphics measure the text as a phone does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderCoreTest {
    private long downTime;

    @Test
    public void markupBreaksLinesClosesTagsAndAppliesTagCss() {
        // <br/> breaks the line; </p> also closes the <br> left open inside it, and a stray </i> is dropped
        ArrayList<Element> elements = Analyzer.toElements("<p>ab<br/>cd<br>e</p>f</i>", "");
        StringBuilder text = new StringBuilder();
        for (Element e : elements) {
            text.append(((WordElm) e).getContent());
        }
        assertEquals("ab cdef", text.toString());
        assertTrue(elements.get(2).isNewLine() && elements.get(6).isNewLine() && elements.get(6).getAttrMap().isEmpty());
        // a tag rule's name: value declarations apply, a class rule ending in the tag's name does not
        String css = "p{text-align: center; color: rgb(0, 0, 0)} .top{text-align: right}";
        assertEquals("center", Analyzer.toElements("<p>x</p>", css).get(0).getAttrMap().get("text-align"));
    }

    @Test
    public void alignedLinesFillTheLineAndPicturesKeepToPageAndSize() {
        Renderer renderer = new Renderer();
        renderer.setSize(300, 300);
        Element[] line = layOut(renderer, "<div style=\"text-align:right\">abcdef</div>");
        for (Element e : line) {
            assertEquals(line[0].getYInPage(), e.getYInPage(), 0);
        }
        assertEquals(300 - 15, line[5].getEndXInPage(), 0.01f);

        // three pictures of 100 in boxes of 120 on a page that leaves 270 to draw on: the third goes to page 2
        String picture = "<img src=\"p.png\" width=\"100px\" height=\"100px\"/>";
        layOut(renderer, picture + picture + picture);
        assertEquals(2, renderer.getPageCount());
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        renderer.setImageGetter((callback, sources, index, resize, tag) ->
                new Renderer.ImageGetter.Result[]{new Renderer.ImageGetter.Result("p.png", red)});
        // the box spans 15 to 135 on the page; the picture is drawn at its own size in the middle, 25 to 125
        Bitmap page = renderer.getContent(1);
        assertTrue(Color.alpha(page.getPixel(120, 120)) > 0);
        assertEquals(0, Color.alpha(page.getPixel(130, 130)));
    }

    @Test
    public void aLongPressStartsANewSelectionAndTheEndHandleStaysAfterTheStart() {
        Renderer renderer = new Renderer();
        renderer.setSize(300, 400);
        List<List<Element>> selections = new ArrayList<>();
        renderer.setOnReadClickListener(new Renderer.OnReadClickListener() {
            @Override
            public boolean onLinkClick(String url) {
                return false;
            }

            @Override
            public boolean onImageClick(String src) {
                return false;
            }

            @Override
            public void onElementsSelected(Bitmap bitmap, ArrayList<Element> selected, float startX, float startY, float endX, float endY) {
                selections.add(new ArrayList<>(selected));
            }
        });
        StringBuilder chapter = new StringBuilder("<div>");
        for (int i = 0; i < 60; i++) {
            chapter.append('m');
        }
        Element[] elements = layOut(renderer, chapter + "</div>");
        int row2 = 0;
        while (elements[row2].getYInPage() == elements[0].getYInPage()) {
            row2++;
        }
        int row3 = row2;
        while (elements[row3].getYInPage() == elements[row2].getYInPage()) {
            row3++;
        }
        Element start = elements[row2 - 2], end = elements[row2 + 1];
        longPress(renderer, elements[row3 + 1]);
        longPress(renderer, start);
        assertEquals(Arrays.asList(start), selections.get(selections.size() - 1));
        // the end handle under the start word's right edge, dragged to the next row: up to but not that word
        drag(renderer, start.getEndXInPage() + 10, start.getEndYInPage() + 10, end);
        List<Element> selected = Arrays.asList(start, elements[row2 - 1], elements[row2]);
        assertEquals(selected, selections.get(selections.size() - 1));
        // dragged back onto the start's row, left of the start: it stays
        drag(renderer, end.getXInPage() + 10, end.getEndYInPage() + 10, elements[row2 - 3]);
        assertEquals(selected, selections.get(selections.size() - 1));
    }

    private static Element[] layOut(Renderer renderer, String chapter) {
        Element[] elements = Analyzer.toElements(chapter, "").toArray(new Element[0]);
        renderer.setAllElements(elements);
        renderer.resetPage();
        return elements;
    }

    private void longPress(Renderer renderer, Element elm) {
        float x = (elm.getXInPage() + elm.getEndXInPage()) / 2, y = (elm.getYInPage() + elm.getEndYInPage()) / 2;
        touch(renderer, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(renderer, MotionEvent.ACTION_UP, x, y);
    }

    private void drag(Renderer renderer, float x, float y, Element to) {
        touch(renderer, MotionEvent.ACTION_DOWN, x, y);
        x = (to.getXInPage() + to.getEndXInPage()) / 2;
        y = (to.getYInPage() + to.getEndYInPage()) / 2;
        touch(renderer, MotionEvent.ACTION_MOVE, x, y);
        touch(renderer, MotionEvent.ACTION_UP, x, y);
    }

    private void touch(Renderer renderer, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        renderer.onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0), 0);
    }
}
