/*
 * Wraps another RecyclerView adapter and adds at most one footer row after the source items. The
 * footer shows a loading indicator while load-more is enabled, or noDataText when the source is
 * empty. footerShown records what RecyclerView has been told, and updateFooter turns each change
 * into a single insert, remove or change at index srcAdapter.getItemCount(). Source notifications
 * are forwarded at the same positions, which is valid because the footer always sits after every
 * source item. OnLoadMoreListener reads loadMoreEnabled and loading and sets loading.
 * enableLoadMore clears it again, so the cycle runs: enableLoadMore, scroll to footer, onLoadMore,
 * load page, enableLoadMore.
 */
package com.jr.bookstore.custom;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jr.bookstore.R;

/**
 * 加载更多的包装适配器：在源适配器的数据后面加一行页脚。
 * 允许加载更多时页脚显示“加载中”；不允许加载更多且没有数据时显示 noDataText（为空则没有页脚）。
 * 源适配器的数据变化和 onAttachedToRecyclerView 都会转给它；GridLayoutManager 下页脚占满一行。
 *
 * @param <T> 源适配器
 */
@SuppressWarnings("unchecked")
public class LoadMoreAdapterWrapper<T extends RecyclerView.Adapter> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This sits next to Integer.MIN_VALUE so it is unlikely to clash with the source's own view
     * types, which getItemViewType passes through unchanged.
     */
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    private final T srcAdapter;
    private boolean loadMoreEnabled;
    /**
     * 已经通知过 onLoadMore，下一次 enableLoadMore 之前不再通知
     */
    private boolean loading;
    private String noDataText = "";
    /**
     * RecyclerView 当前知道的页脚是否存在
     */
    private boolean footerShown;

    public LoadMoreAdapterWrapper(T srcAdapter) {
        this.srcAdapter = srcAdapter;
        srcAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // On a full reset, footerShown is set directly instead of through updateFooter,
                // because notifyDataSetChanged makes RecyclerView re-read getItemCount anyway.
                footerShown = needFooter();
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
                // Source rows are announced first; the footer is then handled at its new end
                // position. Example: noDataText is set, loading is off and the source goes from 0
                // to 5 items. The footer was at 0, the insert of 0..4 pushes it to 5, and
                // updateFooter removes position 5.
                updateFooter();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
                updateFooter();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // notifyItemMoved moves a single item, so a move of several items falls back to a
                // full refresh.
                if (itemCount == 1) notifyItemMoved(fromPosition, toPosition);
                else notifyDataSetChanged();
            }
        });
    }

    public T getSrcAdapter() {
        return srcAdapter;
    }

    /**
     * 每次加载完一页后调用，同时重新允许 onLoadMore 通知
     */
    public void enableLoadMore(boolean enable) {
        loadMoreEnabled = enable;
        // Clearing loading here is what lets the scroll listener fire onLoadMore again after a
        // page has loaded.
        loading = false;
        updateFooter();
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
        updateFooter();
    }

    private boolean needFooter() {
        // Example: with load-more off and 3 source items there is no footer; with 0 items and
        // non-empty text, the footer shows that text.
        return loadMoreEnabled || (srcAdapter.getItemCount() == 0 && !TextUtils.isEmpty(noDataText));
    }

    /**
     * 按当前状态插入、移除或刷新页脚
     */
    private void updateFooter() {
        boolean show = needFooter();
        // The footer's index equals the source count: with 20 source items it sits at 20.
        int position = srcAdapter.getItemCount();
        if (show && !footerShown) {
            footerShown = true;
            notifyItemInserted(position);
        } else if (!show && footerShown) {
            footerShown = false;
            notifyItemRemoved(position);
        } else if (show) {
            notifyItemChanged(position);
        }
    }

    private boolean isFooter(int position) {
        // This uses footerShown rather than needFooter, so positions match what RecyclerView was
        // last told.
        return footerShown && position == srcAdapter.getItemCount();
    }

    @Override
    public int getItemCount() {
        return srcAdapter.getItemCount() + (footerShown ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? TYPE_FOOTER : srcAdapter.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            return new FooterHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_load_more, parent, false));
        }
        return srcAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Footers are recognised by holder type, so source holders are always bound by the source
        // adapter.
        if (holder instanceof FooterHolder) {
            FooterHolder footerHolder = (FooterHolder) holder;
            footerHolder.progressBar.setVisibility(loadMoreEnabled ? View.VISIBLE : View.GONE);
            if (loadMoreEnabled) footerHolder.textView.setText(R.string.prompt_loading);
            else footerHolder.textView.setText(noDataText);
        } else {
            srcAdapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        srcAdapter.onAttachedToRecyclerView(recyclerView);
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            final GridLayoutManager.SpanSizeLookup spanSizeLookup = layoutManager.getSpanSizeLookup();
            // The existing span lookup is wrapped, not replaced: source rows keep their spans and
            // only the footer takes the full span count.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return isFooter(position) ? layoutManager.getSpanCount() : spanSizeLookup.getSpanSize(position);
                }
            });
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        srcAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    private static class FooterHolder extends RecyclerView.ViewHolder {
        final View progressBar;
        final TextView textView;

        FooterHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progress_bar);
            textView = itemView.findViewById(R.id.tv_load_more);
        }
    }

    /**
     * 加到 RecyclerView 的滚动监听：最后一项（页脚）可见、允许加载更多且还没通知过时，通知一次 onLoadMore
     */
    public abstract static class OnLoadMoreListener extends RecyclerView.OnScrollListener {
        public abstract void onLoadMore();

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // The listener does nothing on a RecyclerView whose adapter is not a wrapper.
            if (!(recyclerView.getAdapter() instanceof LoadMoreAdapterWrapper)) return;
            LoadMoreAdapterWrapper<?> wrapper = (LoadMoreAdapterWrapper<?>) recyclerView.getAdapter();
            if (!wrapper.loadMoreEnabled || wrapper.loading) return;
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int lastVisible;
            if (layoutManager instanceof LinearLayoutManager) {
                lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            } else if (layoutManager != null && layoutManager.getChildCount() > 0) {
                // Without a LinearLayoutManager, the last child in layout order stands in for the
                // last visible item.
                lastVisible = recyclerView.getChildAdapterPosition(layoutManager.getChildAt(layoutManager.getChildCount() - 1));
            } else {
                return;
            }
            // When load-more is enabled the footer is the last item. With 20 source items the
            // count is 21, so this fires once position 20 is visible.
            if (lastVisible == wrapper.getItemCount() - 1) {
                // loading is set before posting, so scroll callbacks that arrive before the post
                // runs do not post again.
                wrapper.loading = true;
                // 滚动回调里不能改适配器数据，放到下一个消息里通知
                recyclerView.post(this::onLoadMore);
            }
        }
    }
}
