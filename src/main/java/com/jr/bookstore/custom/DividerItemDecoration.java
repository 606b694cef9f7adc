/*
 * Reserves gaps around the items of a RecyclerView list or grid and paints coloured strips into
 * them. A Builder collects sizes, margins, colour and a bit mask that chooses the edges: before
 * the first row or column, between items, and after the last. build copies these into a new
 * decoration with a fill Paint. getItemOffsets sets the column count on its first call and
 * reserves w pixels horizontally and h vertically per item; onDraw relies on that stored count to
 * paint row gaps and then column gaps. Margins shrink each painted rectangle inside its gap.
 */
package com.jr.bookstore.custom;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Flags combine with |; for example, MIDDLE | END is 6, which draws gaps between items and
     * after the last ones but not before the first.
     */
    public static final int BEGINNING = 0x1;
    public static final int MIDDLE = 0x2;
    public static final int END = 0x4;
    public static final int ALL = BEGINNING | MIDDLE | END;

    /**
     * Bit mask of the flags above, not an adapter position; the Builder default is MIDDLE.
     */
    private int position;
    /**
     * w is the pixel width of gaps between columns and h the pixel height of gaps between rows; a
     * value of 0 turns that direction off for both spacing and drawing.
     */
    private float w, h;

    /**
     * Insets applied only to the painted rectangle; they never change the space reserved by
     * getItemOffsets.
     */
    private float leftMargin, rightMargin, topMargin, bottomMargin;
    /**
     * -1 until the first getItemOffsets call, then the span count or 1. It is never recomputed, so
     * a later change of layout manager keeps the old count.
     */
    private int columnCount = -1;
    private Paint paint;

    private DividerItemDecoration() {

    }

    public static class Builder {
        private int position = MIDDLE;
        private float width = 0;
        private float height = 0;
        private float leftMargin = 0;
        private float rightMargin = 0;
        private float topMargin = 0;
        private float bottomMargin = 0;
        /**
         * Transparent by default, so gaps are reserved but show nothing unless setColor is called.
         */
        private int color = Color.TRANSPARENT;

        /**
         * Each call creates a new decoration with its own Paint, so one builder can produce
         * several.
         */
        public DividerItemDecoration build() {
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration();
            dividerItemDecoration.position = this.position;
            dividerItemDecoration.w = this.width;
            dividerItemDecoration.h = this.height;
            dividerItemDecoration.leftMargin = this.leftMargin;
            dividerItemDecoration.rightMargin = this.rightMargin;
            dividerItemDecoration.topMargin = this.topMargin;
            dividerItemDecoration.bottomMargin = this.bottomMargin;
            dividerItemDecoration.paint = new Paint();
            dividerItemDecoration.paint.setColor(this.color);
            dividerItemDecoration.paint.setStyle(Paint.Style.FILL);
            return dividerItemDecoration;
        }

        public Builder setLrMargin(float margin) {
            this.rightMargin = this.leftMargin = margin;
            return this;
        }

        public Builder setTbMargin(float margin) {
            this.bottomMargin = this.topMargin = margin;
            return this;
        }

        public Builder setLrTbMargin(float lrMargin, float tbMargin) {
            this.rightMargin = this.leftMargin = lrMargin;
            this.bottomMargin = this.topMargin = tbMargin;
            return this;
        }

        public Builder setMargin(float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
            this.leftMargin = leftMargin;
            this.topMargin = topMargin;
            this.rightMargin = rightMargin;
            this.bottomMargin = bottomMargin;
            return this;
        }

        public Builder setWidthHeight(float size) {
            this.height = this.width = size;
            return this;
        }

        public Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        public Builder setWidth(float width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(float height) {
            this.height = height;
            return this;
        }

        public Builder setLeftMargin(float leftMargin) {
            this.leftMargin = leftMargin;
            return this;
        }

        public Builder setRightMargin(float rightMargin) {
            this.rightMargin = rightMargin;
            return this;
        }

        public Builder setTopMargin(float topMargin) {
            this.topMargin = topMargin;
            return this;
        }

        public Builder setBottomMargin(float bottomMargin) {
            this.bottomMargin = bottomMargin;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // Row strips are drawn first, then column strips, which may extend over the row strips at
        // crossings.
        drawVertical(c, parent);
        drawHorizontal(c, parent);
    }

    /**
     * Paints row gaps of height h for the attached children, using adapter positions. A strip goes
     * above first-row items when BEGINNING is set, and below an item when MIDDLE applies before
     * the last row or END applies to the final items. Each strip spans the child's width inside
     * its layout margins.
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        if (h != 0) {
            int childCount = parent.getChildCount(), itemCount = parent.getAdapter().getItemCount();
            // Example: 7 items in 3 columns gives 7 / 3 = 2, then 3 * 2 - 0 = 6. With 6
            // items it gives 3 * 2 - 3 = 3.
            int directionBorderCount = itemCount / columnCount;
            // first adapter position of the last row
            int indexOfDirectionBorder = columnCount * directionBorderCount - (itemCount % columnCount == 0 ? columnCount : 0);
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                int index = parent.getChildAdapterPosition(child);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                float left = child.getLeft() + layoutParams.leftMargin;
                float right = child.getRight() - layoutParams.rightMargin;
                if (index < columnCount && (position & BEGINNING) == BEGINNING) {
                    // Placed just above the child's top layout margin, inside the top offset that
                    // getItemOffsets reserved.
                    float top = child.getTop() - layoutParams.topMargin - h;
                    float bottom = top + h;
                    c.drawRect(left + leftMargin, top + topMargin, right - rightMargin, bottom - bottomMargin, paint);
                }
                if (((position & MIDDLE) == MIDDLE && index < indexOfDirectionBorder)
                        || ((position & END) == END && index >= itemCount - columnCount)) {
                    float top = child.getBottom() + layoutParams.bottomMargin;
                    float bottom = top + h;
                    c.drawRect(left + leftMargin, top + topMargin, right - rightMargin, bottom - bottomMargin, paint);
                }
            }
        }
    }

    /**
     * Paints column gaps of width w. The column is taken from the child's index among the attached
     * children, as i % columnCount. When the matching margin is 0, a strip is lengthened by h at
     * the top or bottom so it reaches into the neighbouring row gap.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        if (w != 0) {
            int childCount = parent.getChildCount();
            int indexOfColumn;
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                indexOfColumn = i % columnCount;
                float top = child.getTop() + layoutParams.topMargin;
                float bottom = child.getBottom() - layoutParams.bottomMargin;
                // For the last columnCount attached children, the strip extends h further down
                // over the row gap below; for example, with 7 children in 3 columns, that is
                // children 4, 5 and 6.
                float bottomCross = bottomMargin == 0 && i >= childCount - columnCount ? (int) h : 0;
                if (indexOfColumn == 0 && (position & BEGINNING) == BEGINNING) {
                    float left = child.getLeft() - layoutParams.leftMargin - w;
                    float right = left + w;
                    // A leading strip extends h upward for the first child, or for any
                    // first-column child when MIDDLE is set.
                    float topCross = (topMargin == 0 && (i == 0 || (i > 0 && (position & MIDDLE) == MIDDLE)) ? (int) h : 0);
                    c.drawRect(left + leftMargin, top + topMargin - topCross, right - rightMargin,
                            bottom - bottomMargin + bottomCross, paint);
                }
                // An item counts as the last on its line when it is in the last column or is the
                // last attached child.
                boolean isLastIndexOnLine = indexOfColumn == columnCount - 1 || i == childCount - 1;
                if (((position & MIDDLE) == MIDDLE && indexOfColumn < columnCount - 1)
                        || ((position & END) == END && isLastIndexOnLine)) {
                    float left = child.getRight() + layoutParams.rightMargin;
                    float right = left + w;
                    // Only the last child, when it sits in a short final row outside the last
                    // column, has MIDDLE off and is not in the first row, starts its strip h
                    // lower. For example, child 6 of 7 in 3 columns (column 0).
                    float middleAndTailCross = indexOfColumn < columnCount - 1 && i == childCount - 1 && i >= columnCount
                            && (position & MIDDLE) != MIDDLE ? h : 0;
                    // Otherwise the strip extends h upward unless it is the last on its line
                    // outside the first row with MIDDLE off.
                    float topCross = (topMargin == 0 && middleAndTailCross == 0 ?
                            ((!isLastIndexOnLine || (position & MIDDLE) == MIDDLE || i < columnCount) ?
                                    (int) h : 0) : 0);
                    c.drawRect(left + leftMargin, top + topMargin + middleAndTailCross - topCross,
                            right - rightMargin, bottom - bottomMargin + bottomCross, paint);
                }
            }
        }
    }

    /**
     * Sets each side per item from its adapter position. Left gets w in the first column with
     * BEGINNING, and top gets h in the first row with BEGINNING. Right gets w before the last
     * column with MIDDLE or in the last column with END. Bottom gets h before the last row with
     * MIDDLE or in the last row with END. For example, with MIDDLE only, 7 items and 3 columns,
     * item 4 gets right w and bottom h, while item 6 gets right w and no bottom.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemCount = parent.getAdapter().getItemCount();
        // Worked out once, from a GridLayoutManager or StaggeredGridLayoutManager span count, or 1
        // for any other layout manager.
        if (columnCount < 0) {
            if (parent.getLayoutManager() instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) parent.getLayoutManager();
                columnCount = gridLayoutManager.getSpanCount();
            } else if (parent.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) parent.getLayoutManager();
                columnCount = staggeredGridLayoutManager.getSpanCount();
            } else {
                columnCount = 1;
            }
        }
        // The adapter position, not the index among the RecyclerView's attached children.
        int viewPosition = parent.getChildAdapterPosition(view);
        int indexOfColumn = viewPosition % columnCount;
        int directionBorderCount = itemCount / columnCount;
        // first index of the last row
        int indexOfDirectionBorder = columnCount * directionBorderCount - (itemCount % columnCount == 0 ? columnCount : 0);
        // Here this means the item is in the last row, from the first index of that row onward.
        boolean isLastIndexOnLine = viewPosition >= indexOfDirectionBorder;
        outRect.set((w > 0 && indexOfColumn == 0
                        && (position & BEGINNING) == BEGINNING ? (int) w : 0),
                (h > 0 && viewPosition < columnCount
                        && (position & BEGINNING) == BEGINNING ? (int) h : 0),
                (w > 0 && (((indexOfColumn < columnCount - 1) &&
                        (position & MIDDLE) == MIDDLE)
                        || ((indexOfColumn == columnCount - 1) &&
                        (position & END) == END)
                ) ? (int) w : 0),
                (h > 0 && ((!isLastIndexOnLine && (position & MIDDLE) == MIDDLE)
                        || (isLastIndexOnLine && (position & END) == END)
                ) ? (int) h : 0)
        );
    }
}
