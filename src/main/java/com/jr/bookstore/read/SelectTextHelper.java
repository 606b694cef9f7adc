/*
 * Lets a reader long-press a TextView to select a run of its text, drag two handle popups to
 * resize it, and act on it through a floating bar with two buttons. A long press becomes the
 * half-open range [startPos, endPos), painted by one reused BackgroundColorSpan. Each handle and
 * the bar are PopupWindows placed from the TextView's Layout. Dragging a handle moves one end of
 * the range, repaints the span and moves that popup; lifting it shows the bar again. The text must
 * already be laid out before a selection is shown, since the handles and bar read
 * textView.getLayout() without a check.
 */
package com.jr.bookstore.read;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jr.bookstore.R;

/**
 * 选择Text的帮助类
 * 说明：
 * 1、对外只提供“颜色、大小设置”的配置
 * 2、PopupWindow分别为游标View和操作区View
 */
class SelectTextHelper {

    /**
     * Receives the result of the bar's two buttons: onCopy gets the raw selected characters,
     * onNote gets a start offset into the TextView's text and the selection with leading and
     * trailing spaces and line breaks trimmed.
     */
    interface OnOperateListener {
        void onCopy(CharSequence text);

        void onNote(int start, String text);
    }

    /**
     * The constructor always overwrites these three with the Builder's values, whose defaults are
     * the same numbers; cursorHandleSize is the handle circle's diameter in pixels.
     */
    private int cursorHandleColor = 0xFF1379D6;
    private int selectedBgColor = 0xFFAFE1F4;
    private float cursorHandleSize = 24.0F;

    /**
     * One span object serves every selection: calling setSpan with a span that is already attached
     * moves it, so only one highlight exists at a time, and clearSelect removes that same object.
     */
    private BackgroundColorSpan bgColorSpan;
    private CursorHandle startCursor;
    private CursorHandle endCursor;
    private OperateWindow operateWindow;
    /**
     * Half-open character range into textView's text, shared by the handles, the bar and the
     * listener callbacks; updateCursor refuses moves that would make startPos reach endPos.
     */
    private int startPos, endPos;
    private TextView textView;
    private OnOperateListener onOperateListener;

    /**
     * Collects options before the helper exists; build() passes itself to the private constructor,
     * which copies every field and then runs init().
     */
    static class Builder {
        private TextView textView;
        private int cursorHandleColor = 0xFF1379D6;
        private int selectedBgColor = 0xFFAFE1F4;
        private float cursorHandleSize = 24.0F;
        private OnOperateListener onOperateListener;

        Builder(TextView textView) {
            this.textView = textView;
        }

        Builder setCursorHandleColor(@ColorInt int cursorHandleColor) {
            this.cursorHandleColor = cursorHandleColor;
            return this;
        }

        Builder setCursorHandleSize(float cursorHandleSize) {
            this.cursorHandleSize = cursorHandleSize;
            return this;
        }

        Builder setSelectedColor(@ColorInt int selectedBgColor) {
            this.selectedBgColor = selectedBgColor;
            return this;
        }

        Builder setOnOperateListener(OnOperateListener onOperateListener) {
            this.onOperateListener = onOperateListener;
            return this;
        }

        SelectTextHelper build() {
            return new SelectTextHelper(this);
        }
    }

    private SelectTextHelper(Builder builder) {
        textView = builder.textView;
        cursorHandleColor = builder.cursorHandleColor;
        selectedBgColor = builder.selectedBgColor;
        cursorHandleSize = builder.cursorHandleSize;
        onOperateListener = builder.onOperateListener;
        init();
    }

    private void init() {
        // Setting the text again as SPANNABLE makes getText() return a Spannable, which selectText
        // and clearSelect need to attach and remove the highlight; the bar popup is built once
        // here and reused.
        textView.setText(textView.getText(), TextView.BufferType.SPANNABLE);
        operateWindow = new OperateWindow();
    }

    /**
     * x and y go straight to getPreciseOffset, so they are read as coordinates in the TextView's
     * layout space.
     */
    void onLongClick(float x, float y) {
        showSelect(x, y);
    }

