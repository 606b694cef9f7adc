/*
 * Shows a flat list of chapters as an indented tree. Each BookContent is wrapped in a
 * ContentWrapper. After every setData or non-empty addData, checkRelationShip links each entry to
 * the entries whose pid equals its id, and checkDepth counts the parent steps up to a root. Rows
 * are plain TextViews built in code. Depth sets the indent; roots are bold in the primary color
 * and nested entries use the secondary color. A click resolves the row to its first leaf through
 * getContent and hands that chapter to the listener.
 */
package com.jr.bookstore.book;

import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jr.bookstore.R;
import com.jr.bookstore.model.BookContent;

import java.util.ArrayList;

/**
 * @Description: 目录适配器。
 */

public class ContentsAdapter extends RecyclerView.Adapter<ContentsAdapter.MyHolder>
{
    public interface OnContentClickListener
    {
        void onContentClick(BookContent bookContent);
    }

    private ArrayList<ContentWrapper> data;
    private OnContentClickListener onContentClickListener;

    private int primaryTextColor, secondaryTextColor;

    /**
     * Tree node around one chapter. parent and children come from pid/id matches, and depth counts
     * the steps up to a root.
     */
    private class ContentWrapper
    {
        private BookContent self;
        private ContentWrapper parent;
        private ArrayList<ContentWrapper> children;
        private int depth;

        ContentWrapper(BookContent self)
        {
            this.self = self;
        }
    }

    public ContentsAdapter(OnContentClickListener onContentClickListener)
    {
        data = new ArrayList<>();
        this.onContentClickListener = onContentClickListener;
    }

    public void setData(ArrayList<BookContent> contents)
    {
        data = toWrapper(contents);
        checkRelationShip();
        checkDepth();
        notifyDataSetChanged();
    }

    public void addData(ArrayList<BookContent> contents)
    {
        ArrayList<ContentWrapper> cwList = toWrapper(contents);
        if (!cwList.isEmpty())
        {
            data.addAll(cwList);
            // Linking runs over the whole list, so a child arriving on a later page is linked to a
            // parent loaded earlier.
            checkRelationShip();
            checkDepth();
            notifyDataSetChanged();
        }
    }

    /**
     * Always returns a new list, empty for null or empty input. This lets addData test isEmpty and
     * means setData never stores null.
     */
    private ArrayList<ContentWrapper> toWrapper(ArrayList<BookContent> srcList)
    {
        ArrayList<ContentWrapper> list;
        if (srcList != null && !srcList.isEmpty())
        {
            list = new ArrayList<>();
            for (BookContent bookContent : srcList) list.add(new ContentWrapper(bookContent));
        } else
        {
            list = new ArrayList<>();
        }
        return list;
    }

    private void checkRelationShip()
    {
        // Compares every pair of entries, so cost grows with the square of the list size. If
        // several entries share an id, a child's parent ends up being the last of them in list
        // order.
        for (ContentWrapper parent : data)
        {
            for (ContentWrapper child : data)
            {
                if (TextUtils.equals(child.self.getPid(), parent.self.getId()))
                {
                    if (parent.children == null) parent.children = new ArrayList<>();// null check.
                    parent.children.add(child);// -> [parent]
                    child.parent = parent;// self -> [parent]
                }
            }
        }
    }

    private void checkDepth()
    {
        for (ContentWrapper contentWrapper : data)
        {
            contentWrapper.depth = 0;
            // Walks parent links up to a root. For example, a chapter under a section under a
            // volume with no parent gets depth 2.
            for (ContentWrapper node = contentWrapper; node.parent != null; node = node.parent) contentWrapper.depth++;
        }
    }

    /**
     * Descends through first children until reaching an entry with none. For example, clicking a
     * volume whose first section begins with chapter 1 yields chapter 1, not the volume.
     */
    private BookContent getContent(ContentWrapper contentWrapper)
    {
        if (contentWrapper.children != null && !contentWrapper.children.isEmpty())
            return getContent(contentWrapper.children.get(0));
        else return contentWrapper.self;
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType)
    {
        int verticalPadding = viewGroup.getResources().getDimensionPixelOffset(R.dimen.dp13);
        int horizontalPadding = viewGroup.getResources().getDimensionPixelOffset(R.dimen.dp15);

        TextView textView = new TextView(viewGroup.getContext());
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        textView.setGravity(GravityCompat.START);
        TextViewCompat.setTextAppearance(textView, R.style.textPrimary);

        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectableItemBackground to a drawable for touch feedback. From API
        // 23 it is set as the foreground, since View.setForeground exists only from that level;
        // older devices get it as the background.
        viewGroup.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        TypedArray typedArray = viewGroup.getContext().getTheme().obtainStyledAttributes(outValue.resourceId, new int[]{android.R.attr.selectableItemBackground});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            textView.setForeground(typedArray.getDrawable(0));
        else
            textView.setBackground(typedArray.getDrawable(0));

        // Colors are read once, when the first holder is created; 0 marks them as not yet loaded.
        if (secondaryTextColor == 0)
        {
            secondaryTextColor = ContextCompat.getColor(viewGroup.getContext(), R.color.textSecondary);
            primaryTextColor = ContextCompat.getColor(viewGroup.getContext(), R.color.textPrimary);
        }
        return new MyHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder viewHolder, int position)
    {
        ContentWrapper contentWrapper = data.get(position);

        StringBuilder newCaption = new StringBuilder();
        // Two spaces per depth level, so depth 2 gives four leading spaces.
        for (int j = 0; j < contentWrapper.depth; j++) newCaption.append("  ");
        newCaption.append(contentWrapper.self.getTitle());
        ((TextView) viewHolder.itemView).setText(newCaption.toString());

        ((TextView) viewHolder.itemView).setTextColor(contentWrapper.depth > 0 ? secondaryTextColor : primaryTextColor);
        ((TextView) viewHolder.itemView).setTypeface(contentWrapper.depth > 0 ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }

    class MyHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        MyHolder(View itemView)
        {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if (onContentClickListener != null)
            {
                // A NO_POSITION click, which happens while the row is leaving the list, is ignored
                // rather than indexing with -1.
                final int pos = getLayoutPosition();
                if (pos != RecyclerView.NO_POSITION)
                    onContentClickListener.onContentClick(ContentsAdapter.this.getContent(data.get(pos)));
            }
        }
    }
}
