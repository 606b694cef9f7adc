/*
 * Shows a paged banner of images, given either as URLs loaded with Glide or as drawable resources,
 * with a row of dot indicators along the bottom that advances by itself. setData builds a new
 * ViewPagerAdapter and then rebuilds the dot row to match the image count. The adapter reports a
 * huge page count so paging appears to wrap, and a page-change listener maps each virtual page
 * back to an image to widen its dot. A Timer started at construction advances the pager until the
 * view is detached, and taps on a page go to the registered OnItemClickListener with that image's
 * index.
 */
package com.jr.bookstore.custom;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jr.bookstore.R;

import java.util.Timer;
import java.util.TimerTask;

public class AdPagerView extends FrameLayout {

    /**
     * Replaced on every successful setData; onPageSelected reads it to turn a virtual page into a
     * view slot.
     */
    private ViewPagerAdapter adapter;
    private ViewPager viewPager;
    private LinearLayout pagePointLayout;
    /**
     * Dot height in pixels, which is also the width of an unselected dot; the selected dot is five
     * times as wide.
     */
    private int pageNumH;
    /**
     * One dot per supplied image, not per adapter view, and null until setData succeeds; the timer
     * tick checks it before advancing.
     */
    private ImageView[] pageNumImage;
    private OnItemClickListener onItemClickListener;
    /**
     * Created only in init and cancelled in onDetachedFromWindow; a cancelled java.util.Timer
     * cannot take new tasks, so attaching the same view again does not restart auto-advance.
     */
    private Timer timer;