    /**
     * 获取textView的偏移位置，以便设置更加精确的背景
     */
    private int getPreciseOffset(TextView textView, int x, int y) {
        // Stays -1 when the TextView has no layout yet.
        int offset = -1;

        Layout layout = textView.getLayout();
        if (layout != null) {
            int line = layout.getLineForVertical(y - textView.getLineHeight());    //减掉一行行高的位置，(测量x时)防止不是选择的文本内容却被选择了
            offset = layout.getOffsetForHorizontal(line, x);

            // getOffsetForHorizontal returns the nearest character boundary, which may lie right
            // of x; if so, step one character left so the offset is the character under the
            // finger. Example: x = 50 with boundaries at 40 and 55 picks 55, which is greater than
            // 50, so the result moves back to the boundary at 40.
            int offsetX = (int) layout.getPrimaryHorizontal(offset);
            if (offsetX > x) {
                offset = layout.getOffsetToLeftOf(offset);
            }
        }

        return offset;
    }

    /**
     * Removes the highlight and hides both handles and the bar; the handles stay null until the
     * first selection, while the bar exists from init(). startPos and endPos keep their values,
     * which onClick reads after calling this.
     */
    void clearSelect() {
        Spannable text = null;
        if (textView.getText() instanceof Spannable) {
            text = (Spannable) textView.getText();
        }
        if (text != null) {
            text.removeSpan(bgColorSpan);
        }
        if (startCursor != null) {
            startCursor.dismiss();
        }
        if (endCursor != null) {
            endCursor.dismiss();
        }
        operateWindow.dismiss();
    }

    private void showSelect(float x, float y) {
        // Empty text has no character to select.
        if (textView.getText().length() == 0) return;
        startPos = getPreciseOffset(textView, (int) x, (int) y);
        // A press past the last character is clamped to it, so the first selection is one
        // character inside the text: length 10 and offset 10 give [9, 10).
        if (startPos >= textView.getText().length()) {
            startPos = textView.getText().length() - 1;
        }
        endPos = startPos + 1;

        selectText(startPos, endPos);
    }

