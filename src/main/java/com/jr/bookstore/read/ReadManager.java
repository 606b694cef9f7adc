/*
 * Turns a flat list of BookContent entries into an ordered list of leaf chapters, each with its
 * own Renderer, and tracks the reader's current chapter and page across them. Entries are linked
 * into a tree by matching pid to id. Each entry without children becomes a chapter that remembers
 * its ancestors' ids, so a section id resolves to its first chapter. Navigation methods return
 * rendered Bitmaps and move chapterIndex and curPage only when the target page is non-null, while
 * the cache variants peek at neighbouring pages without moving. A whole-book position is a float
 * in which each chapter gets an equal 1/n share, regardless of its length.
 */
package com.jr.bookstore.read;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.jr.bookstore.model.BookContent;
import com.jr.bookstore.read.core.Analyzer;
import com.jr.bookstore.read.core.Element;
import com.jr.bookstore.read.core.Renderer;

import java.util.ArrayList;

public class ReadManager {

    /**
     * Only its width and height are used, read as each Chapter is constructed, so its size at that
     * moment becomes the page size of every renderer.
     */
    private ImageView toolIv;
    private ArrayList<Chapter> chapterList;
    /**
     * Index into chapterList of the chapter being read; curPage is the page index within that
     * chapter.
     */
    private int chapterIndex;
    private int curPage;

    private Renderer.ImageGetter imageGetter;
    private Renderer.OnReadClickListener onReadClickListener;

