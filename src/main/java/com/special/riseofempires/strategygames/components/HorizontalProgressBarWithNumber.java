/*
 * Progress bar in the horizontal style that writes its progress as a whole percentage, centred
 * over the bar.
 */
package com.special.riseofempires.strategygames.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar that also shows its progress as a percentage in its middle.
 */
public class HorizontalProgressBarWithNumber extends ProgressBar {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The text is 14 scaled pixels, and the bar is kept at least 1.5 times that tall so the
        // text fits.
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        setMinimumHeight((int) (textPaint.getTextSize() * 1.5f));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer math rounds down: progress 37 of max 80 gives 3700 / 80 = 46%.
        String text = getProgress() * 100 / getMax() + "%";
        // ascent is negative, so height minus ascent minus descent, halved, is the baseline that
        // puts the glyphs' middle at half the view's height.
        float y = (getHeight() - textPaint.ascent() - textPaint.descent()) / 2;
        canvas.drawText(text, getWidth() / 2f, y, textPaint);
    }
}
