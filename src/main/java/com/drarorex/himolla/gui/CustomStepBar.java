/*
 * Draws a seek bar as a row of numbered circular marks, one per step from 0 to the maximum. Each
 * draw pass first lets the base seek bar paint itself, then drawTicks paints the circles, then
 * onDraw writes the 1-based labels over them. Marks up to and including the current progress are
 * blue and the rest grey, so invalidating after a progress change recolours them. Both passes
 * place mark i with the same formula, so each label stays centred on its circle.
 */
package com.drarorex.himolla.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.drarorex.himolla.R;

public class CustomStepBar extends AppCompatSeekBar {

    /**
     * drawCircle takes this value as the radius, so each mark is twice this wide.
     */
    private float size; //the size of a circle used as mark
    /**
     * Thumb width in pixels; it shifts each mark inward so the first and last marks line up with
     * the thumb at the ends of the track.
     */
    private int mThumbSize;
    private Paint paint;
    private TextPaint mTextPaint;
    /**
     * Reused for text measurement on every draw pass, so no Rect is allocated per frame.
     */
    private Rect bounds = new Rect();

    public CustomStepBar(Context context) {
        this(context, null);
    }

    /**
     * Sets up the paints; the one- and two-argument constructors come through here.
     */
    public CustomStepBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // retrieving the circles size
        this.size = getResources().getDimensionPixelSize(R.dimen.stepbar_size);
        mThumbSize = getResources().getDimensionPixelSize(R.dimen.seek_bar_thumb_size);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint = new TextPaint();
        mTextPaint.setColor(getResources().getColor(R.color.colorBlack));
        mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.medium_text_size));
        mTextPaint.setTypeface(Typeface.DEFAULT);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public CustomStepBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
        // Grey is only a starting colour; drawTicks sets the colour again before every circle it
        // draws.
        paint.setColor(getResources().getColor(R.color.colorGrey));
    }

    // called automatically when invalidate is called
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Subtracting the thumb offset shrinks the padding, so the usable width reaches under half
        // the thumb at each side.
        int paddingLeft = getPaddingLeft() - getThumbOffset();
        int paddingRight = getPaddingRight() - getThumbOffset();
        int width = getWidth() - paddingLeft - paddingRight;
        drawTicks(canvas, paddingLeft, width);

        for (int i = 0; i < getMax() + 1; ++i) {
            String label = String.valueOf(i + 1);
            mTextPaint.getTextBounds(label, 0, label.length(), bounds);
            final float relativeVariance = 0.5f - (float) i / getMax();
            // Worked example with max 4, width 400, paddingLeft 0 and thumb 40: mark 0 lands at 0
            // + 20 = 20, mark 4 at 400 - 20 = 380, and mark 2 stays at 200 because its variance is
            // zero.
            float positionX = (float) i / getMax() * width + paddingLeft + (mThumbSize * relativeVariance);
            float positionY = (float) getHeight() / 2;
            // The y passed is the text baseline, so half the measured label height is added to
            // centre the digits vertically on the circles.
            canvas.drawText(label,
                    positionX,
                    positionY + (bounds.height() / 2f),
                    mTextPaint);
        }
    }

    protected synchronized void drawTicks(Canvas canvas,int paddingLeft, int width) {
        final String label = String.valueOf(getProgress() + 1);
        mTextPaint.getTextBounds(label, 0, label.length(), bounds);

        // Indices 0 through progress are blue; with progress 2 and max 4, marks 0, 1 and 2 are
        // blue and marks 3 and 4 grey.
        for (int i = 0; i < getProgress() + 1; ++i) {
            mTextPaint.getTextBounds(label, 0, label.length(), bounds);
            final float relativeVariance = 0.5f - (float) i / getMax();
            float positionX = (float) i / getMax() * width + paddingLeft + (mThumbSize * relativeVariance);
            float positionY = (float) getHeight() / 2;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(R.color.colorBlue));
            canvas.drawCircle(positionX, positionY, this.size, paint);
        }
        for (int i = getProgress() + 1; i < getMax() + 1; ++i) {
            mTextPaint.getTextBounds(label, 0, label.length(), bounds);
            final float relativeVariance = 0.5f - (float) i / getMax();
            float positionX = (float) i / getMax() * width + paddingLeft + (mThumbSize * relativeVariance);
            float positionY = (float) getHeight() / 2;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(R.color.colorGrey));
            canvas.drawCircle(positionX, positionY, this.size, paint);
        }
    }
}