    public ReadManager(ImageView toolIv, ArrayList<BookContent> contents, Renderer.ImageGetter imageGetter, Renderer.OnReadClickListener onReadClickListener) {
        this.toolIv = toolIv;
        chapterList = new ArrayList<>();
        this.imageGetter = imageGetter;
        this.onReadClickListener = onReadClickListener;
        // Null contents leaves chapterList empty, so getMaxChapterIndex returns -1.
        if (contents == null) {
            return;
        }

        class ContentNode {
            BookContent self;
            ArrayList<ContentNode> children;
            ContentNode parent;

            public ContentNode(BookContent self) {
                this.self = self;
                children = new ArrayList<>();
            }
        }
        ArrayList<ContentNode> nodes = new ArrayList<>();
        for (int i = 0; i < contents.size(); i++) {
            nodes.add(new ContentNode(contents.get(i)));
        }
        // Pairwise scan that links each entry to every entry whose pid equals its id; an entry
        // whose pid matches no id stays a root.
        for (ContentNode node : nodes) {
            for (ContentNode other : nodes) {
                if (TextUtils.equals(other.self.getPid(), node.self.getId())) {
                    node.children.add(other);
                    other.parent = node;
                }
            }
        }
        // Leaves become chapters in the order they appear in contents, and that order is the
        // reading order.
        for (ContentNode node : nodes) {
            if (node.children.isEmpty()) {
                Chapter c = new Chapter(node.self.getId(), node.self.getTitle());
                ContentNode ancestor = node;
                while (ancestor.parent != null) {
                    // Inserting at size() appends, so ids run from the nearest parent up to the
                    // root; a leaf C under B under A gets [B, A].
                    c.pathChapterIds.add(c.pathChapterIds.size(), ancestor.parent.self.getId());
                    ancestor = ancestor.parent;
                }
                chapterList.add(c);
            }
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the current chapter's renderer together with curPage.
        return chapterList.get(chapterIndex).onTouchEvent(event);
    }

    public void setTextSize(int textSize, boolean forInit) {
        for (Chapter c: chapterList) {
            c.renderer.setTextSize(textSize);
            // With forInit true only the value is set; otherwise every chapter is repaginated,
            // which can change page counts and is why curPage gets clamped later.
            if (!forInit) {
                c.renderer.resetPage();
            }
        }
    }

    public void setTextColor(int textColor, boolean forInit) {
        for (Chapter c: chapterList) {
            c.renderer.setTextColor(textColor);
            if (!forInit) {
                c.renderer.resetPage();
            }
        }
    }

    public void resetPage(String chapterId) {
        int idx = getChapterIndex(chapterId, chapterIndex);
        // Only the current chapter and its direct neighbours are repaginated; an unknown chapterId
        // falls back to chapterIndex, so the current chapter is reset.
        if (idx >= chapterIndex - 1 && idx <= chapterIndex + 1) {
            Renderer renderer = chapterList.get(idx).renderer;
            if (renderer != null) {
                renderer.resetPage();
            }
        }
    }

    public final Bitmap preChapter() {

        Bitmap page;
        // At the first chapter, or when the previous chapter's first page is null, the state stays
        // unchanged and null is returned.
        if (firstChapter()) {
            page = null;
        } else {
            Chapter c = getChapter(chapterIndex - 1);
            page = c.getPage(0);
            if (page != null) {
                chapterIndex--;
                curPage = 0;
            }
        }
        return page;
    }

    public final Bitmap nextChapter() {
        Bitmap page;
        // Mirrors preChapter: the move to page 0 of the next chapter only happens when that page
        // renders.
        if (lastChapter()) {
            page = null;
        } else {
            Chapter c = getChapter(chapterIndex + 1);
            page = c.getPage(0);
            if (page != null) {
                chapterIndex++;
                curPage = 0;
            }
        }
        return page;
    }

    public Bitmap curPage() {
        Chapter chapter = getChapter(chapterIndex);
        // Clamps the page after the page count has shrunk, for example after a text size change. A
        // chapter whose text is not loaded yet has no pages and stays at page 0.
        if (curPage >= chapter.pageCount()) {
            curPage = Math.max(chapter.pageCount() - 1, 0);
        }
        return chapter.getPage(curPage);
    }

    public int getCurPageIndex() {
        return curPage;
    }

    public void disSelect() {
        chapterList.get(chapterIndex).renderer.disSelect();
    }

    public Bitmap prePage() {
        Bitmap page;
        // Steps back within the chapter; from page 0 it crosses to the last page of the previous
        // chapter.
        if (curPage > 0) {
            Chapter c = getChapter(chapterIndex);
            page = c.getPage(curPage - 1);
            if (page != null) {
                curPage--;
            }
        } else {
            if (firstChapter()) {
                page = null;
            } else {
                Chapter chapter = getChapter(chapterIndex - 1);
                page = chapter.getPage(chapter.pageCount() - 1);
                if (page != null) {
                    chapterIndex--;
                    // Lands on the previous chapter's last page; for example, 12 pages gives
                    // curPage 11.
                    curPage = chapter.pageCount() - 1;
                }
            }
        }
        return page;
    }

    public Bitmap nextPage() {
        Bitmap page;
        // If the chapter has a next page it is used; otherwise nextChapter moves to page 0 of the
        // following chapter.
        if (curPage + 1 < getChapter(chapterIndex).pageCount()) {
            page = getChapter(chapterIndex).getPage(curPage + 1);
            if (page != null) {
                curPage++;
            }
        } else {
            page = nextChapter();
        }
        return page;
    }

    /**
     * Returns the page prePage would show, without changing chapterIndex or curPage.
     */
    public Bitmap preCachePage() {
        if (curPage > 0) {
            return getChapter(chapterIndex).getPage(curPage - 1);
        } else if (firstChapter()) {
            return null;
        } else {
            Chapter chapter = getChapter(chapterIndex - 1);
            return chapter.getPage(chapter.pageCount() - 1);
        }
    }

    public Bitmap nextCachePage() {
        // Returns the page nextPage would show, without changing any state.
        if (curPage + 1 < getChapter(chapterIndex).pageCount()) {
            return getChapter(chapterIndex).getPage(curPage + 1);
        } else if (lastChapter()) {
            return null;
        } else {
            return getChapter(chapterIndex + 1).getPage(0);
        }
    }

    /**
     * Returns the chapter a page turn would land in; going back from page 0 of chapter 3 gives 2,
     * and going forward from the last page of the last chapter stays put.
     */
    public int checkChapterIndexWhenPageChange(boolean prevPage) {
        return prevPage
                ? curPage <= 0 && chapterIndex != 0 ? chapterIndex - 1 : chapterIndex
                : curPage >= getChapter(chapterIndex).pageCount() - 1 && chapterIndex != getMaxChapterIndex() ? chapterIndex + 1 : chapterIndex;
    }

    public Bitmap toChapter(int chapterIndex) {
        Bitmap bitmap;
        // An out-of-range index returns null and leaves the state unchanged.
        if (chapterIndex >= 0 && chapterIndex <= getMaxChapterIndex()) {
            this.chapterIndex = chapterIndex;
            Chapter chapter = getChapter(chapterIndex);
            curPage = 0;
            bitmap = chapter.getPage(0);
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    public Bitmap jump(float position) {
        // Keeping the position below 1 keeps the chapter index within range and the in-chapter
        // fraction under 1.
        if (position >= 1) {
            position = 0.99999f;
        }
        chapterIndex = positionToChapterIndex(position);
        Chapter chapter = getChapter(chapterIndex);
        // With 4 chapters, position 0.6 gives chapter int(2.4) = 2 and an in-chapter fraction of
        // 0.4, which is page 4 of 10. A chapter with no elements goes to page 0.
        curPage = chapter.textLength() == 0 ? 0 : chapter.positionInChapterToPage(position * (getMaxChapterIndex() + 1) - chapterIndex);
        return getChapter(chapterIndex).getPage(curPage);
    }

    public float getCurPosition() {
        // Inverse of jump: each chapter covers part = 1/n, so chapter 2 of 4 at page 4 of 10 gives
        // 0.5 + 0.1 = 0.6.
        float part = 1.0f / (getMaxChapterIndex() + 1);
        float position = 0f;
        if (!chapterList.isEmpty()) {
            position += part * chapterIndex;
        }
        if (curPage != 0) {
            position += getChapter(chapterIndex).curPositionInChapter() * part;
        }
        return position;
    }

    public final String getCurChapterName() {
        return getChapter(chapterIndex).name;
    }

    public final String getCurChapterId() {
        return getChapter(chapterIndex).chapterId;
    }

    public CharSequence getPreCachePageChapterName() {
        // Name of the chapter that owns the page preCachePage returns, or null at the start of the
        // book.
        return curPage > 0 ? getChapter(chapterIndex).name : firstChapter() ? null : getChapter(chapterIndex - 1).name;
    }

    public CharSequence getNextCachePageChapterName() {
        return curPage + 1 < getChapter(chapterIndex).pageCount() ? getChapter(chapterIndex).name : lastChapter() ? null : getChapter(chapterIndex + 1).name;
    }

    public final String getCurPageCnt() {
        return (curPage + 1) + "/" + getChapter(chapterIndex).pageCount();
    }

    public CharSequence getPreCachePageCnt() {
        // Label for the previous page: at page index 3 of 10 it is "3/10"; at page 0 it is the
        // previous chapter's "n/n"; at the very start it is "0/0".
        return curPage > 0 ? curPage + "/" + getChapter(chapterIndex).pageCount() : firstChapter() ? "0/0" : getChapter(chapterIndex - 1).pageCount() + "/" + getChapter(chapterIndex - 1).pageCount();
    }

    public CharSequence getNextCachePageCnt() {
        int pageCnt = getChapter(chapterIndex).pageCount();
        // Label for the next page: at page index 3 of 10 it is "5/10"; at a chapter's end it is
        // "1/m" for the next chapter; at the very end it is "0/0".
        return curPage + 1 < pageCnt ? (curPage + 2) + "/" + pageCnt : lastChapter() ? "0/0" : "1/" + getChapter(chapterIndex + 1).pageCount();
    }

    public final int positionToChapterIndex(float position) {
        // Positions at or below 0 map to 0 and those at or above 1 map to the last chapter; with 5
        // chapters, 0.45 gives int(2.25) = 2.
        return position <= 0 ? 0 : position >= 1 ? getMaxChapterIndex() : (int) (position * (getMaxChapterIndex() + 1));
    }

    public final int curChapterIndex() {
        return chapterIndex;
    }

    public final boolean firstChapter() {
        return chapterIndex <= 0;
    }

    public final boolean lastChapter() {
        return chapterIndex >= getMaxChapterIndex();
    }

    public final boolean firstPage() {
        return firstChapter() && curPage <= 0;
    }

    public final boolean lastPage() {
        return lastChapter() && curPage >= getChapter(chapterIndex).pageCount() - 1;
    }

    public final boolean firstPageInCurChapter() {
        return curPage <= 0;
    }

    public final boolean lastPageInCurChapter() {
        return curPage >= getChapter(chapterIndex).pageCount() - 1;
    }

    public final boolean emptyChapter(int chapterIndex) {
        // True for an in-range chapter with no pages, such as one whose text has not been filled
        // yet; false for an out-of-range index.
        return chapterIndex >= 0
                && chapterIndex <= getMaxChapterIndex()
                && getChapter(chapterIndex).renderer.getPageCount() == 0;
    }

    public final void fillChapterText(int chapterIndex, String text, OnLoadedListener onLoadedListener) {
        // Returns at once; the text is laid out on a background thread, and the listener reports
        // when it is done.
        getChapter(chapterIndex).fillText(text, onLoadedListener);
    }

    public final String getChapterId(int chapterIndex) {
        return getChapter(chapterIndex).chapterId;
    }

    public int getChapterIndex(String chapterId, int defaultValue) {
        boolean success = false;
        int i = 0;
        // The first chapter whose own id or any ancestor id matches wins, so a section id maps to
        // its first leaf chapter; no match returns defaultValue.
        while (i < chapterList.size() && !success) {
            Chapter c = chapterList.get(i);
            if (TextUtils.equals(c.chapterId, chapterId)
                    || c.pathChapterIds.contains(chapterId)) {
                success = true;
            } else {
                i++;
            }
        }
        return success ? i : defaultValue;
    }

    public final int getMaxChapterIndex() {
        // Returns -1 when there are no chapters.
        return chapterList.size() - 1;
    }

    private Chapter getChapter(int chapterIndex) {
        return chapterList.get(chapterIndex);
    }

    public interface OnLoadedListener {
        void onLoaded();
    }

    /**
     * Inner class: it reads the manager's toolIv, onReadClickListener, imageGetter and curPage.
     */
    public class Chapter {
        private String chapterId;
        private String name;
        private ArrayList<String> pathChapterIds;
        private Renderer renderer;

        public Chapter(String chapterId, String name) {
            this.chapterId = chapterId;
            this.name = name;
            pathChapterIds = new ArrayList<>();
            renderer = new Renderer();
            renderer.setSize(toolIv.getWidth(), toolIv.getHeight());
            renderer.setOnReadClickListener(onReadClickListener);
            renderer.setTag(chapterId);
        }

        public boolean onTouchEvent(MotionEvent event) {
            // Passes the manager's curPage, which only refers to this chapter when it is the
            // current one.
            return renderer.onTouchEvent(event, curPage);
        }

        private Bitmap getPage(int index) {
            return renderer.getContent(index);
        }

        private int textLength() {
            return renderer.getElementCount();
        }

        private int pageCount() {
            return renderer.getPageCount();
        }

        private void fillText(String text, OnLoadedListener onLoadedListener) {
            // The renderer is filled and onLoaded is called on this new thread, not the UI thread,
            // and onLoadedListener must be non-null.
            new Thread() {
                @Override
                public void run() {

                    ArrayList<Element> elements = Analyzer.toElements(text, "");

                    if (imageGetter != null) {
                        renderer.setImageGetter(imageGetter);
                    }
                    renderer.setAllElements(elements.toArray(new Element[elements.size()]));
                    renderer.resetPage();
                    onLoadedListener.onLoaded();
                }
            }.start();
        }

        private float curPositionInChapter() {
            // Fraction of the chapter before the current page: page 4 of 10 gives 0.4, and a
            // chapter with no pages gives 0.
            return pageCount() == 0 ? 0 : curPage * 1.0f / pageCount();
        }

        private int positionInChapterToPage(float positionInChapter) {
            // The cast truncates, so 10 pages at 0.45 gives page 4.
            return (int) (pageCount() * positionInChapter);
        }
    }

}
