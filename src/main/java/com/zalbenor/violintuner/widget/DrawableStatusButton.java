/*
 * Shows one drawable per integer status, kept in a map, with an optional grey caption below.
 * Status 0 also disables the view and any other value enables it, and setStatus redraws. The image
 * fills the largest centred square unless a fixed width in dp is set, in which case it is drawn as
 * a square of that size centred in the area above the caption.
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

import java.util.HashMap;
import java.util.Map;

public class DrawableStatusButton extends View {
    private int fixedWidth = 0;
    private Map<Integer, Drawable> drawables = new HashMap<Integer, Drawable>();
    /**
     * Starts at 1, an enabled status, though nothing is shown until a drawable is registered for
     * it.
     */
    private int status = 1;

    private String text = null;
    private Paint textPaint = null;

    public DrawableStatusButton(Context context) {
        this(context, null);
    }

    public DrawableStatusButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawableStatusButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected double pxToDp(int px) {
        DisplayMetrics dm = super.getContext().getResources().getDisplayMetrics();
        // Inverse of dpToPx; for example, 49 px at densityDpi 240 gives about 32.67 dp.
        return (double) px * DisplayMetrics.DENSITY_DEFAULT / dm.densityDpi;
    }

    protected int dpToPx(double dp) {
        // px = dp * dpi / 160
        // px = dp * (dpi / 160)
        int densityDpi = super.getContext().getResources().getDisplayMetrics().densityDpi;
        return (int) (dp * densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public void setDrawable(int status, Drawable d) {
        // A later call for the same status replaces the earlier drawable.
        drawables.put(status, d);
    }

    /**
     * 绘制主体内容
     */
    protected void drawContent(Canvas canvas) {
        int fontSizePx = dpToPx(12);
        int textHeightPx = dpToPx(20);

        // A status that is missing or mapped to null leaves the view blank.
        Drawable d = (drawables.containsKey(status) ? drawables.get(status) : null);

        if (d != null) {
            int width = this.getWidth();
            int height = this.getHeight();

            if (text != null) {
                height -= textHeightPx;
            }
            // Example: a 300x220 area with fixedWidth 100 gives bounds 100,60,200,160; a
            // fixedWidth larger than the area gives negative offsets and the image reaches past
            // it.
            if (fixedWidth > 0) {
                d.setBounds((width - fixedWidth) / 2, (height - fixedWidth) / 2, (width + fixedWidth) / 2,
                        (height + fixedWidth) / 2);
            } else if (width > height) {
                d.setBounds((width - height) / 2, 0, (width + height) / 2, height);
            } else {
                d.setBounds(0, (height - width) / 2, width, (height + width) / 2);
            }

            d.draw(canvas);

            if (text != null) {
                
                // Colour, style and text size are set only once, on the first draw that has text.
                if (textPaint == null) {
                    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    textPaint.setColor(Color.GRAY);
                    textPaint.setStyle(Style.STROKE);
                    textPaint.setTextSize(fontSizePx);
                }
                float txtWidth = textPaint.measureText(text);
                canvas.drawText(text, (width / 2 - txtWidth / 2), (height + fontSizePx), textPaint);
            }
        }
    }

    public double getButtonWidth() {
        // The round trip keeps only whole pixels: setButtonWidth(33) at densityDpi 240 stores 49
        // px, so this returns about 32.67.
        return pxToDp(this.fixedWidth);
    }

    public int getStatus() {
        return status;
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
        drawContent(canvas);
    }

    public void setButtonWidth(double buttonWidth) {
        this.fixedWidth = dpToPx(buttonWidth);
    }

    public void setDisabled(boolean disabled) {
        setStatus(disabled ? 0 : 1);
    }

    public void setStatus(int status) {
        this.status = status;
        // Keeps the View's enabled flag in step with status, and invalidate schedules a redraw
        // with the new drawable.
        this.setEnabled(status != 0);
        this.invalidate();
    }

    public void setText(String text) {
        this.text = text;
    }
}
