/*
 * Lays out a flat array of word and image elements into fixed-size pages and renders one page at a
 * time into a bitmap. It also handles taps on links and images, and long-press text selection with
 * draggable handles. The expected order is: set the size, text size and spacing; hand over the
 * elements; call resetPage to measure and place them; only then call getContent or forward
 * touches. The positions that resetPage computes are stored on the elements themselves and include
 * the padding, so drawing and hit tests use the same coordinates. One Paint is shared by
 * measuring, word drawing, highlights and handles, so its size and color change while a page is
 * drawn.
 */
package com.jr.bookstore.read.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.jr.bookstore.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Renderer {
    /**
     * Multiplier from a word's measured text width to the width it takes in a line; at 1.25 a 20
     * px word takes 25 px.
     */
    private float wordWidth = 1.25f;
    /**
     * Multiplier from a word's text-bounds height to its line height; getContent splits the extra
     * above and below the glyphs.
     */
    private float lineHeight = 1.5f;
    /**
     * cursorHandleSize is both the drawn size of a selection handle and the side of its square
     * touch area; padding is the margin added on every side of the drawing area.
     */
    private float cursorHandleSize = 50, padding = 15;
    private Paint paint;
    private GestureDetector gestureDetector;
    private float pageW, pageH, textSize = 25;
    /**
     * dragHandleState is 1 while the start handle is dragged, -1 for the end handle and 0
     * otherwise; onDown sets it and onScroll reads it.
     */
    private int textColor = Color.BLACK, dragHandleState;
    /**
     * Every element of the content in reading order; resetPage writes a size and a position into
     * each one.
     */
    private Element[] allElements = new Element[0];
    /**
     * Result of the last resetPage; each page holds its elements in the same order as allElements.
     */
    private Page[] pages = new Page[0];
    private OnReadClickListener onReadClickListener;
    private ImageGetter imageGetter;
    private ArrayList<Element> selectedElements;
    private CursorHandle startHandle, endHandle;
    /**
     * Page index of the latest event passed to onTouchEvent, read by the gesture callbacks, which
     * have no page of their own.
     */
    private int touchedPageIndex;
    private boolean selecting;
    /**
     * Passed to the ImageGetter; resizeImages ignores results whose tag is not this very object,
     * since it compares by reference.
     */
    private Object tag;
    private String cacheDir;

    public Renderer() {
        paint = new Paint();
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(textSize / 10);
        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        selectedElements = new ArrayList<>();
        initGesture();
        initDefaultCacheDir(MyApplication.myApp);
    }

    /**
     * Prefers the external cache directory and falls back to the internal one; with no context the
     * path stays empty.
     */
    private void initDefaultCacheDir(Context context) {
        if (context == null) {
            cacheDir = "";
        } else if (context.getExternalCacheDir() != null) {
            cacheDir = context.getExternalCacheDir().getPath();
        } else {
            cacheDir = context.getCacheDir().getPath();
        }
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Page size in pixels including padding. Nothing is laid out again until resetPage runs.
     * getContent creates its bitmap at this size truncated to int, which must be at least 1 each
     * way for Bitmap.createBitmap.
     */
    public void setSize(float pageW, float pageH) {
        this.pageW = pageW;
        this.pageH = pageH;
    }

    public void setOnReadClickListener(OnReadClickListener onReadClickListener) {
        this.onReadClickListener = onReadClickListener;
    }

    public void setAllElements(Element[] allElements) {
        // A null array becomes empty so the loops over allElements need no null check; the
        // elements are laid out only at the next resetPage.
        this.allElements = allElements == null ? new Element[0] : allElements;
    }

    /**
     * Set the color for content, use black if you don't set.
     */
    public void setTextColor(int color) {
        paint.setColor(this.textColor = color);
    }

    /**
     * Set base size for content, the size of every element is based on this.<br>
     * DEFAULT: 25f
     */
    public void setTextSize(float textSize) {
        // resetPage reads this for layout and getContent for drawing, so a change shows properly
        // only after the next resetPage.
        this.textSize = textSize;
        paint.setTextSize(this.textSize);
    }

    public void setLineHeight(float lineHeight) {
        // Takes effect at the next resetPage, which multiplies word heights by it.
        this.lineHeight = lineHeight;
    }

    public void setWordWidth(float wordWidth) {
        this.wordWidth = wordWidth;
    }

    public void setImageGetter(ImageGetter imageGetter) {
        this.imageGetter = imageGetter;
    }

    /**
     * Renders the first page whose elements hold the anchor id; returns null when no page does,
     * including before the first resetPage.
     */
    public Bitmap toAnchor(String id) {
        for (int i = 0; i < pages.length; ++i) {
            if (pages[i].containsAnchorId(id)) {
                return getContent(i);
            }
        }
        return null;
    }

    public int getPageCount() {
        return pages.length;
    }

    public int getElementCount() {
        return allElements.length;
    }

    /**
     * True when page index shows an image whose url equals any of urls. An out-of-range index or
     * no urls gives false, and TextUtils.equals treats two nulls as equal.
     */
    public boolean imageShowing(int index, String... urls) {
        if (index < 0 || index >= pages.length || urls.length == 0) {
            return false;
        }
        for (Element elm : pages[index].getElements()) {
            if (elm.getType() == Element.TYPE_IMAGE) {
                for (String url : urls) {
                    if (TextUtils.equals(((ImageElm) elm).getUrl(), url)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Gives each image on page index that still has no content size the full page width, and the
     * height that keeps the bitmap's aspect ratio: an 800x600 bitmap with pageW 330 gets
     * 330x247.5. Only the content size is set; width, height and position follow from it at the
     * next resetPage. Returns false if the tag does not match, the index is out of range, or
     * nothing changed.
     */
    public boolean resizeImages(ImageGetter.Result[] results, int index, Object tag) {
        if (this.tag != tag || index < 0 || index >= pages.length) {
            return false;
        }
        boolean resized = false;
        for (Element elm : pages[index].getElements()) {
            if (elm.getType() == Element.TYPE_IMAGE) {
                ImageElm ie = (ImageElm) elm;
                if (ie.getContentWidth() > 0 && ie.getContentHeight() > 0) {
                    continue;
                }
                for (ImageGetter.Result r : results) {
                    if (r == null || r.bitmap == null) {
                        continue;
                    }
                    // Every matching result is applied, so with duplicate sources the last one
                    // wins.
                    if (TextUtils.equals(ie.getUrl(), r.source)) {
                        ie.setContentWidth(pageW);
                        ie.setContentHeight(1f * r.bitmap.getHeight() / r.bitmap.getWidth() * pageW);
                        resized = true;
                    }
                }
            }
        }
        return resized;
    }

    /**
     * page must be in 0..getPageCount()-1, as it indexes pages directly with no range check.
     */
    public boolean isImageShowing(String src, int page) {
        boolean showing = false;
        for (Element elm : pages[page].getElements()) {
            if (elm.getType() == Element.TYPE_IMAGE && TextUtils.equals(((ImageElm) elm).getUrl(), src)) {
                showing = true;
                break;
            }
        }
        return showing;
    }

    /**
     * Renders one page into a new ARGB_4444 bitmap. It first asks the ImageGetter for the page's
     * images, then draws each element in page order, with any selection highlight under it.
     * Returns null for an index outside the pages, so it returns null before the first resetPage.
     */
    public Bitmap getContent(int index) {
        if (index < 0 || index >= pages.length || paint == null) {
            return null;
        }
        Map<String, Bitmap> imgResults = new HashMap<>();//key-value: img_src-bitmap
        if (imageGetter != null) {
            ArrayList<String> imgUrls = new ArrayList<>();
            // Tells the getter that at least one image on the page still has a zero width or
            // height.
            boolean needResize = false;
            for (Element elm : pages[index].getElements()) {
                if (elm.getType() == Element.TYPE_IMAGE) {
                    ImageElm ie = (ImageElm) elm;
                    imgUrls.add(ie.getUrl());
                    if (ie.getContentWidth() == 0 || ie.getContentHeight() == 0) {
                        needResize = true;
                    }
                }
            }
            if (!imgUrls.isEmpty()) {
                // Called synchronously. Null entries are skipped, but a result with a null bitmap
                // still maps its source, so that image is drawn with a null bitmap.
                ImageGetter.Result[] results = imageGetter.getImages(this, imgUrls.toArray(new String[imgUrls.size()]), index, needResize, tag);
                if (results.length > 0) {
                    for (ImageGetter.Result result : results) {
                        if (result != null) {
                            imgResults.put(result.source, result.bitmap);
                        }
                    }
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap((int) pageW, (int) pageH, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        int lastPaintColor;
        for (Element elm : pages[index].getElements()) {
            // Each element's highlight is drawn before its content, so the text stays on top of
            // the translucent blue. The handles take the same color because they draw with the
            // shared paint before its color is restored.
            if (!selectedElements.isEmpty()) {
                lastPaintColor = paint.getColor();
                paint.setColor(Color.argb(150, 39, 153, 254));
                for (Element selectedElm : selectedElements) {
                    if (elm == selectedElm) {
                        canvas.drawRect(elm.getXInPage(), elm.getYInPage(), elm.getEndXInPage(), elm.getEndYInPage(), paint);
                    }
                }
                startHandle.onDraw(canvas);
                endHandle.onDraw(canvas);
                paint.setColor(lastPaintColor);
            }
            switch (elm.getType()) {
                default:
                    break;
                case Element.TYPE_WORD:
                    WordElm we = (WordElm) elm;
                    we.onDraw(canvas, we.getHeight() * (lineHeight - 1) / 2, textSize, textColor, paint);
                    break;
                case Element.TYPE_IMAGE:
                    ImageElm ie = (ImageElm) elm;
                    ie.onDraw(canvas, paint, imgResults.get(ie.getUrl()));
                    break;
            }
        }
        return bitmap;
    }

    /**
     * Measures every element and fills pages line by line, then adds padding to every position.
     * Words are measured with the paint at the word's own scale; images get a size from their
     * scales or are shrunk to fit the drawing area. A new-line element, or one that does not fit,
     * commits the open line, and a committed line that would pass the page bottom first closes the
     * page. The selection is cleared because the pages are rebuilt.
     */
    public void resetPage() {
        selectedElements.clear();
        ArrayList<Page> pageList = new ArrayList<>();
        ArrayList<Element> pageElms = new ArrayList<>();
        ArrayList<Element> singleLineElms = new ArrayList<>();
        Rect rect = new Rect();
        // The area inside the padding; a 330x530 page with padding 15 gives 300x500.
        float drawingAreaW = pageW - padding * 2;
        float drawingAreaH = pageH - padding * 2;
        for (Element e : allElements) {
            if (e.getType() == Element.TYPE_WORD) {
                WordElm we = (WordElm) e;
                // Sets the size for this word only; the paint goes back to textSize after the
                // loop.
                paint.setTextSize(textSize * we.getSizeScale());
                paint.getTextBounds(we.getContent(), 0, we.getContent().length(), rect);
                // measureText gives the advance width and getTextBounds the tight glyph height; a
                // 20x18 word with the defaults becomes 25 wide and 27 tall.
                we.setContentWidth(paint.measureText(we.getContent()));
                we.setContentHeight(rect.height());
                we.setWidth(we.getContentWidth() * wordWidth);
                we.setHeight(we.getContentHeight() * lineHeight);
                if (we.isNewLine()) {
                    we.setXInPage(0);
                }
            } else if (e.getType() == Element.TYPE_IMAGE) {
                ImageElm ie = (ImageElm) e;
                // An image with no size yet but with both scales takes those fractions of the
                // drawing area: scales 0.5 and 0.2 on 300x500 give 150x100.
                if ((ie.getContentWidth() == 0 || ie.getContentHeight() == 0) && ie.getWidthScale() > 0 && ie.getHeightScale() > 0) {
                    ie.setContentWidth(ie.getWidthScale() * drawingAreaW);
                    ie.setContentHeight(ie.getHeightScale() * drawingAreaH);
                }
                // An image larger than the area is fitted by its aspect ratio: 600x400 has ratio
                // 1.5, above the area's 0.6, so it becomes 300 wide and 200 high.
                if (ie.getContentWidth() > drawingAreaW || ie.getContentHeight() > drawingAreaH) {
                    float srcScale = ie.getContentWidth() / ie.getContentHeight();
                    float pageScale = drawingAreaW / drawingAreaH;
                    if (srcScale > pageScale) {
                        ie.setContentWidth(drawingAreaW);
                        ie.setContentHeight(drawingAreaW / srcScale);
                    } else {
                        ie.setContentHeight(drawingAreaH);
                        ie.setContentWidth(srcScale * drawingAreaH);
                    }
                }
                if (ie.getContentWidth() > 0 && ie.getContentHeight() > 0) {
                    // Adds a 10 px margin on each side to the box the image takes in the line; an
                    // image that still has no size keeps its earlier width and height.
                    ie.setWidth(ie.getContentWidth() + 20);
                    ie.setHeight(ie.getContentHeight() + 20);
                }
                if (ie.isNewLine()) {
                    ie.setXInPage(0);
                }
            }

            if (e.isNewLine()) {
                //之前已存在完整行，且单行元素放不下了
                closePageIfLineOverflows(pageList, pageElms, singleLineElms, drawingAreaH);
                pageElms.addAll(singleLineElms);
                singleLineElms.clear();

                // A new-line element starts its line at x 0, directly under the last committed
                // element, or at the top of an empty page.
                e.setYInPage(pageElms.isEmpty() ? 0 : pageElms.get(pageElms.size() - 1).getEndYInPage());
                singleLineElms.add(e);
                // Runs even for a single element so that its alignment offset is applied at once.
                checkLineElements(singleLineElms, drawingAreaW);
            } else {
                // Only the very first element can reach this branch, because every committed line
                // is followed by adding the element that ended it.
                if (singleLineElms.isEmpty()) {
                    e.setXInPage(0);
                    e.setYInPage(pageElms.isEmpty() ? 0 : pageElms.get(pageElms.size() - 1).getEndYInPage());
                    singleLineElms.add(e);
                } else {
                    Element lastElmInLine = singleLineElms.get(singleLineElms.size() - 1);
                    // The element joins the current line only if its whole width fits, measured from
                    // the line's first element (a centred or right line is already shifted).
                    // Otherwise the line is committed, with the same page-break rule as above, and
                    // the element starts the next line at x 0.
                    if (lastElmInLine.getEndXInPage() - singleLineElms.get(0).getXInPage() + e.getWidth() <= drawingAreaW) {//当前元素放得下
                        e.setXInPage(lastElmInLine.getEndXInPage());
                        e.setYInPage(lastElmInLine.getYInPage());
                        singleLineElms.add(e);
                        checkLineElements(singleLineElms, drawingAreaW);
                    } else {//当前元素放不下了
                        closePageIfLineOverflows(pageList, pageElms, singleLineElms, drawingAreaH);
                        pageElms.addAll(singleLineElms);
                        singleLineElms.clear();

                        e.setXInPage(0);
                        e.setYInPage(pageElms.isEmpty() ? 0 : pageElms.get(pageElms.size() - 1).getEndYInPage());
                        singleLineElms.add(e);
                        checkLineElements(singleLineElms, drawingAreaW);
                    }
                }
            }
        }
        // Flushes the last unfinished line and page, with the same page-break rule as above.
        // Without this, trailing content would be lost.
        if (!singleLineElms.isEmpty()) {
            closePageIfLineOverflows(pageList, pageElms, singleLineElms, drawingAreaH);
            pageElms.addAll(singleLineElms);
        }
        if (!pageElms.isEmpty()) {
            // The last page is added only if it has elements, so empty content yields zero pages.
            pageList.add(new Page(pageElms.toArray(new Element[pageElms.size()])));
        }
        pages = pageList.toArray(new Page[pageList.size()]);
        // Restores the base size that was changed per word above.
        paint.setTextSize(textSize);
        // Padding is added once here rather than during layout, so the comparisons above work in
        // drawing-area coordinates that start at 0.
        for (Element e : allElements) {
            e.setXInPage(e.getXInPage() + padding);
            e.setYInPage(e.getYInPage() + padding);
        }
    }

    /**
     * Closes the page when the pending line, put under its last element, would pass drawingAreaH;
     * the line then moves to y 0 of a new page. The last element's height stands for the whole
     * line because checkLineElements gives every element in the line the tallest height.
     */
    private static void closePageIfLineOverflows(ArrayList<Page> pageList, ArrayList<Element> pageElms,
                                                 ArrayList<Element> lineElms, float drawingAreaH) {
        if (!pageElms.isEmpty() && !lineElms.isEmpty() && lineElms.get(lineElms.size() - 1).getHeight()
                + pageElms.get(pageElms.size() - 1).getEndYInPage() > drawingAreaH) {
            pageList.add(new Page(pageElms.toArray(new Element[pageElms.size()])));
            pageElms.clear();
            for (Element le : lineElms) {
                le.setYInPage(0);
            }
        }
    }

    private void checkLineElements(ArrayList<Element> lineElements, float drawingAreaW) {
        boolean center = false, right = false;
        float height = 0, width = 0;
        for (Element te : lineElements) {
            if (te.getHeight() > height) {
                height = te.getHeight();
            }
            width += te.getWidth();
            if (!center && "center".equals(te.getAttrMap().get("text-align"))) {
                center = true;
            }
            if (!right && "right".equals(te.getAttrMap().get("text-align"))) {
                right = true;
            }
        }
        float offsetX = 0;
        if (center) {
            offsetX = (drawingAreaW - width) / 2;
        } else if (right) {
            offsetX = drawingAreaW - width;
        }
        // Less the offset an earlier run gave the line (its first element's x), so that the runs
        // made as the line grows do not add their offsets up.
        offsetX -= lineElements.get(0).getXInPage();
        for (Element te : lineElements) {
            te.setHeight(height);
            te.setXInPage(te.getXInPage() + offsetX);
        }
    }

    public void setCursorHandleSize(float cursorHandleSize) {
        this.cursorHandleSize = cursorHandleSize;
    }

    /**
     * Clears the selection without notifying the listener or redrawing; the handles keep their
     * last positions.
     */
    public void disSelect() {
        if (selecting) {
            selecting = false;
            selectedElements.clear();
        }
    }

    public boolean onTouchEvent(MotionEvent event, int touchedPageIndex) {
        this.touchedPageIndex = touchedPageIndex;
        // Feeds the event to the detector only for a valid page. && binds tighter than ||, so an
        // active selection makes the result true even for an invalid page or an unhandled event.
        return touchedPageIndex >= 0 && touchedPageIndex < pages.length && gestureDetector.onTouchEvent(event) || selecting;
    }

    private void initGesture() {
        gestureDetector = new GestureDetector(MyApplication.myApp, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Both handles are null before the first long press, so no drag can start. The
                // start handle's touch square lies left of and below its point, and the end
                // handle's lies right of and below, matching where CursorHandle draws them.
                if (startHandle != null && endHandle != null) {
                    if (e.getX() > startHandle.x - cursorHandleSize && e.getX() < startHandle.x
                            && e.getY() > startHandle.y && e.getY() < startHandle.y + cursorHandleSize) {
                        dragHandleState = 1;
                        return true;
                    }
                    if (e.getX() > endHandle.x && e.getX() < endHandle.x + cursorHandleSize
                            && e.getY() > endHandle.y && e.getY() < endHandle.y + cursorHandleSize) {
                        dragHandleState = -1;
                        return true;
                    }
                }
                dragHandleState = 0;
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap while selecting only ends the selection, and the listener gets the redrawn
                // page with an empty list.
                if (selecting) {
                    selecting = false;
                    selectedElements.clear();
                    notifySelecting();
                    return true;
                } else if (onReadClickListener != null && touchedPageIndex >= 0 && touchedPageIndex < pages.length) {
                    // The hit test uses strict bounds, so a tap exactly on an edge misses. The
                    // first element under the point that has an href or is an image answers; other
                    // elements under the point are passed over.
                    for (Element elm : pages[touchedPageIndex].getElements()) {
                        if (e.getX() > elm.getXInPage() && e.getX() < elm.getEndXInPage()
                                && e.getY() > elm.getYInPage() && e.getY() < elm.getEndYInPage()) {
                            String href = (String) elm.getAttrMap().get("href");
                            if (!TextUtils.isEmpty(href)) {
                                return onReadClickListener.onLinkClick(href);
                            } else if (elm.getType() == Element.TYPE_IMAGE) {
                                return onReadClickListener.onImageClick(((ImageElm) elm).getUrl());
                            }
                        }
                    }
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // touchedPageIndex needs no range check here, because onTouchEvent only passes
                // events to the detector for a valid page.
                if (selecting) {
                    Element draggedElm = null;
                    for (Element elm : pages[touchedPageIndex].getElements()) {
                        if (e2.getX() > elm.getXInPage() && e2.getX() < elm.getEndXInPage()
                                && e2.getY() > elm.getYInPage() && e2.getY() < elm.getEndYInPage()) {
                            draggedElm = elm;
                            break;
                        }
                    }
                    // A drag over empty space is consumed but changes nothing.
                    if (draggedElm == null) {
                        return true;
                    }
                    boolean changed = false;
                    // The start handle only moves to an element that ends on an earlier row than
                    // the end handle, or on the same row and not further right; the end handle
                    // only to a later row than the start handle, or the same row and not further
                    // left.
                    if (dragHandleState == 1 && startHandle.positionElm != draggedElm) {//left
                        if (draggedElm.getEndYInPage() < endHandle.y
                                || draggedElm.getEndYInPage() == endHandle.y && draggedElm.getXInPage() <= endHandle.x) {
                            startHandle.x = draggedElm.getXInPage();
                            startHandle.y = draggedElm.getEndYInPage();
                            startHandle.positionElm = draggedElm;
                            changed = true;
                        }
                    } else if (dragHandleState == -1 && endHandle.positionElm != draggedElm) {//right
                        if (draggedElm.getEndYInPage() > startHandle.y
                                || draggedElm.getEndYInPage() == startHandle.y && draggedElm.getXInPage() >= startHandle.x) {
                            endHandle.x = draggedElm.getXInPage();
                            endHandle.y = draggedElm.getEndYInPage();
                            endHandle.positionElm = draggedElm;
                            changed = true;
                        }
                    }
                    // Rebuilds the selection in page order, from the start handle's element up to
                    // but not including the end handle's element, since add is cleared before that
                    // element is checked.
                    if (changed) {
                        selectedElements.clear();
                        boolean add = false;
                        for (Element elm : pages[touchedPageIndex].getElements()) {
                            if (elm == startHandle.positionElm) {
                                add = true;
                            }
                            if (elm == endHandle.positionElm) {
                                add = false;
                            }
                            if (add) {
                                selectedElements.add(elm);
                            }
                        }
                        notifySelecting();
                    }
                    return true;
                }
                return false;
            }


            @Override
            public void onLongPress(MotionEvent e) {
                if (touchedPageIndex < 0 || touchedPageIndex >= pages.length) {
                    return;
                }
                for (Element elm : pages[touchedPageIndex].getElements()) {
                    if (e.getX() > elm.getXInPage() && e.getX() < elm.getEndXInPage()
                            && e.getY() > elm.getYInPage() && e.getY() < elm.getEndYInPage()) {
                        // The first element under the finger starts a new selection. Both handles
                        // sit on its bottom edge, the start at its left and the end at its right.
                        selecting = true;
                        selectedElements.clear();
                        selectedElements.add(elm);
                        startHandle = new CursorHandle(elm.getXInPage(), elm.getEndYInPage(), true, elm);
                        endHandle = new CursorHandle(elm.getEndXInPage(), elm.getEndYInPage(), false, elm);
                        notifySelecting();
                        return;
                    }
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            // Sends a freshly rendered page that shows the new highlight and handles, together
            // with the top-left of the start element and the top-right of the end element. Only
            // reached while selecting, after onLongPress has created both handles.
            private void notifySelecting() {
                if (onReadClickListener != null) {
                    onReadClickListener.onElementsSelected(getContent(touchedPageIndex), selectedElements,
                            startHandle.positionElm.getXInPage(), startHandle.positionElm.getYInPage(),
                            endHandle.positionElm.getEndXInPage(), endHandle.positionElm.getYInPage());
                }
            }
        });
    }

    /**
     * Selection handle anchored at an element's bottom edge; onLongPress places the start at the
     * element's left and the end at its right.
     */
    private class CursorHandle {
        private Element positionElm;
        private float x, y;
        private boolean start;

        CursorHandle(float x, float y, boolean start, Element element) {
            this.x = x;
            this.y = y;
            this.start = start;
            positionElm = element;
        }

        /**
         * Draws a circle of radius cursorHandleSize/2 hanging below the point, joined by a square
         * corner that touches the point, to its left for the start handle and to its right for the
         * end.
         */
        void onDraw(Canvas canvas) {
            float drawRadius = cursorHandleSize / 2;
            if (start) {
                canvas.drawCircle(x - drawRadius, y + drawRadius, drawRadius, paint);
                canvas.drawRect(x - drawRadius, y, x, y + drawRadius, paint);
            } else {
                canvas.drawCircle(x + drawRadius, y + drawRadius, drawRadius, paint);
                canvas.drawRect(x, y, x + drawRadius, y + drawRadius, paint);
            }
        }
    }

    /**
     * Supplies page images; getContent calls it synchronously with every image url on the page and
     * draws whatever bitmaps come back.
     */
    public interface ImageGetter {
        /**
         * @param callback The caller
         * @param srcArray An array of current src strings.
         * @param index    current page index.
         * @param resize   set if {@link ImageElm#getContentHeight()} and {@link ImageElm#getContentWidth()} equal 0.
         * @param tag      the same tag as {@link Renderer#tag}
         * @return an array of bitmap and source, null if item is no-bitmap for source(e.g. load failed).
         */
        @NonNull
        Result[] getImages(@NonNull Renderer callback, @NonNull String[] srcArray, int index, boolean resize, Object tag);

        /**
         * Pairs a source url with its bitmap; getContent and resizeImages match results to images
         * by equal source strings.
         */
        class Result {
            private String source;
            private Bitmap bitmap;

            public Result(String source, Bitmap bitmap) {
                this.source = source;
                this.bitmap = bitmap;
            }

            public String getSource() {
                return source;
            }

            public void setBitmap(Bitmap bitmap) {
                this.bitmap = bitmap;
            }
        }
    }

    /**
     * The link and image callbacks return what onSingleTapUp reports as handled;
     * onElementsSelected fires on each change of the selection.
     */
    public interface OnReadClickListener {
        boolean onLinkClick(String url);

        boolean onImageClick(String src);

        void onElementsSelected(Bitmap bitmap, @NonNull ArrayList<Element> selectedElements, float startX, float startY, float endX, float endY);
    }
}
