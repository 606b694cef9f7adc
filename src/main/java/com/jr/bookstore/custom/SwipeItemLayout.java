/*
 * A two-child row: the content fills the row and the menu is laid out just past its right edge.
 * Moving the layout's own scrollX between 0 and getMenuWidth slides the menu into view.
 * OnSwipeItemTouchListener, added to the RecyclerView, decides when a move is a horizontal swipe.
 * It calls dragBy while the finger moves and smoothOpen on release, and remembers one open item to
 * close when a touch lands elsewhere. scrollX is clamped in dragBy and onLayout, and reset to 0 on
 * detach, so a recycled row shows closed.
 */
package com.jr.bookstore.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 可侧滑的列表项：第一个子 View 是内容（占满宽度），第二个是菜单（如删除按钮），排在内容右边，
 * 向左拖动内容时露出菜单。拖动由加到 RecyclerView 上的 {@link OnSwipeItemTouchListener} 处理。
 */
public class SwipeItemLayout extends ViewGroup {
    /**
     * The running open or close animation is cancelled before any new drag or animation, so two
     * never write scrollX at once.
     */
    private ValueAnimator animator;

    public SwipeItemLayout(Context context) {
        super(context);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        // The row's size comes from the content child alone; the menu never changes the row's
        // width or height.
        measureChildWithMargins(content, widthMeasureSpec, 0, heightMeasureSpec, 0);
        MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
        int width = resolveSize(content.getMeasuredWidth() + lp.leftMargin + lp.rightMargin
                + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(content.getMeasuredHeight() + lp.topMargin + lp.bottomMargin
                + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        View menu = getChildAt(1);
        if (menu != null) {
            // 菜单与内容等高，宽度按它自己的布局参数
            MarginLayoutParams mlp = (MarginLayoutParams) menu.getLayoutParams();
            int menuHeight = height - getPaddingTop() - getPaddingBottom() - mlp.topMargin - mlp.bottomMargin;
            // An UNSPECIFIED width lets the menu use its wrap_content or exact width. Its height
            // is forced to the row's inner height minus its margins; for example, a 120px row with
            // no padding or margins gives a menu exactly 120px tall.
            menu.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    mlp.leftMargin + mlp.rightMargin, mlp.width),
                    MeasureSpec.makeMeasureSpec(Math.max(0, menuHeight), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = getChildAt(0);
        MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
        int left = getPaddingLeft() + lp.leftMargin;
        int top = getPaddingTop() + lp.topMargin;
        content.layout(left, top, left + content.getMeasuredWidth(), top + content.getMeasuredHeight());
        View menu = getChildAt(1);
        if (menu != null) {
            MarginLayoutParams mlp = (MarginLayoutParams) menu.getLayoutParams();
            // The menu starts right of the content and its margins, which puts it outside the
            // visible bounds while scrollX is 0.
            int menuLeft = content.getRight() + lp.rightMargin + mlp.leftMargin;
            int menuTop = getPaddingTop() + mlp.topMargin;
            menu.layout(menuLeft, menuTop, menuLeft + menu.getMeasuredWidth(), menuTop + menu.getMeasuredHeight());
        }
        // If the menu became narrower on relayout, scroll is pulled back so no blank gap shows
        // past it.
        if (getScrollX() > getMenuWidth()) scrollTo(getMenuWidth(), 0);
    }

    /**
     * 菜单连同左右外边距的宽度，即最多能向左拖动的距离
     */
    int getMenuWidth() {
        // Example: a 200px menu with 10px left and right margins gives 220.
        View menu = getChildAt(1);
        if (menu == null) return 0;
        MarginLayoutParams mlp = (MarginLayoutParams) menu.getLayoutParams();
        return menu.getMeasuredWidth() + mlp.leftMargin + mlp.rightMargin;
    }

    boolean isOpen() {
        // Any nonzero scroll counts as open, including a partly revealed menu.
        return getScrollX() > 0;
    }

    void dragBy(int dx) {
        stopAnimation();
        // A positive dx reveals more menu. The result is clamped to 0..menu width; for example,
        // with a 220 menu, scroll 200 and dx 50 give 220.
        scrollTo(Math.max(0, Math.min(getMenuWidth(), getScrollX() + dx)), 0);
    }

    void smoothOpen(boolean open) {
        stopAnimation();
        // The animation starts from the current scrollX, so releasing mid-drag continues from
        // where the finger left off.
        animator = ValueAnimator.ofInt(getScrollX(), open ? getMenuWidth() : 0).setDuration(200);
        animator.addUpdateListener(animation -> scrollTo((Integer) animation.getAnimatedValue(), 0));
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * 移出窗口（被回收复用）时恢复关闭状态
     */
    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        // Scroll is reset on detach, so a recycled view is reused closed.
        scrollTo(0, 0);
        super.onDetachedFromWindow();
    }

    /**
     * 加给 RecyclerView：把横向拖动交给按下的 SwipeItemLayout，松手时按位置或速度打开或关闭；
     * 按下别的列表项时关闭已打开的项，点击已打开项的内容部分只关闭它。
     */
    public static class OnSwipeItemTouchListener implements RecyclerView.OnItemTouchListener {
        /**
         * touchSlop is how many pixels a finger must travel before a move counts as a drag.
         */
        private final int touchSlop;
        /**
         * minFlingVelocity is in pixels per second, matching computeCurrentVelocity(1000) below.
         */
        private final int minFlingVelocity;
        private SwipeItemLayout touchedItem;
        /**
         * openItem is the item left open after the last release; only one is tracked.
         */
        private SwipeItemLayout openItem;
        private float downX, downY, lastX;
        private boolean dragging;
        private VelocityTracker velocityTracker;

        public OnSwipeItemTouchListener(Context context) {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            touchSlop = configuration.getScaledTouchSlop();
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = e.getX();
                    downY = e.getY();
                    dragging = false;
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    // This is null when the touch is not on a SwipeItemLayout that is a direct
                    // child of the list.
                    touchedItem = child instanceof SwipeItemLayout ? (SwipeItemLayout) child : null;
                    // An open item is closed as soon as a touch lands anywhere else, including
                    // empty space.
                    if (openItem != null && openItem != touchedItem) {
                        openItem.smoothOpen(false);
                        openItem = null;
                    }
                    // One VelocityTracker is reused across gestures and cleared at each down.
                    if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
                    velocityTracker.clear();
                    velocityTracker.addMovement(e);
                    // Returning false on down lets the RecyclerView and the row's own views still
                    // receive the gesture.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (velocityTracker != null) velocityTracker.addMovement(e);
                    float dx = e.getX() - downX;
                    // A row must have been touched, the list must not already be scrolling, and
                    // the move must pass the slop and be more horizontal than vertical. With slop
                    // 16, dx 20 and dy 5 start a drag; dx 20 and dy 25 leave the gesture to the
                    // list.
                    if (touchedItem != null && rv.getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING
                            && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(e.getY() - downY)) {
                        dragging = true;
                        // lastX restarts here, so the slop distance is not applied as a jump on
                        // the first dragBy.
                        lastX = e.getX();
                        // The list's parent is told not to steal the swipe, for example a
                        // horizontally paging container.
                        if (rv.getParent() != null) rv.getParent().requestDisallowInterceptTouchEvent(true);
                        // Returning true sends the rest of the gesture to onTouchEvent instead of
                        // the children.
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                    // 点在已打开项的内容部分（不是菜单）：只关闭它，不当作点击
                    if (touchedItem != null && touchedItem == openItem
                            && e.getX() < touchedItem.getRight() - touchedItem.getScrollX()) {
                        openItem.smoothOpen(false);
                        openItem = null;
                        // Consuming the up stops the content's click from firing while it closes.
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            if (!dragging || touchedItem == null) return;
            if (velocityTracker != null) velocityTracker.addMovement(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // Moving the finger left makes lastX - x positive, which increases scroll and
                    // reveals the menu.
                    touchedItem.dragBy((int) (lastX - e.getX()));
                    lastX = e.getX();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    float velocityX = 0;
                    if (velocityTracker != null) {
                        velocityTracker.computeCurrentVelocity(1000);
                        velocityX = velocityTracker.getXVelocity();
                    }
                    // A fast fling decides by direction, with leftward (negative) velocity
                    // opening. Otherwise the item opens if more than half is revealed: with a 220
                    // menu, scroll 120 opens and 100 closes.
                    boolean open = Math.abs(velocityX) > minFlingVelocity ? velocityX < 0
                            : touchedItem.getScrollX() > touchedItem.getMenuWidth() / 2;
                    touchedItem.smoothOpen(open);
                    // This item is recorded so the next down elsewhere closes it.
                    openItem = open ? touchedItem : null;
                    dragging = false;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            // 子 View 要自己处理这次触摸（如横向滚动），不再拖动列表项
            if (disallowIntercept) touchedItem = null;
        }
    }
}