    public AdPagerView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public AdPagerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdPagerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Children are added in drawing order: the pager fills the frame first, then the dot row is
     * added after it so it draws on top, centred at the bottom with the dp8 dimension as its
     * margin.
     */
    private void init(Context context) {
        viewPager = new ViewPager(context);
        viewPager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.addOnPageChangeListener(new MyOnPageChangeListener());
        addView(viewPager);
        pagePointLayout = new LinearLayout(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        layoutParams.bottomMargin = (int) context.getResources().getDimension(R.dimen.dp8);
        pagePointLayout.setLayoutParams(layoutParams);
        pagePointLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(pagePointLayout);

        // The first tick comes after 5 s, then one every 3 s, on the Timer's own thread. post()
        // moves the page change onto the UI thread, because views may only be changed there. The
        // timer ends when the view leaves its window.
        (timer = new Timer()).schedule(new TimerTask() {
            @Override
            public void run() {
                post(() -> {
                    // Zero or one image leaves nothing to rotate, and a null array also covers
                    // ticks that arrive before any setData.
                    if (pageNumImage != null && pageNumImage.length > 1) {
                        // Moving to current + 1 keeps going forward because getCount reports
                        // Integer.MAX_VALUE pages whenever there are at least two views.
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }
                });
            }
        }, 5000, 3000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        timer.cancel();
    }

    /**
     * Replaces the pages and dots with the given URLs; with no arguments it only logs a warning
     * and keeps whatever was shown before.
     */
    public void setData(String... imageUrls) {
        if (imageUrls.length == 0) {
            Log.w("滚动广告图片", "图片地址数组的长度是0");
            return;
        }
        viewPager.setAdapter(adapter = new ViewPagerAdapter(getContext(), imageUrls));
        setPageNumImages(imageUrls.length);
    }

    /**
     * Same flow as the URL variant, but pages show drawable resources, and their click callbacks
     * pass null as the URL.
     */
    public void setData(@DrawableRes int... imgResIds) {
        if (imgResIds.length == 0) {
            Log.w("滚动广告图片", "图片地址数组的长度是0");
            return;
        }
        viewPager.setAdapter(adapter = new ViewPagerAdapter(getContext(), imgResIds));
        setPageNumImages(imgResIds.length);
    }

    /**
     * Rebuilds the dot row from scratch with one dot per image. The dot whose index equals the
     * pager's current item starts wide and the rest are square; for example, 3 images with current
     * item 0 give widths 5h, h, h, where h is the dp5 dimension.
     */
    private void setPageNumImages(int length) {
        pagePointLayout.removeAllViews();
        pageNumH = getResources().getDimensionPixelOffset(R.dimen.dp5);
        int margin = getResources().getDimensionPixelOffset(R.dimen.dp2);
        pageNumImage = new ImageView[length];
        for (int i = 0; i < pageNumImage.length; i++) {
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setImageResource(R.drawable.r_solid_white_corners5);
            // The current item is compared directly here, without the modulo that onPageSelected
            // applies.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(i == viewPager.getCurrentItem() ? pageNumH * 5 : pageNumH, pageNumH));
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            pagePointLayout.addView(iv, lp);
            pageNumImage[i] = iv;
            // A single image still gets a dot, but it is hidden, so no indicator shows.
            iv.setVisibility(length == 1 ? GONE : VISIBLE);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Only onPageSelected does any work; both scroll callbacks are left empty.
     */
    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * position is a virtual index that can reach Integer.MAX_VALUE. getPosition maps it back
         * to a view and the modulo to its image, so position 7 with 3 images widens dot 1.
         */
        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < pageNumImage.length; i++) {
                pageNumImage[i].getLayoutParams().width =
                        i == adapter.getPosition(position) % pageNumImage.length ? (pageNumH * 5) : pageNumH;
                // Changing the width through the existing LayoutParams does not re-measure the
                // view, so requestLayout is needed for the new width to appear.
                pageNumImage[i].requestLayout();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Creates one ImageView per image up front (two per image when there are two, so the pages on
     * both sides of the current one never share a view) and reuses it for every virtual position
     * that maps to it.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        private int w;
        private int h;
        private Context context;
        /**
         * Views indexed by getPosition. Its length is the adapter's real view count: 4 when two
         * images are given, otherwise the image count.
         */
        private ImageView[] ivArray;
        /**
         * URL for each view slot, where slot i holds image i % n. The resource constructor never
         * assigns it, so it stays null there and instantiateItem skips Glide.
         */
        private String[] imgUrlArray;

        ViewPagerAdapter(Context context, String... adImageUrls) {
            this.context = context;
            this.w = (int) getResources().getDimension(R.dimen.dp360);
            this.h = (int) getResources().getDimension(R.dimen.dp162);
            // For URLs A and B this gives four views showing A, B, A, B.
            ivArray = new ImageView[adImageUrls.length == 2 ? 4 : adImageUrls.length];
            imgUrlArray = new String[ivArray.length];
            for (int i = 0; i < ivArray.length; i++) {
                ImageView iv = new ImageView(context);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setLayoutParams(new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)));
                ivArray[i] = iv;
                imgUrlArray[i] = adImageUrls[i % adImageUrls.length];
                // idx is the image index rather than the view slot, so both views of image A
                // report position 0 when clicked.
                final int idx = i % adImageUrls.length;
                iv.setOnClickListener(view -> {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(idx, adImageUrls[idx]);
                    }
                });
            }
        }

        ViewPagerAdapter(Context context, @DrawableRes int... imgResIds) {
            this.context = context;
            this.w = (int) getResources().getDimension(R.dimen.dp360);
            this.h = (int) getResources().getDimension(R.dimen.dp162);
            ivArray = new ImageView[imgResIds.length == 2 ? 4 : imgResIds.length];
            for (int i = 0; i < ivArray.length; i++) {
                ImageView iv = new ImageView(context);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setLayoutParams(new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)));
                // Resource images are set once here, because instantiateItem only loads URLs.
                iv.setImageResource(imgResIds[i % imgResIds.length]);
                ivArray[i] = iv;
                final int idx = i % imgResIds.length;
                iv.setOnClickListener(view -> {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(idx, null);
                    }
                });
            }
            notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the view itself as the page key, so identity comparison is
            // enough.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each virtual position is reduced to a view slot. That view can still be attached
            // from an earlier position that mapped to the same slot, so it is detached before
            // being added, since a view may have only one parent.
            position = getPosition(position);
            ImageView view = ivArray[position];
            ViewParent vp = view.getParent();
            if (vp != null) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(view);
            }
            container.addView(view);
            // The URL is loaded again each time the page is instantiated, with placeholder and
            // error drawables shown while loading or on failure.
            if (imgUrlArray != null && imgUrlArray[position] != null) {
                Glide.with(view.getContext())
                        .load(imgUrlArray[position])
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.img_default_l)
                                .error(R.drawable.img_fail_l))
                        .into(view);
            }
            return view;
        }

        /**
         * Reduces a virtual position to a slot in ivArray; onPageSelected uses it too. The second
         * step handles a negative remainder: -1 with 4 views gives -1 + 4 = 3.
         */
        int getPosition(int position) {
            position = position % ivArray.length;
            return position < 0 ? position + ivArray.length : position;
        }

        /**
         * Pages are never removed here; reuse depends on instantiateItem detaching a view before
         * adding it again.
         */
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        }

        @Override
        public int getCount() {
            // With zero or one view the real count is returned, so a single image does not scroll.
            // Otherwise Integer.MAX_VALUE lets the pager keep moving forward.
            return ivArray.length <= 1 ? ivArray.length : Integer.MAX_VALUE;
        }
    }

    /**
     * position is the image's index in the array given to setData, and imageUrl is null for
     * drawable pages.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, String imageUrl);
    }
}
