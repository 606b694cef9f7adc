/*
 * A piece of text with its own size scale and color that draws itself at its laid-out position on
 * the shared Paint. It applies bold, italic, the link underline and superscript or subscript
 * offsets from its attribute map.
 */
package com.jr.bookstore.read.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

public class WordElm extends Element {
    private String content;
    /**
     * Color.WHITE as an int is -1, and a color int is non-negative only when its alpha is below
     * 0x80, so with this default onDraw falls back to the renderer's text color.
     */
    private int color = Color.WHITE;
    private float sizeScale = 1;

    @Override
    public byte getType() {
        return TYPE_WORD;
    }

    public String getContent() {
        return content;
    }

    void setContent(String content) {
        this.content = content;
    }

    int getColor() {
        return color;
    }

    void setColor(int color) {
        this.color = color;
    }

    float getSizeScale() {
        return sizeScale;
    }

    void setSizeScale(float sizeScale) {
        this.sizeScale = sizeScale;
    }

    void onDraw(Canvas canvas, float bottomSpace, float textSize, int textColor, Paint paint) {
        paint.setTextSize(getSizeScale() * textSize);
        float ex = getXInPage() + getLeftSpace();
        // The baseline sits bottomSpace above the element's bottom; a link is underlined a fifth
        // of the text size below it, across the element's full width.
        float ey = getEndYInPage() - bottomSpace;
        paint.setColor(getColor() >= 0 ? getColor() : textColor);
        paint.setFakeBoldText("bold".equals(getAttrMap().get("font-style")) || "bold".equals(getAttrMap().get("font-weight")));
        paint.setTextSkewX("italic".equals(getAttrMap().get("font-style")) ? -.5f : 0);
        if (TextUtils.isEmpty((String) getAttrMap().get("href"))) {
            paint.setColor(getColor() >= 0 ? getColor() : textColor);
        } else {
            paint.setColor(Color.BLUE);
            float offsetY = paint.getTextSize() / 5;
            canvas.drawLine(ex, ey + offsetY, ex + getWidth(), ey + offsetY, paint);
        }

        // Superscript lifts the baseline by 1.5 text heights and subscript drops it by half a
        // height: 18 px text moves up 27 or down 9.
        if ("sup".equals(getAttrMap().get("font-style"))) {
            ey -= getContentHeight() * 1.5;
        }
        if ("sub".equals(getAttrMap().get("font-style"))) {
            ey += getContentHeight() * .5;
        }
        canvas.drawText(getContent(), ex, ey, paint);
    }
}
