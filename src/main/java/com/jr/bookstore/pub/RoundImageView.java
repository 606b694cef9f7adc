/*
 * Draws its image clipped to a rounded rectangle or, when cornerSize is negative, to a shape whose
 * corner radius is half the longer side, optionally framed by a ring of the background colour.
 * Each image setter keeps the source as a Bitmap in srcBitmap and clears the cached bitmap, and
 * onLayout clears it too. onDraw then rebuilds the cache lazily from the content size minus the
 * ring on both sides. createRoundImage scales the source by the scale type into a masked bitmap,
 * and createResultImageWithRing pads it back out by ringSize with a background border.
 */
package com.jr.bookstore.pub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * 圆角＋环形
 */
public class RoundImageView extends AppCompatImageView {
    // 圆角尺寸, 负数:圆形, 0：直角
    private float cornerSize;
    /**
     * Width in pixels of the border on every side; 0 skips the border, and it is subtracted twice
     * from each content dimension before the image is built.
     */
    private float ringSize; // 环形尺寸
    /**
     * Fill colour of both the mask and the ring, as an ARGB int; the image only shows where this
     * fill has alpha, because the image is drawn with SRC_IN.
     */
    private int bgColor; // 背景色

    /**
     * Cached output sized to the content area and rebuilt in onDraw whenever it is null; neither
     * bitmap field has an initializer, so a value stored by an overridden setter during the
     * superclass constructor is kept.
     */
    private Bitmap bitmap;
    private Bitmap srcBitmap;

    public RoundImageView(Context context) {
        super(context);
        init();
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Defaults are a negative corner size for the half-longer-side radius, -1 (opaque white as an
     * ARGB int) and a one-pixel ring.
     */
    private void init(){
        cornerSize = -1;
        bgColor = -1;
        ringSize = 1;
    }

    /**
     * None of the three setters clears the cached bitmap, so a new value shows only once the image
     * is replaced or the view is laid out again.
     */
    public void setCornerSize(float cornerSize){
        this.cornerSize = cornerSize;
    }

    public void setBgColor(int bgColor){
        this.bgColor = bgColor;
    }

    public void setRingSize(float ringSize){
        this.ringSize = ringSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a 100x100 view with no padding and ringSize 1 builds a 98x98 image, which the
        // ring step grows back to 100x100 drawn at the padding origin; a non-positive size yields
        // null and nothing is drawn.
        if (bitmap == null && srcBitmap != null) {
            bitmap = createRoundImage(srcBitmap, getWidth() - (getPaddingLeft() + getPaddingRight()) - ringSize*2,
                    getHeight() - (getPaddingTop() + getPaddingBottom()) - ringSize*2);
        }
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, getPaddingLeft(), getPaddingTop(), null);
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);