    /**
     * The parameters shadow the fields, while showCursorHandle and the bar read the fields, so
     * both callers pass the field values.
     */
    private void selectText(int startPos, int endPos) {
        Spannable text = null;
        if (textView.getText() instanceof Spannable) {
            text = (Spannable) textView.getText();
        }
        if (text == null || text.length() == 0) return;
        if (bgColorSpan == null) {
            bgColorSpan = new BackgroundColorSpan(selectedBgColor);
        }
        // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the start joins the highlight and text
        // inserted at the end does not.
        text.setSpan(bgColorSpan, startPos, endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        showCursorHandle();
        operateWindow.show();
    }

    private void showCursorHandle() {
        if (startCursor == null) {
            startCursor = new CursorHandle(true);
        }
        if (endCursor == null) {
            endCursor = new CursorHandle(false);
        }

        // Each handle goes to its boundary's x and the bottom of that boundary's line, both in
        // layout coordinates; CursorHandle.show adds the TextView's window position and padding.
        Layout layout = textView.getLayout();
        startCursor.show((int) layout.getPrimaryHorizontal(startPos), layout.getLineBottom(layout.getLineForOffset(startPos)));
        endCursor.show((int) layout.getPrimaryHorizontal(endPos), layout.getLineBottom(layout.getLineForOffset(endPos)));
    }

    /**
     * Non-focusable popup holding the two buttons; its size is measured once in the constructor so
     * show() can centre it and place it below or above the selection.
     */
    private class OperateWindow implements View.OnClickListener {

        private int width, height;
        private PopupWindow popupWindow;

        OperateWindow() {
            View operateView = LayoutInflater.from(textView.getContext()).inflate(R.layout.zzz_select_text_helper_operation,
                    (ViewGroup) textView.getParent(), false);

            // Measured with UNSPECIFIED specs before any popup exists, so width and height are the
            // view's natural size.
            operateView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            width = operateView.getMeasuredWidth();
            height = operateView.getMeasuredHeight();

            popupWindow = new PopupWindow(operateView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popupWindow.setClippingEnabled(false);        //允许超出屏幕范围
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.setElevation(operateView.getResources().getDimension(R.dimen.dp5));            //兼容5.0+的阴影效果
            }
            operateView.findViewById(R.id.b_operation_0).setOnClickListener(this);
            operateView.findViewById(R.id.b_operation_1).setOnClickListener(this);
        }

        void show() {
            int[] outLocation = new int[2];
            textView.getLocationInWindow(outLocation);
            Layout layout = textView.getLayout();
            // y is the bar's top: the bottom of endPos's line in window coordinates, plus top
            // padding and one bar height.
            int y = layout.getLineBottom(layout.getLineForOffset(endPos)) + outLocation[1] + textView.getPaddingTop() + height;
            // If that is within one bar height of the screen bottom, the bar moves above the start
            // line by one bar and one line height. Example: screen 1920, height 100,
            // below-position 1850 > 1820, so the above-position is used.
            if (y > textView.getResources().getDisplayMetrics().heightPixels - height) {
                y = layout.getLineBottom(layout.getLineForOffset(startPos)) + outLocation[1] + textView.getPaddingTop() - height - textView.getLineHeight();
            }
            // When the above-position is negative as well, the bar is centred vertically on the
            // screen.
            if (y < 0) {
                y = textView.getResources().getDisplayMetrics().heightPixels / 2 - height / 2;
            }

            // Horizontally the bar is always centred on the screen, wherever the selection sits.
            popupWindow.showAtLocation(textView, Gravity.NO_GRAVITY,
                    textView.getResources().getDisplayMetrics().widthPixels / 2 - width / 2, y);
        }

        void dismiss() {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }

        @Override
        public void onClick(View v) {
            // clearSelect runs first but leaves startPos and endPos intact, so the callbacks below
            // still read the chosen range.
            clearSelect();
            if (onOperateListener == null) return;

            if (v.getId() == R.id.b_operation_0) {
                onOperateListener.onCopy(textView.getText().subSequence(startPos, endPos));
            } else if (v.getId() == R.id.b_operation_1) {
                CharSequence charSequence = textView.getText().subSequence(startPos, endPos);
                //去掉首尾的换行和空格，重新确定起始和结束标记
                int i = 0;
                // Move startPos past leading '\n', '\r' and ' '. Example: [10, 16) holding "  ab
                // \n" finds 'a' at i = 2, so startPos becomes 12. If every character is whitespace
                // no break happens and startPos is unchanged.
                for (; i < charSequence.length(); i++) {
                    char c = charSequence.charAt(i);
                    if (c != '\n' && c != '\r' && c != ' ') {
                        startPos += i;
                        break;
                    }
                }
                charSequence = textView.getText().subSequence(startPos, endPos);
                // Then pull endPos back past trailing whitespace of the narrowed range: [12, 16)
                // holding "ab \n" finds 'b' at i = 1, so endPos drops by 4 - 1 - 1 = 2 to 14,
                // giving "ab".
                for (i = charSequence.length() - 1; i >= 0; i--) {
                    char c = charSequence.charAt(i);
                    if (c != '\n' && c != '\r' && c != ' ') {
                        endPos -= charSequence.length() - 1 - i;
                        break;
                    }
                }

                // The trimmed startPos and endPos stay in the fields after the callback.
                onOperateListener.onNote(startPos, textView.getText().subSequence(startPos, endPos).toString());
            }
        }
    }

    /**
     * A small View inside its own PopupWindow: a circle with one filled quarter square whose outer
     * corner lands on the selection boundary at the line bottom, top-right for the start handle
     * and top-left for the end handle.
     */
    private class CursorHandle extends View {

        private Paint paint;
        private PopupWindow popupWindow;

        /**
         * With the default size 24 the radius is 12, the popup is 24 + 2 * 25 = 74 wide and 24 +
         * 25 / 2 = 36 tall.
         */
        private int circleRadius = (int) (cursorHandleSize / 2);
        private int width = circleRadius * 2, height = circleRadius * 2;
        private int padding = 25;    //增大内边距，防止因为绘制图形的“抗锯齿”导致图形边缘被截取住

        private final boolean start;
        private int[] tvOutLocation = new int[2];
        /**
         * This handle's y in the TextView's layout space; each handle reads the other's to stop
         * the two crossing vertically.
         */
        private int touchY;

        CursorHandle(boolean start) {
            super(textView.getContext());
            this.start = start;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(cursorHandleColor);

            popupWindow = new PopupWindow(this);
            popupWindow.setClippingEnabled(false);  //此处设为false，保证圆下部分不会被屏幕切掉
            popupWindow.setWidth(width + padding * 2);
            popupWindow.setHeight(height + padding / 2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.setElevation(getResources().getDimension(R.dimen.dp5));            //兼容5.0+的阴影效果
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The circle sits padding pixels in from the left; the square fills the quarter
            // nearest the boundary so the shape points at it.
            canvas.drawCircle(circleRadius + padding, circleRadius, circleRadius, paint);
            if (start) {
                canvas.drawRect(circleRadius + padding, 0, circleRadius * 2 + padding, circleRadius, paint);
            } else {
                canvas.drawRect(padding, 0, circleRadius + padding, circleRadius, paint);
            }
            super.onDraw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every event is consumed so the whole drag stays with this handle; the bar is hidden
            // while dragging and shown again on release or cancel.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    operateWindow.dismiss();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Raw screen coordinates are shifted left and up by one handle size before
                    // being mapped to a text offset.
                    updateCursor((int) event.getRawX() - width, (int) event.getRawY() - height);
                    operateWindow.dismiss();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    operateWindow.show();
                    break;
            }
            return true;
        }

        /**
         * 展示游标view
         *
         * @param x 视图x坐标
         * @param y 视图y坐标
         */
        void show(int x, int y) {
            // touchY keeps the layout y while the popup goes to window coordinates; the start
            // handle shifts left by its width so its corner, not its left edge, meets x.
            touchY = y;
            textView.getLocationInWindow(tvOutLocation);
            int addX = start ? width : 0;
            popupWindow.showAtLocation(textView, Gravity.NO_GRAVITY, x - addX + getExtraX(), touchY + getExtraY());
        }

        void dismiss() {
            popupWindow.dismiss();
        }

        void updateCursor(int x, int y) {
            // x and y are on the screen: less the TextView's place and padding they are in its
            // layout, where getPreciseOffset and the handles' touchY work.
            int[] onScreen = new int[2];
            textView.getLocationOnScreen(onScreen);
            x -= onScreen[0] + textView.getPaddingLeft();
            touchY = y - onScreen[1] - textView.getPaddingTop();
            if (start) {        //防止开始游标拖动超过结束游标
                if (touchY > endCursor.touchY) {
                    touchY = endCursor.touchY;
                }
            } else {				//防止结束游标拖动超过开始游标
                if (touchY < startCursor.touchY) {
                    touchY = startCursor.touchY;
                }
            }

            if (start) {
                int tempPos = getPreciseOffset(textView, x, touchY);
                // A drag that would reach or pass the other end is ignored, which keeps startPos
                // below endPos and the selection non-empty.
                if (tempPos >= endPos) return;
                startPos = tempPos;
            } else {
                int tempPos = getPreciseOffset(textView, x, touchY);
                if (tempPos <= startPos) return;
                endPos = tempPos;
            }

            selectText(startPos, endPos);        //更新选择器的位置
            // tvOutLocation is refreshed before getExtraX and getExtraY read it.
            textView.getLocationInWindow(tvOutLocation);
            Layout layout = textView.getLayout();
            if (start) {
                // Width and height of -1 keep the popup's current size; the positions repeat
                // show()'s arithmetic.
                popupWindow.update(
                        (int) layout.getPrimaryHorizontal(startPos) - width + getExtraX(),
                        layout.getLineBottom(layout.getLineForOffset(startPos)) + getExtraY(),
                        -1, -1);
            } else {
                popupWindow.update(
                        (int) layout.getPrimaryHorizontal(endPos) + getExtraX(),
                        layout.getLineBottom(layout.getLineForOffset(endPos)) + getExtraY(),
                        -1, -1);
            }
            invalidate();
        }

        int getExtraX() {
            // Turns a layout x into the popup's window x: add the TextView's window x and left
            // padding, minus the popup padding that the drawing starts in from.
            return tvOutLocation[0] - padding + textView.getPaddingLeft();
        }

        int getExtraY() {
            return tvOutLocation[1] + textView.getPaddingTop();
        }
    }
}
