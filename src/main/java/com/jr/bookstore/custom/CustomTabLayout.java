/*
 * Builds a horizontal row of equal-width tabs, each an icon stacked over a label, and keeps at
 * most one tab selected. addTab creates a tab whose icon and text colour switch with the selected
 * state, and routes its click through a veto check into setSelected. setSelected restyles every
 * tab, records the index so re-selecting the same tab is ignored, and then notifies the listener.
 * Text colours are copied into each tab when it is created, so they come from the XML attributes
 * read in init.
 */
package com.jr.bookstore.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jr.bookstore.R;

public class CustomTabLayout extends LinearLayout {

    private OnTabSelectedListener onTabSelectedListener;
    /**
     * -1 means nothing is selected yet, so the first setSelected with a valid index always goes
     * through.
     */
    private int currentSelected;
    /**
     * Without attributes, as with the one-argument constructor, all four stay 0, which is a fully
     * transparent colour.
     */
    private int selectedTextColor, unselectedTextColor,
            selectedBackgroundColor, unselectedBackgroundColor;

    public CustomTabLayout(Context context) {
        super(context);
        init(context, null);
    }

    public CustomTabLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomTabLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        currentSelected = -1;
        if (attrs != null) {
            // An attribute that is not set falls back to gray text or a transparent background;
            // recycle must come after all reads.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomTabLayout);
            selectedTextColor = ta.getColor(R.styleable.CustomTabLayout_selectedTextColor, Color.GRAY);
            unselectedTextColor = ta.getColor(R.styleable.CustomTabLayout_unselectedTextColor, Color.GRAY);
            selectedBackgroundColor = ta.getColor(R.styleable.CustomTabLayout_selectedBackgroundColor, Color.TRANSPARENT);
            unselectedBackgroundColor = ta.getColor(R.styleable.CustomTabLayout_unselectedBackgroundColor, Color.TRANSPARENT);
            ta.recycle();
        }
    }

    public void addTab(@DrawableRes int unselectedIconResId, @DrawableRes int selectedIconResId, CharSequence text) {
        int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.dp5);
        // Zero width with weight 1 divides the row equally among all tabs.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(lp);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(padding, padding, padding, padding);
        linearLayout.setGravity(Gravity.CENTER);
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Both state lists react to the selected flag on the icon and label views themselves,
        // which setSelected sets on each child rather than on the tab container.
        stateListDrawable.addState(new int[]{-android.R.attr.state_selected}, ContextCompat.getDrawable(getContext(), unselectedIconResId));
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, ContextCompat.getDrawable(getContext(), selectedIconResId));
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, getContext().getResources().getDimensionPixelOffset(R.dimen.dp25)));
        imageView.setAdjustViewBounds(true);
        imageView.setImageDrawable(stateListDrawable);
        linearLayout.addView(imageView);
        // Built from the current colour fields, so changing those fields later does not restyle
        // tabs that already exist.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_selected}, new int[]{android.R.attr.state_selected}},
                new int[]{unselectedTextColor, selectedTextColor});
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView.setText(text);
        textView.setTextColor(colorStateList);
        linearLayout.addView(textView);
        addView(linearLayout);
        // The index this tab received when it was added, captured for its click handler.
        final int idx = getChildCount() - 1;
        linearLayout.setOnClickListener(view -> {
            // The listener can veto a click by returning false from onTabPreSelected; with no
            // listener set, every click selects the tab.
            if (onTabSelectedListener == null || onTabSelectedListener.onTabPreSelected(idx)) {
                setSelected(idx);
            }
        });
    }

    /**
     * An index that is already selected or out of range is ignored, so onTabSelected fires only on
     * a real change. Otherwise every tab is restyled, not just the old and new ones.
     */
    public void setSelected(int tabIndex) {
        if (currentSelected == tabIndex || tabIndex < 0 ||
                tabIndex >= getChildCount()) return;
        boolean isSelected;
        LinearLayout lo;
        for (int i = 0; i < getChildCount(); i++) {
            isSelected = i == tabIndex;
            lo = (LinearLayout) getChildAt(i);
            lo.setBackgroundColor(isSelected ? selectedBackgroundColor : unselectedBackgroundColor);
            // Child 0 is the icon and child 1 is the label, matching the order addTab adds them.
            lo.getChildAt(0).setSelected(isSelected);
            lo.getChildAt(1).setSelected(isSelected);
        }
        currentSelected = tabIndex;
        if (onTabSelectedListener != null) {
            // Called after the new state is applied and recorded, so the listener sees the updated
            // tabs.
            onTabSelectedListener.onTabSelected(tabIndex);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        this.onTabSelectedListener = onTabSelectedListener;
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int tabIndex);
        /**
         * Defaults to true, so an implementer only needs onTabSelected to accept every click.
         */
        default boolean onTabPreSelected(int tabIndex) {
            return true;
        }
    }
}