        //保存原图
        srcBitmap = drawableToBitmap(ContextCompat.getDrawable(getContext(), resId));
        // Dropping the cache makes the next onDraw rebuild from the new source.
        bitmap = null;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        //保存原图
        srcBitmap = drawableToBitmap(drawable);
        bitmap = null;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);

        //保存原图
        srcBitmap = bm;
        bitmap = null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Every layout pass drops the cache, since the content size it was built for may have
        // changed.
        bitmap = null;
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable != null) {
            //无固有尺寸的图片（如纯色）固有宽高为 -1，按 1 像素绘制后再缩放
            int width = Math.max(drawable.getIntrinsicWidth(), 1), height = Math.max(drawable.getIntrinsicHeight(), 1);
            // Drawables reporting any non-opaque format keep an alpha channel; opaque ones use the
            // smaller RGB_565.
            bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ?
                    Config.ARGB_8888 : Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        return bitmap;
    }

    private Bitmap createRoundImage(Bitmap bitmap, float w, float h) {
        Bitmap result;

        // Sizes come from the view size minus padding and ring, so they are non-positive before
        // layout or when padding and ring take all the space, and a zero size cannot be passed to
        // Bitmap.createBitmap.
        if (w <= 0 || h <= 0) {
            result = null;
        } else {
            //初始化画笔
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            int left = 0, top = 0;
            Bitmap scaledBmp = null;
            //创建目标图片并且将原图绘制到目标图上面
            Bitmap roundImgBitmap = Bitmap.createBitmap((int) w, (int) h, Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(roundImgBitmap);

            //绘制圆角背景
            float cornerRadius = cornerSize >= 0 ? cornerSize : w > h ? w / 2 : h / 2;
            paint.setColor(bgColor);
            bitmapCanvas.drawRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, paint);

            // From here on, drawing with this paint keeps only pixels where the background round
            // rect already has alpha, so the image takes on its shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            //比较当前图片的高宽比率
            float viewRatio = 1.0f * w / h;
            float bmpRatio = 1.0f * bitmap.getWidth() / bitmap.getHeight();
            // Example for a 98x58 target and a 200x100 source: viewRatio 1.69 is below bmpRatio 2,
            // so scale is 98/200 = 0.49, the scaled image is 98x49, and top = (58 - 49) / 2 = 4
            // centres it vertically.
            if (getScaleType() == ScaleType.FIT_CENTER) {
                float scale;
                if (viewRatio > bmpRatio) {
                    //等比做出拉缩放图片
                    scale = 1.0f * h / bitmap.getHeight();
                    left = (int) ((w - scale * bitmap.getWidth()) / 2);
                } else {
                    scale = 1.0f * w / bitmap.getWidth();
                    top = (int) ((h - scale * bitmap.getHeight()) / 2);
                }
                scaledBmp = Bitmap.createScaledBitmap(bitmap, (int) (scale * bitmap.getWidth()), (int) (scale * bitmap.getHeight()), true);
            } else if (getScaleType() == ScaleType.FIT_XY) {
                scaledBmp = Bitmap.createScaledBitmap(bitmap, (int) w, (int) h, true);
            } else {
                //填充视图的缩放方式
                float scale;
                // Every other scale type fills and crops: with the same 98x58 target and 200x100
                // source, scale is 58/100 = 0.58, the image becomes 116x58, and left = (98 - 116)
                // / 2 = -9 trims both sides.
                if (viewRatio > bmpRatio) {
                    scale = 1.0f * w / bitmap.getWidth();
                    top = (int) ((h - scale * bitmap.getHeight()) / 2);
                } else {
                    scale = 1.0f * h / bitmap.getHeight();
                    left = (int) ((w - scale * bitmap.getWidth()) / 2);
                }
                scaledBmp = Bitmap.createScaledBitmap(bitmap, (int) (scale * bitmap.getWidth()), (int) (scale * bitmap.getHeight()), true);
            }

            bitmapCanvas.drawBitmap(scaledBmp, left, top, paint);

            result = createResultImageWithRing(roundImgBitmap, w, h);
        }
        return result;
    }

    private Bitmap createResultImageWithRing(Bitmap roundImgBmp, float w, float h){
        Bitmap resultImgBitmap;

        // The output is ringSize larger on each side, restoring the size onDraw subtracted; the
        // border uses the same corner rule on the larger size, so a 98x98 image with a one-pixel
        // ring gets radius 50.
        if(ringSize != 0){
            float sourceWidth = w + ringSize * 2;
            float sourceHeight = h + ringSize * 2;

            //初始化画笔
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            //创建视图大小的矩形
            resultImgBitmap = Bitmap.createBitmap((int) sourceWidth, (int) sourceHeight, Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(resultImgBitmap);
            float cornerRadius = cornerSize >= 0 ? cornerSize : sourceWidth > sourceHeight ? sourceWidth / 2 : sourceHeight / 2;
            paint.setColor(bgColor);
            bitmapCanvas.drawRoundRect(new RectF(0, 0, sourceWidth, sourceHeight),
                    cornerRadius, cornerRadius, paint);

            // This paint has no transfer mode, so the masked image is simply drawn over the fill,
            // inset by ringSize, leaving a border of bgColor.
            bitmapCanvas.drawBitmap(roundImgBmp, ringSize, ringSize, paint);
        } else{
            resultImgBitmap = roundImgBmp;
        }
        return resultImgBitmap;
    }
}
