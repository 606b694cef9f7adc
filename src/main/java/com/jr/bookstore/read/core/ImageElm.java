/*
 * Image element that keeps the source URL and any percentage scales from the markup, and draws
 * itself centered in its box at its content size. When no bitmap is given, it draws a stroked
 * outline instead.
 */
package com.jr.bookstore.read.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

//图片元素
public class ImageElm extends Element {
    private float widthScale;
    private float heightScale;
    private String url;

    @Override
    public byte getType() {
        return TYPE_IMAGE;
    }

    float getWidthScale() {
        return widthScale;
    }

    void setWidthScale(float widthScale) {
        this.widthScale = widthScale;
    }

    float getHeightScale() {
        return heightScale;
    }

    void setHeightScale(float heightScale) {
        this.heightScale = heightScale;
    }

    public String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    void onDraw(Canvas canvas, Paint paint, Bitmap image) {
        // Adding half the free space to top and left centers the picture inside its box.
        float top = getYInPage() + (getHeight() - getContentHeight()) / 2;
        float left = getXInPage() + getLeftSpace();
        //图片未加载时绘制占位边框
        if (image == null) {
            paint.setStyle(Paint.Style.STROKE);
            if (getContentWidth() > 0 && getContentHeight() > 0) {
                canvas.drawRect(left, top, left + getContentWidth(), top + getContentHeight(), paint);
            } else {
                // With no content size yet, a 50 by 50 outline marks the image's place.
                canvas.drawRect(left, top, left + 50, top + 50, paint);
            }
            // The style is restored to FILL after the outline, so the stroke setting does not
            // carry over to later uses of this paint.
            paint.setStyle(Paint.Style.FILL);
        } else {
            // A null source rectangle draws the whole bitmap, scaled to fill the content
            // rectangle.
            canvas.drawBitmap(image, null, new RectF(left, top, left + getContentWidth(), top + getContentHeight()), paint);
        }
    }
}
