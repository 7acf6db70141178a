/*
 * Button that draws a large primary text and, to its right, a half-size secondary text on a shared
 * baseline. The constructor reads both texts from two styled attributes. Each onDraw rebuilds the
 * paints, sizes them from the current view height and recomputes both positions before drawing.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

import common.Styleable;

public class TwoTextButton extends Button {

    private String primaryText;
    private String secondaryText;

    /**
     * These are static and so shared by every instance, but each onDraw rewrites them before it
     * draws, so only the current call's values are used.
     */
    private static int secondaryTextX;
    private static int secondaryTextX2;
    private static int textBaselineY;
    private static TextPaint primaryPaint;
    private static TextPaint secondaryPaint;
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        primaryPaint = new TextPaint();
        primaryPaint.setAntiAlias(true);
        primaryPaint.setTextSize(height * 0.6f);
        primaryPaint.setColor(0xFF000000);
        primaryPaint.setTextAlign(Paint.Align.LEFT);

        secondaryPaint = new TextPaint(primaryPaint);
        secondaryPaint.setTextSize(primaryPaint.getTextSize() / 2);

        // Widths are measured on fixed sample strings rather than the real texts, so every button
        // of the same size gets the same placement.
        final float primaryTextWidth = primaryPaint.measureText("2 ") + secondaryPaint.measureText("ABC");

        // Example: a width of 300 and a measured width of 89.5 give (int) 210.5 = 210, and 210 / 3
        // = 70.
        final int blankSpaceWidth = (int) (width - primaryTextWidth) / 3;

        // The first text starts after a third of the blank space
        secondaryTextX = blankSpaceWidth;

        // Set the position of the second text to the right of the first text
        secondaryTextX2 = (int) (primaryPaint.measureText("2 ") + secondaryTextX);

        // Baseline that centres the digit vertically
        final Rect primaryTextRect = new Rect();
        primaryPaint.getTextBounds("2", 0, 1, primaryTextRect);
        // Adding the digit's bounds height to the view height and halving leaves equal space above
        // and below the glyph.
        textBaselineY = (primaryTextRect.height() + height) / 2;

        canvas.drawText(primaryText, secondaryTextX, textBaselineY, primaryPaint);
        canvas.drawText(secondaryText, secondaryTextX2, textBaselineY, secondaryPaint);
    }


    public TwoTextButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.twoTextButton, 0, 0);
        // Indexes 0 and 1 follow the order of the attributes in Styleable.twoTextButton.
        primaryText = typedArray.getString(0);
        secondaryText = typedArray.getString(1);
    }
}
