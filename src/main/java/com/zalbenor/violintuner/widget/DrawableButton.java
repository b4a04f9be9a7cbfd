/*
 * Paints a background colour, then draws the drawable for the view's enabled or disabled state as
 * the largest centred square, with an optional grey caption in a strip beneath it. Sizes given in
 * dp are turned into pixels from the display density.
 */
package com.zalbenor.violintuner.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class DrawableButton extends View {
    private Drawable enabledDrawable = null;
    private Drawable disabledDrawable = null;
    private String text = null;
    private Paint paint = null;
    private int backColor = Color.TRANSPARENT;

    public DrawableButton(Context context) {
        this(context, null);
    }

    public DrawableButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Example: at densityDpi 480 and DENSITY_DEFAULT 160, 12 dp becomes 36 px; the int cast drops
     * any fraction.
     */
    protected int dpToPx(double dp) {
        // px = dp * dpi / 160
        // px = dp * (dpi / 160)
        int densityDpi = super.getContext().getResources().getDisplayMetrics().densityDpi;
        return (int) (dp * densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * 绘制主体内容
     */
    protected void drawContent(Canvas canvas, Drawable d) {
        int fontSizePx = dpToPx(12);
        int textHeightPx = dpToPx(20);

        // Created on the first draw and reused for later frames.
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        // With no drawable for the current state, nothing is painted, not even the background
        // colour.
        if (d != null) {
            int width = this.getWidth();
            int height = this.getHeight();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backColor);
            canvas.drawRect(0, 0, width, height, paint);

            paint.setAlpha(255);
            if (text != null) {
                // Reserves a 20 dp strip at the bottom for the caption before the square is
                // fitted.
                height -= textHeightPx;
            }
            // The square side is min(width, height); for example, 200x240 left after the strip
            // gives bounds 0,20,200,220.
            if (width > height) {
                d.setBounds((width - height) / 2, 0, (width + height) / 2, height);
            } else {
                d.setBounds(0, (height - width) / 2, width, (height + width) / 2);
            }

            d.draw(canvas);

            if (text != null) {
                paint.setColor(Color.GRAY);
                paint.setStyle(Style.STROKE);
                paint.setTextSize(fontSizePx);
                float txtWidth = paint.measureText(text);
                // The baseline sits fontSizePx below the top of the caption strip, and x subtracts
                // half the measured width to centre the text.
                canvas.drawText(text, (width / 2 - txtWidth / 2), (height + fontSizePx), paint);
            }
        }
    }

    /**
     * 由图像资源设置按钮不同状态的样式
     */
    public void setDrawables(Drawable enabledDrawable, Drawable disabledDrawable) {
        this.enabledDrawable = enabledDrawable;
        this.disabledDrawable = disabledDrawable;
    }

    public int getBackColor() {
        return backColor;
    }

    public String getText() {
        return text;
    }

    /**
     * 绘制自身
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Chooses by isEnabled, so setEnabled selects which of the two drawables passed to
        // setDrawables is shown.
        drawContent(canvas, this.isEnabled() ? enabledDrawable : disabledDrawable);
    }

    /**
     * 设置背景色
     */
    public void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    public void setText(String text) {
        this.text = text;
    }
}
